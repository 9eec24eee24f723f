package com.bridator;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 蓝牙描述器
 */
public class RemoteBluetooth {
    /**
     * Keys of the JSON built by getServiceDescription; changing a spelling changes that output
     * format.
     */
    public static final String SERVICE_UUID = "serviceUUID"; 
    public static final String CHARACTERATICS = "characteristics"; 
    public static final String CHARACTERATIC_UUID = "characteristicUUID"; 
    public static final String CHARACTERATIC_PORPERTY = "characteristicPorperty"; 
    public static final String DESCRIPTORS = "descriptors"; 
    public static final String DESCRIPTOR_UUID = "descriptorUUID"; 
    public static final String DESCRIPTOR_PORMISSION = "descriptorPermission"; 
    
    private final BluetoothDevice device;
    private boolean connected = false;
    private BluetoothGatt gatt = null;
    HashMap<String, BluetoothGattCharacteristic> characteristicsByCode = new HashMap<String, BluetoothGattCharacteristic>();
    private HashMap<BluetoothGattCharacteristic, BluetoothGattDescriptor> descriptorMap = new HashMap<BluetoothGattCharacteristic, BluetoothGattDescriptor>();
    private HashMap<BluetoothGattCharacteristic, PendingOperation> pendingOperations = new HashMap<BluetoothGattCharacteristic, PendingOperation>();
    HashMap<BluetoothGattCharacteristic, CharacteristicModel> characteristicModels = new HashMap<BluetoothGattCharacteristic, CharacteristicModel>();
    HashMap<BluetoothGattCharacteristic, BluetoothGattCharacteristic> relatedCharacteristics = new HashMap<BluetoothGattCharacteristic, BluetoothGattCharacteristic>();


    
    /**
     * 获取当前设备的服务描述信息
     * 
     * @return 当前设备的服务描述信息
     */
    public final JSONArray getServiceDescription() {
        // Needs a GATT handle. Output has one object per service, shaped {"serviceUUID",
        // "characteristics":[{"characteristicUUID", "characteristicPorperty",
        // "descriptors":[{"descriptorUUID", "descriptorPermission"}]}]}. A JSONException drops
        // only that service.
        JSONArray description = new JSONArray();
        List<BluetoothGattService> services = gatt.getServices();
        for(BluetoothGattService service : services) {
            JSONObject serviceDescription = new JSONObject();
            try {
                serviceDescription.put(SERVICE_UUID, service.getUuid().toString());
                JSONArray characteristicDescription = new JSONArray();
                List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
                for(BluetoothGattCharacteristic characteristic : characteristics) {
                    JSONObject sub = new JSONObject();
                    sub.put(CHARACTERATIC_UUID, characteristic.getUuid().toString());
                    sub.put(CHARACTERATIC_PORPERTY, characteristic.getProperties());
                    JSONArray descriptorDescription = new JSONArray();
                    List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                    for(BluetoothGattDescriptor descriptor : descriptors) {
                        JSONObject descriptorSub = new JSONObject();
                        descriptorSub.put(DESCRIPTOR_UUID, descriptor.getUuid().toString());
                        descriptorSub.put(DESCRIPTOR_PORMISSION, descriptor.getPermissions());
                        descriptorDescription.put(descriptorSub);
                    }
                    sub.put(DESCRIPTORS, descriptorDescription);
                    characteristicDescription.put(sub);
                }
                serviceDescription.put(CHARACTERATICS, characteristicDescription);
                description.put(serviceDescription);
            } catch (JSONException e) {
            }
        }
        return description;
    }
    
    RemoteBluetooth(BluetoothDevice device) {
        this.device = device;
    }
    
    /**
     * 获取远程设备的蓝牙地址
     * 
     * @return deviceAddress 设备地址
     */
    public final String getAddress() {
        String address = device.getAddress();
        // A null address from the platform becomes "", as does a null name below.
        return (address == null ? "" : address);
    }

    /**
     * 获取远程设备的名称
     * 
     * @return deviceName 设备名称
     */
    public final String getName() {
        String name = device.getName();
        return (name == null ? "" : name);
    }
    
    /**
     * 获取远程设备的类型
     * 
     * @return deviceType 获取远程设备的类型
     */
    final int getType() {
        return device.getType();
    }

    /**
     * 设置设备连接状态
     * 
     * @param connected 是否已经连接(true 已连接 | false 未连接)
     */
    final synchronized void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * 判断设备是否已经连接
     * 
     * @return 是否已经连接(true 已连接 | false 未连接)
     */
    public final synchronized boolean isConnected() {
        return connected;
    }

    /**
     * 连接当前设备
     * 
     * @return 是否成功连接
     */
    final synchronized boolean connect() {
        // An existing handle is reused first. If reconnecting it fails, it is closed and dropped
        // after a 100 ms pause. The recursive call then takes the fresh-connection branch, so
        // recursion goes at most one level deep.
        if (gatt != null) {
            if (!gatt.connect()) {
                gatt.close();
                try {
                    Thread.sleep(100);
                } catch (Throwable e) {
                    BluetoothLog.warningWithThrowable("LE connect - ", e);
                }
                gatt = null;
                return connect();
            }
            // Only the reuse path reports success here; the fresh path returns without sending a
            // result.
            LocalBluetoothCore.sendConnectResult(getAddress(), true);
            return true;
        } else {
            // autoConnect false asks for a direct connection. Returns false when connectGatt gives
            // no handle.
            gatt = device.connectGatt(LocalBluetoothCore.getContext(), false, LocalBluetoothCore.getGattCallback());
            return (gatt != null);
        }
    }
    
    /**
     * 断开当前连接
     */
    final synchronized void disconnect() {
        // With no handle there is nothing to disconnect, so failure is reported at once.
        if (gatt != null) {
            gatt.disconnect();
        } else {
            LocalBluetoothCore.sendDisconnectResult(getAddress(), false);
        }
    }
    
    /**
     * 断开gatt连接
     */
    final synchronized void disconnectGatt() {
        // Unlike disconnect, this sends no result when there is no handle.
        if (gatt != null) {
            gatt.disconnect();
            BluetoothLog.debug("Delete gatt");
        }
    }
    
    /**
     *  重置当前连接
     */
    final synchronized void reset() {
        // Cached lookups are cleared before the handle is closed and dropped, so the next connect
        // builds a new handle through connectGatt.
        characteristicsByCode.clear();
        descriptorMap.clear();
        pendingOperations.clear();
        characteristicModels.clear();
        relatedCharacteristics.clear();
        if (gatt != null) {
            gatt.close();
            gatt = null;
        }
    }
    
    /**
     * 获取BluetoothGatt
     * 
     * @return BluetoothGatt
     */
    final synchronized BluetoothGatt getGatt() {
        return gatt;
    }
    
    final void putCharacteristic(String functionCode, BluetoothGattCharacteristic characteristic) {
        characteristicsByCode.put(functionCode, characteristic);
    }
    
    final BluetoothGattDescriptor getDescriptor(BluetoothGattCharacteristic characteristic) {
        return descriptorMap.get(characteristic);
    }
    
    final void putDescriptor(BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor) {
        descriptorMap.put(characteristic, descriptor);
    }

    final PendingOperation getPendingOperation(BluetoothGattCharacteristic characteristic) {
        return pendingOperations.get(characteristic);
    }

    final void putPendingOperation(BluetoothGattCharacteristic characteristic, PendingOperation operation) {
        pendingOperations.put(characteristic, operation);
    }
}
