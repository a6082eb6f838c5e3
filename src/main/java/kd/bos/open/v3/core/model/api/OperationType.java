/*
 * Lists the operation kinds an API can run, each with a type string, a numeric code string and a
 * localized display name, and offers lookup by type or by code that throws on unknown input.
 */
package kd.bos.open.v3.core.model.api;

import kd.bos.openapi.common.constant.MultiLangEnumBridge;

/**
 * @desc 操作类型
 */
public enum OperationType {
    /**
     * 实体操作
     */
    ENTITY_ACTION("entity_action", "6", new MultiLangEnumBridge("实体操作", "OperationTypeEnum1",
            "bos-open-v3-core").loadKDString()),

    /**
     * UDF_SCRIPT脚本执行
     */
    UDF_SCRIPT("udf_script", "7", new MultiLangEnumBridge("自定义脚本", "OperationTypeEnum2",
            "bos-open-v3-core").loadKDString()),

    V2_CUSTOM_JAVA("v2_custom_java", "8",
            new MultiLangEnumBridge("v2自定义JAVA API", "OperationTypeEnum3",
                    "bos-open-v3-core").loadKDString()),

    V2_CUSTOM_SCRIPT("v2_custom_script", "9",
            new MultiLangEnumBridge("v2自定义脚本 API", "OperationTypeEnum4",
                    "bos-open-v3-core").loadKDString());

    private final String type;
    private final String code;
    private final String name;

    /**
     * The name arguments are resolved through MultiLangEnumBridge once, while the enum class
     * initializes, so each constant keeps the text resolved at that time.
     */
    OperationType(String type, String code, String name) {
        this.type = type;
        this.code = code;
        this.name = name;
    }

    /**
     * Linear scan on type, e.g. "udf_script" gives UDF_SCRIPT; an unknown or null type throws
     * IllegalArgumentException rather than returning null.
     */
    public static OperationType get(String type) {
        for (OperationType operationType : OperationType.values()) {
            if (operationType.getType().equals(type))
                return operationType;
        }
        throw new IllegalArgumentException("unsupported type:" + type);
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }
    public String getCode() {
        return code;
    }

    /**
     * Same as get but matches code, so "6" gives ENTITY_ACTION and "9" gives V2_CUSTOM_SCRIPT; an
     * unmatched code throws.
     */
    public static OperationType getByCode(String code) {
        for (OperationType operationType : OperationType.values()) {
            if (operationType.code.equals(code)) {
                return operationType;
            }
        }
        throw new IllegalArgumentException("Invalid OperationType code: " + code);
    }
}
