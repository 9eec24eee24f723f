package com.bridator;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析并存储配置文件
 */
public class ConfigurationModel {
    /**
     * All state is static, so one configuration is live per process.
     */
    private static String sdkId; // 配置文件中的SDK_ID
    private static String version; // 配置文件中的version
    private static ServiceModel[] serviceModels; // 配置文件中的所有service信息
    static HashMap<String, ServiceModel> serviceMap = new HashMap<String, ServiceModel>();
    /**
     * Keys are decimal function codes such as "12". A code reused by another operator overwrites
     * the earlier binding, so the last one in file order wins.
     */
    static HashMap<String, OperatorBinding> operatorMap = new HashMap<String, OperatorBinding>(); // 以function code为键
    static byte[] headerBytes;
    static int[] lengthArray;

    /**
     * 配置项目文件解析并存储
     * 
     * @param json 配置项目文件内容(json格式)
     */
    static void load(String json) {
        // Cleared first so a reload leaves no entries from the previous file.
        serviceMap.clear();
        operatorMap.clear();
        serviceModels = null;
        try {
            JSONObject root = new JSONObject(json); // 配置文件存储结构解析(配置文件是json格式)
            // sdkID, version and user are required strings. If any is missing, the exception skips
            // header, length and services entirely.
            sdkId = root.getString("sdkID"); // 配置项目文件解析(SDK_ID)
            version = root.getString("version"); // 配置项目文件解析(version)
            root.getString("user"); // 配置项目文件解析(user) 未使用
            // Header entries are hex strings such as "0x1F"; length entries are plain ints. Either
            // field becomes null when absent or malformed, without stopping the load.
            headerBytes = BluetoothDataUtils.readByteArray("header", root, true); // 配置项目文件解析(header)
            lengthArray = BluetoothDataUtils.readIntArray("length", root); // 配置项目文件解析(length)
            parseServices(root); // 配置项目文件解析(services)
        } catch (final JSONException exception) {
            // Failures are only logged. Fields set before the exception keep their new values.
            BluetoothLog.debug("\u5f02\u5e38\u5566");
        }
    }

    /**
     * 配置项目文件解析(SDK_ID)
     * 
     * @return SDK_ID
     */
    public static final String getSdkID() {
        return sdkId;
    }

    /**
     * 配置项目文件解析(version)
     * 
     * @return 配置项目文件版本
     */
    public static final String getVersion() {
        return version;
    }

    /**
     * 配置项目文件解析(services)
     * 
     * @return 配置文件中所有的service信息
     */
    public static ServiceModel[] getServiceModels() {
        return serviceModels;
    }

    /**
     * 解析每个Service具体信息
     * 
     * @param root json数据包
     */
    private static void parseServices(final JSONObject root) {
        ServiceModel serviceModel;
        JSONArray array;

        try {
            // Without a "services" key nothing is parsed. A parse error skips the remaining
            // services without any log.
            if (root.has("services")) {
                array = root.getJSONArray("services");
                serviceModels = new ServiceModel[array.length()];

                for (int i = 0; i < array.length(); i++) {
                    serviceModel = new ServiceModel();
                    final JSONObject jsonObject = array.getJSONObject(i);
                    // UUIDs are lowercased with the default locale, so lookups in serviceMap and
                    // characteristicMap need lowercase keys.
                    serviceModel.uuid = jsonObject.getString("uuid").toLowerCase(Locale.getDefault());
                    BluetoothLog.info("ConfigurationModel-service-uuid:" + serviceModel.uuid);
                    // "name" is required even though its value is discarded. A missing name aborts
                    // the rest of the list.
                    jsonObject.getString("name");
                    parseCharacteristics(jsonObject, serviceModel);
                    serviceModels[i] = serviceModel;
                    serviceMap.put(serviceModel.uuid, serviceModel);
                }
            }
        } catch (final JSONException e) {
        }
    }
    

    private static void parseCharacteristics(final JSONObject root, final ServiceModel serviceModel) {
        CharacteristicModel characteristicModel;
        JSONArray array;

        try {
            if (root.has("characteristics")) {
                array = root.getJSONArray("characteristics");
                CharacteristicModel[] characteristicModels = new CharacteristicModel[array.length()];

                for (int i = 0; i < array.length(); i++) {
                    characteristicModel = new CharacteristicModel();
                    final JSONObject jsonObject = array.getJSONObject(i);
                    characteristicModel.uuid = jsonObject.getString("uuid").toLowerCase(Locale.getDefault());
                    BluetoothLog.info("ConfigurationModel-characteristic-uuid:" + characteristicModel.uuid);
                    // The entry goes into characteristicMap before name and bt are read, so a
                    // later failure can leave it there partly filled.
                    serviceModel.characteristicMap.put(characteristicModel.uuid, characteristicModel);
                    jsonObject.getString("name");
                    characteristicModel.bt = jsonObject.getBoolean("bt");
                    BluetoothLog.info("ConfigurationModel-characteristic-bt:" + characteristicModel.bt);
                    // Each call receives this characteristic's uuid and bt flag, which become the
                    // binding's uuid and bt.
                    characteristicModel.readOperators = parseOperators(jsonObject, "read_operator", characteristicModel.uuid, characteristicModel.bt);
                    characteristicModel.writeOperators = parseOperators(jsonObject, "write_operator", characteristicModel.uuid, characteristicModel.bt);
                    characteristicModel.notifyOperators = parseOperators(jsonObject, "notify_operator", characteristicModel.uuid, characteristicModel.bt);
                    characteristicModels[i] = characteristicModel;

                    // Descriptor and control settings are read only for characteristics that have
                    // notify operators.
                    if (characteristicModel.notifyOperators == null) {
                        continue;
                    }
                    if (jsonObject.has("descriptorUUID")) {
                        characteristicModel.descriptorUUID = jsonObject.getString("descriptorUUID").toLowerCase(Locale.getDefault());
                        BluetoothLog.info("ConfigurationModel-descriptor-uuid:" + characteristicModel.descriptorUUID);
                    }
                    if (jsonObject.has("controlUUID")) {
                        characteristicModel.controlUUID = jsonObject.getString("controlUUID").toLowerCase(Locale.getDefault());
                        BluetoothLog.info("ConfigurationModel-control-uuid:" + characteristicModel.controlUUID);

                        if (jsonObject.has("controlEnableValue")) {
                            // Control values are plain ints cast to bytes, not hex strings, so 255
                            // becomes -1. They are read only when controlUUID is present.
                            characteristicModel.controlEnableValue = BluetoothDataUtils.readByteArray("controlEnableValue", jsonObject, false);
                        }
                        if (jsonObject.has("controlDisableValue")) {
                            characteristicModel.controlDisableValue = BluetoothDataUtils.readByteArray("controlDisableValue", jsonObject, false);
                        }
                    }
                }
                serviceModel.characteristicModels = characteristicModels;
            } else {
                // A service without characteristics gets null, not an empty array.
                serviceModel.characteristicModels = null;
            }
        } catch (final JSONException e) {
        }
    }

    /**
     * Returns null when the key is absent or any entry fails. Bindings stored before a failing
     * entry stay in operatorMap.
     */
    private static OperatorModel[] parseOperators(final JSONObject root, final String key,
            String characteristicUuid, boolean bt) {
        OperatorModel[] operators;
        OperatorModel operator;
        OperatorBinding binding;
        JSONArray array;

        try {
            if (root.has(key)) {
                array = root.getJSONArray(key);
                operators = new OperatorModel[array.length()];
                
                for (int i = 0; i < array.length(); i++) {
                    operator = new OperatorModel();
                    final JSONObject jsonObject = array.getJSONObject(i);
                    operator.functionName = jsonObject.getString("functionName");
                    operator.functionCode = jsonObject.getInt("functionCode");
                    BluetoothLog.info("ConfigurationModel-functionName:" + operator.functionName);
                    BluetoothLog.info("ConfigurationModel-functionCode:" + operator.functionCode);
                    
                    binding = new OperatorBinding();
                    binding.uuid = characteristicUuid;
                    binding.bt = bt;
                    binding.operator = operator;
                    operatorMap.put(String.valueOf(operator.functionCode), binding);

                    // The binding holds this same operator object, so parameters set here are
                    // visible through operatorMap too.
                    operator.requestParameters = parseParameters(jsonObject, "requestParas");
                    operator.responseParameters = parseParameters(jsonObject, "responseParas");
                    operators[i] = operator;
                }
            } else {
                operators = null;
            }
        } catch (final JSONException e) {
            operators = null;
        }

        return operators;
    }

    /**
     * Returns null when the key is absent or any entry lacks name or type.
     */
    private static ParameterModel[] parseParameters(final JSONObject root, final String key) {
        ParameterModel[] parameters;
        ParameterModel parameter;
        JSONArray array;

        try {
            if (root.has(key)) {
                array = root.getJSONArray(key);
                parameters = new ParameterModel[array.length()];

                for (int i = 0; i < array.length(); i++) {
                    parameter = new ParameterModel();
                    final JSONObject jsonObject = array.getJSONObject(i);
                    parameter.name = jsonObject.getString("name");
                    BluetoothLog.info("ConfigurationModel-parameterModel-name:" + key + "|" + parameter.name);
                    parameter.type = jsonObject.getString("type");
                    parameters[i] = parameter;
                }
            } else {
                parameters = null;
            }
        } catch (final JSONException e) {
            parameters = null;
        }

        return parameters;
    }
}
