package com.bridator;

import android.os.Bundle;

/**
 * Callbacks for replies to BluetoothRequestor calls, each reported with the remote device it
 * concerns.
 */
public interface BluetoothResponder { // 对回复消息进行集中处理的接口
    
    /**
     * These four codes must stay distinct. RSSI replies have no code of their own and arrive only
     * through onReadRssi.
     */
    public static final int ON_READ = 0; // 读响应的编号
    public static final int ON_WRITE = 1; // 写响应的编号
    public static final int ON_SET_NOTIFY = 2; // 设置notification响应的编号
    public static final int ON_RECEIVE = 3; // 接收数据响应的编号
    
    /**
     * 对BLE设备读取到的数据进行响应
     * 
     * @param error 错误码
     * @param remoteBluetooth 返回信息相关的远程蓝牙设备
     * @param bundle 返回的数据的value部分的列表
     */
    public void onRead(StateCode error, RemoteBluetooth remoteBluetooth, Bundle bundle);
    
    /**
     * 对BLE设备的RSSI读取到的数据进行响应
     * 
     * @param error 错误码
     * @param remoteBluetooth 返回信息相关的远程蓝牙设备
     * @param rssi rssi的返回数据
     */
    public void onReadRssi(StateCode error, RemoteBluetooth remoteBluetooth, int rssi);
    
    /**
     * 对BLE设备写操作结果进行响应
     * 
     * @param error 错误码
     * @param remoteBluetooth 返回信息相关的远程蓝牙设备
     * @param bundle 返回的数据的value部分的列表
     */
    public void onWrite(StateCode error, RemoteBluetooth remoteBluetooth, Bundle bundle);
    
    /**
     * 对BLE设备的设置notification的命令结果进行响应
     * 
     * @param error 错误码
     * @param remoteBluetooth 返回信息相关的远程蓝牙设备
     * @param bundle 返回的数据的value部分的列表
     */
    public void onSetNotification(StateCode error, RemoteBluetooth remoteBluetooth, Bundle bundle);
    
    /**
     * 对BLE设备的recieve命令进行响应
     * 
     * @param error 错误码
     * @param device 返回信息相关的远程蓝牙设备
     * @param bundle 返回的数据的value部分的列表
     */
    public void onReceive(StateCode error, RemoteBluetooth device, Bundle bundle);
}
