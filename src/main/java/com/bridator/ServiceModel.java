package com.bridator;

import java.util.HashMap;

/**
 * 为配置文件中每个service准备的抽象结构
 */
public class ServiceModel {
    String uuid; // 服务对应uuid
    CharacteristicModel[] characteristicModels; // 服务对应的特征值
    /**
     * Keyed by lowercased characteristic uuid. Entries appear here even when a later parse error
     * leaves characteristicModels unset.
     */
    HashMap<String, CharacteristicModel> characteristicMap = new HashMap<String, CharacteristicModel>();

    /**
     * 获取当前该服务下的所有蓝牙特征值
     * 
     * @return CharacteristicModel[] 对应该服务下的蓝牙特征值
     */
    public final CharacteristicModel[] getCharacteristicModels() {
        return characteristicModels;
    }
}
