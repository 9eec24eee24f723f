package com.bridator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for parsing config arrays and formatting log output.
 */
final class BluetoothDataUtils { // 与蓝牙操作相关的编码函数存放类
    private BluetoothDataUtils() {}
    
    BluetoothDataUtils(PacketLayout packetLayout) {
        packetLayout.getTotalLength();
        packetLayout.getOffset("DATALENGTH");
        packetLayout.getLength("DATALENGTH");
    }

    /**
     * 获取json对象中name属性相关的int数组
     * 
     * @param name 属性名
     * @param jsonObject json对象
     * @return int数组，解析失败时为null
     */
    static int[] readIntArray(String name, JSONObject jsonObject) {
        // Returns null when the key is missing or any element is not an int, so one bad element
        // discards the whole array.
        try {
            JSONArray jsonArray = jsonObject.getJSONArray(name);
            int[] array = new int[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                array[i] = jsonArray.getInt(i);
            }
            return array;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * 获取json对象中name属性相关的byte数组，hexDecimal为true时元素为"0x"开头的十六进制字串
     */
    static byte[] readByteArray(String name, JSONObject jsonObject, boolean hexDecimal) {
        try {
            JSONArray jsonArray = jsonObject.getJSONArray(name);
            byte[] array = new byte[jsonArray.length()];
            char[] chars;
            for (int i = 0; i < jsonArray.length(); i++) {
                if (hexDecimal) {
                    // Each entry must be "0x" followed by two hex digits, and only the first two
                    // digits after the prefix are used.
                    chars = jsonArray.getString(i).substring(2).toUpperCase(Locale.getDefault()).toCharArray();
                    // The high digit is shifted left four bits and OR'd with the low digit, so
                    // "0xA5" gives 10<<4 | 5 = 165, stored as byte -91.
                    array[i] = (byte) ("0123456789ABCDEF".indexOf(chars[0]) << 4 | "0123456789ABCDEF".indexOf(chars[1]));
                } else {
                    // Plain ints keep only their low 8 bits, so 300 gives 44.
                    array[i] = (byte) jsonArray.getInt(i);
                }
            }

            return array;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns a string description of a bluetooth adapter state.
     * 
     * @param state The received adapter state.
     * @return A string description of <code>state</code>.
     */
    static String adapterStateToString(int state) {
        switch (state) {
        case BluetoothAdapter.STATE_OFF:
            return "Off";
        case BluetoothAdapter.STATE_ON:
            return "On";
        case BluetoothAdapter.STATE_TURNING_OFF:
            return "Turning Off";
        case BluetoothAdapter.STATE_TURNING_ON:
            return "Turning On";
        default:
            return "Unknown[" + state + "]";
        }
    }

    /**
     * Returns a string description of a {@link BluetoothGatt} operation status.
     * 
     * @param status The status to describe.
     * @return The description.
     */
    static String gattStatusToString(int status) {
        switch (status) {
        case BluetoothGatt.GATT_SUCCESS:
            return "Gatt Success";
        case BluetoothGatt.GATT_FAILURE:
            return "Gatt Failure";
        default:
            return "Unknown Status[" + status + "]";
        }
    }

    /**
     * Returns a string of hexadecimal value of a byte array.
     * 
     * @param bytes A byte array.
     * @return A string of hexadecimal value.
     */
    static String bytesToHexString(byte[] bytes) {
        // Null and empty input both give "No Data" rather than an empty string.
        if (bytes == null || bytes.length == 0) {
            return "No Data";
        }

        StringBuffer buffer = new StringBuffer(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            // Each byte prints as "0x" plus two uppercase digits and a trailing space, so {1, -1}
            // gives "0x01 0xFF ".
            buffer.append("0x" + String.format("%02X ", (bytes[i])));
        }
        return buffer.toString();
    }
}
