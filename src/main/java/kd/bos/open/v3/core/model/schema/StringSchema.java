/*
 * Text field schema. Reading keeps text, turns other scalars (numbers, booleans) into their text
 * and refuses maps, collections and arrays, then applies the StringConstraint (min_length,
 * max_length) built from the same extConfig. Examples come from that constraint.
 */
package kd.bos.open.v3.core.model.schema;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.core.model.ext.StringConstraint;

// 字符串
public class StringSchema extends Schema {

    private final StringConstraint constraint;

    protected StringSchema(String name, String desc, SchemaType type, boolean isRequired, String defaultValue, String example, Map<String, Object> extConfig) {
        super(name, desc, type, isRequired, defaultValue, example, extConfig);
        this.constraint = new StringConstraint(this, extConfig);
    }

    @Override
    protected Object generateExample() {
        return constraint.generateExample();
    }

    @Override
    protected Object forRead(Object value) {
        if (value == null) {
            return null;
        }
        String result = toText(value);
        constraint.check(result);
        return result;
    }

    private String toText(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Map || value instanceof Collection || value.getClass().isArray()) {
            // 字段【%1$s】的值应为字符串，当前传入的类型为：%2$s
            String tips = ResManager.loadKDString("字段【%1$s】的值应为字符串，当前传入的类型为：%2$s", "StringSchema_0", "bos-open-v3-core");
            throw new InvalidRequestException(String.format(tips, getFullName(), value.getClass().getSimpleName()));
        }
        // BigDecimal keeps its plain digits, so 1E+3 is read as "1000".
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value.toString();
    }
}
