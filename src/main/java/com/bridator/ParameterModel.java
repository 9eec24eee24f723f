package com.bridator;

public class ParameterModel { // 读或写的时候请求或者返回的参数
    String name;
    /**
     * Holds the raw type string from the config; nothing here converts it to DataType.
     */
    String type;

    public final String getName() {
        return name;
    }

    public final String getType() {
        return type;
    }
}
