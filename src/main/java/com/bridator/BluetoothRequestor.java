package com.bridator;

import android.os.Bundle;

/**
 * Static entry points only, since the private constructor blocks instances. Each request goes to
 * LocalBluetoothCore with the caller's requestCode.
 */
public class BluetoothRequestor { // 向蓝牙设备发出请求的类
    public static final String FUNCTION_NAME = "functionName";
    public static final String FUNCTION_CODE = "functionCode";

    private BluetoothRequestor() {}
    
    /**
     * 请求读取某个通道的数据
     * 
     * @param remoteBluetooth 远程蓝牙设备（ble设备）
     * @param requestCode 请求读的编号
     * @param bundle value参数列表
     */
    public static final void read(RemoteBluetooth remoteBluetooth, int requestCode, Bundle bundle) {
        // The int code becomes its decimal string, so 12 gives "12", the same form
        // ConfigurationModel uses for operatorMap keys. A missing key reads as 0 and gives "0".
        String functionCode = String.valueOf(bundle.getInt(FUNCTION_CODE)); // 读取操作的function_code
        LocalBluetoothCore.readSingleCharacteristic(remoteBluetooth, functionCode, requestCode);
    }

    /**
     * 请求读取某个设备的RSSI参数
     * 
     * @param remoteBluetooth 对应的bluetooth device
     * @param requestCode 对应的请求编号
     */
    public static final void readRSSI(RemoteBluetooth remoteBluetooth, int requestCode) {
        LocalBluetoothCore.readRssi(remoteBluetooth, "-1", requestCode);
    }

    /**
     * 请求向某个通道写数据
     * 
     * @param remoteBluetooth 远程蓝牙设备
     * @param requestCode 请求写的编号
     * @param bundle value参数
     */
    public static final void write(RemoteBluetooth remoteBluetooth, int requestCode, Bundle bundle) {
        String functionCode = String.valueOf(bundle.getInt(FUNCTION_CODE));
        LocalBluetoothCore.writeSingleCharacteristic(remoteBluetooth, functionCode, requestCode);
    }

    /**
     * 请求打开或关闭特征值的Notification
     * 
     * @param remoteBluetooth 远程ble设备
     * @param requestCode 请求编号
     * @param bundle value参数，除了特征值外需要传递是否打开的参数，即enable参数
     */
    public static final void setNotification(RemoteBluetooth remoteBluetooth, int requestCode, Bundle bundle) {
        String functionCode = String.valueOf(bundle.getInt(FUNCTION_CODE));
        boolean enable = bundle.getBoolean("enable");

        // A missing "enable" entry reads as false. Code 1 is the only one sent through indication;
        // every other code uses notification.
        if (functionCode.equals("1")) { // function code 为1时走indication
            LocalBluetoothCore.shiftSingleIndication(remoteBluetooth, functionCode, enable, requestCode);
        } else {
            LocalBluetoothCore.shiftSingleNotification(remoteBluetooth, functionCode, enable, requestCode);
        }
    }
}
