package com.bridator;

public class OperatorModel { // 表示特征值的读、写、notifcation操作
    String functionName; // 功能名
    int functionCode; // 功能码
    ParameterModel[] requestParameters; // 请求参数
    ParameterModel[] responseParameters; // 返回参数

    public final String getFunctionName() {
        return functionName;
    }

    /**
     * Returns the decimal form, so 7 gives "7", matching operatorMap keys and the code strings
     * BluetoothRequestor builds.
     */
    public final String getFunctionCode() {
        return String.valueOf(functionCode);
    }

    public final ParameterModel[] getRequestParameterModels() {
        return requestParameters;
    }

    public final ParameterModel[] getResponseParameterModels() {
        return responseParameters;
    }
}
