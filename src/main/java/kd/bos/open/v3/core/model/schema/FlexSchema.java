/*
 * Flex-field schema on top of ObjectSchema that reshapes map values for JSON output. Each nested
 * map holding a "number" is cut down to that number alone, and a top-level "id" is dropped when
 * other keys exist. Any non-Map value, null included, throws InvalidRequestException. Reading is
 * left to ObjectSchema.
 */
package kd.bos.open.v3.core.model.schema;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.core.util.JacksonHelper;

public class FlexSchema extends ObjectSchema {

    protected FlexSchema(String name, String desc, SchemaType type, boolean isRequired, String defaultValue, String example, Map<String, Object> extConfig) {
        super(name, desc, type, isRequired, defaultValue, example, extConfig);
    }

    @Override
    protected Object generateExample() {
        // The built sample comes back as a JSON string, while a configured example is parsed and
        // comes back as a Map.
        if (isEmpty(example)) {
            // 基础资料名称
            String name = ResManager.loadKDString("基础资料名称", "FlexSchema_1", "bos-open-v3-core");
            return "{\"" + name + "\":{\"number\":\"Example\"}}";
        }
        return JacksonHelper.readValue(example, Map.class);
    }

    @Override
    protected Object forRead(Object value) {
        return super.forRead(value);
    }

    @Override
    protected Object forJson(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) value;
            // LinkedHashMap keeps the input map's iteration order in the output.
            Map<String, Object> newValue = new LinkedHashMap<>(map.size());
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                newValue.put(entry.getKey(), wrapValue(entry.getValue()));
            }
            // Example: {"id":1,"a":{"id":5,"number":"X"}} becomes {"a":{"number":"X"}}, while
            // {"id":1} stays as it is.
            if (newValue.size() > 1) {
                newValue.remove("id");
            }
            return newValue;
        }

        // 弹性域字段%1$s的值：%2$s不是Map类型，请检查参数配置是否正确。
        String tips = ResManager.loadKDString("弹性域字段%1$s的值：%2$s不是Map类型，请检查参数配置是否正确。", "FlexSchema_0", "bos-open-v3-core", name, value);
        throw new InvalidRequestException(tips);
    }

    /**
     * Non-map values, and maps without a non-null number, pass through unchanged.
     */
    Object wrapValue(Object value) {
        if (value instanceof Map) {
            Map<String, Object> mapValue = (Map<String, Object>) value;
            Object number = mapValue.get("number");
            if (number != null) {
                Map<String, Object> newValue = new HashMap<>();
                newValue.put("number", number);
                return newValue;
            }
        }
        return value;
    }
}
