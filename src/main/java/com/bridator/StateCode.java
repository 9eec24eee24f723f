package com.bridator;

/**
 * BLE错误列表
 */
public enum StateCode {
    
    /** 成功 */
    SUCCESS,
    
    /** 私有的无响应写入成功 */
    PRIVATE_NO_RESPONSE_WRITE_SUCCESS,
    
    /** 私有的无响应Notification成功 */
    PRIVATE_NO_RESPONSE_NOTIFICATION_SUCCESS,
    
    /** 得到异常结果 */
    EXCEPTION,
    
    /** GATT错误 */
    ERROR_GATT_FAILURE,
    
    /** 非配置BLE通道 */
    ERROR_NOT_INVOLVE_CHARACTERISTIC,
    
    /** 没有匹配的远程BLE设备 */
    ERROR_NO_DEVICE,
    
    /** 设备不支持 */
    ERROR_DEVICE_NOT_SUPPORT,
    
    /** 设备不可读 */
    ERROR_NOT_SUPPORT_READ,
    
    /** 设备不可写 */
    ERROR_NOT_SUPPORT_WRITE,
    
    /** 写入错误 */
    ERROR_WRITE_FAILURE,
    
    /** 该蓝牙设备的服务和特征值不支持 */
    ERROR_NOT_SUPPORT_CHARACTERISTIC,
    
    /** 不支持Notification */
    ERROR_NOT_SUPPORT_NOTIFICATION,
    
    /** 设备不是LE类型 */
    ERROR_NOT_LE_DEVICE,
    
    /** 远程蓝牙设备为空 */
    ERROR_NULL_DEVICE,
    
    /** 设备未连接 */
    ERROR_NOT_CONNECTED,
    
    /** 无法传输 */
    ERROR_NOT_TRANSFER,
    
    /** 值设置异常 */
    ERROR_FAILED_SET_VALUE,
    
    /** 不合法的Value值 */
    ERROR_INVALID_VALUE,
    
    /** 设置call back失败 */
    ERROR_FAILED_SET_CALLBACK,
    
    /** 超时 */
    ERROR_OVERTIME,
    
    /** 不存在指定特征 */
    ERROR_NOT_EXIST_FEATURE,
    
    /** 无GATT错误 */
    ERROR_NOT_GATT,
    
    /**
     * The lone semicolon closes the constant list, so new codes go above it. SUCCESS and the two
     * PRIVATE_ codes are the success outcomes; all the others are errors.
     */
    ;
}
