package com.bridator;

/**
 * 本地蓝牙事件监听接口
 */
public interface LocalBluetoothListener { // 用户需要从这里获得本地蓝牙设备的状态信息
    
    /**
     * 当本地蓝牙设备开启后发送的信号
     * 
     * @param isCompleted 状态标志
     */
    public void onBluetoothEnable(boolean isCompleted);
    
    /**
     * 当本地蓝牙设备关闭后发送的信号
     * 
     * @param isCompleted 状态标志
     */
    public void onBluetoothDisable(boolean isCompleted);
    
    /**
     * 当开始扫描BLE设备时发送的信号
     */
    public void onScanStart();
    
    /**
     * 当正在扫描BLE设备时发送的信号
     * 
     * @param device 扫描到的设备
     * @param rssi 信号强度
     * @param data 扫描得到的数据
     */
    public void onScanning(RemoteBluetooth device, int rssi, byte[] data);
    
    /**
     * 当停止扫描BLE设备后发送的信号
     */
    public void onScanStop();

    /**
     * 当BLE设备被连接后发送的信号
     * 
     * @param device 相关的远程设备
     * @param result 连接结果
     */
    public void onConnected(RemoteBluetooth device, boolean result);
    
    /**
     * 当BLE设备被断开后发送的信号
     * 
     * @param device 相关的远程设备
     * @param ok 断开结果
     */
    public void onDisconnected(RemoteBluetooth device, boolean ok);
}
