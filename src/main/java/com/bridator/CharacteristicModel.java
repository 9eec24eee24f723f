package com.bridator;

/**
 * 为配置文件中每个service下的特征值准备的抽象结构，包含对该通道进行读、写、notification操作的配置
 */
public class CharacteristicModel {
    /**
     * Only ConfigurationModel fills these fields. Operator arrays are null when their key is
     * absent. Descriptor and control fields stay null unless notify operators exist.
     */
    String uuid; // 特征值的uuid
    /**
     * Copied as bt into every OperatorBinding made for this characteristic.
     */
    boolean bt; // 配置中的bt标志
    String descriptorUUID; // 描述符的uuid
    String controlUUID; // 控制特征值uuid，用于打开或者关闭notify
    byte[] controlEnableValue; // 就是上面的控制特征值开启时写入的值
    byte[] controlDisableValue; // 就是上面的控制特征值关闭时写入的值
    OperatorModel[] readOperators; // 读取操作的抽象
    OperatorModel[] writeOperators; // 写入操作的抽象
    OperatorModel[] notifyOperators; // notification操作的抽象

    /**
     * 获取特征值读取部分的操作抽象列表
     * 
     * @return OperatorModel[] 特征值读取部分的操作抽象
     */
    public final OperatorModel[] getReadOperatorModels() {
        return readOperators;
    }
    
    /**
     * 获取特征值的写入部分的操作抽象列表
     * 
     * @return OperatorModel[] 特征值的写入部分的操作抽象
     */
    public final OperatorModel[] getWriteOperatorModels() {
        return writeOperators;
    }

    /**
     * 获取notification操作的抽象
     * @return OperatorModel[] 特征值notification部分的操作抽象
     */
    public final OperatorModel[] getNotifyOperatorModels() {
        return notifyOperators;
    }
    
    /**
     * 该通道的bt标志
     * 
     * @return 配置中的bt值
     */
    public final boolean isBt() {
        return bt;
    }
}
