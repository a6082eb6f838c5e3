/*
 * Decimal field schema whose example is BigDecimal.ZERO. Reading returns null for null and
 * otherwise the result of D.n. forJson is not overridden here, so output conversion is inherited
 * from Schema.
 */
package kd.bos.open.v3.core.model.schema;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.isc.util.dt.D;

public class DecimalSchema extends Schema {
    protected DecimalSchema(String name, String desc, SchemaType type, boolean isRequired, String defaultValue, String example, Map<String, Object> extConfig) {
        super(name, desc, type, isRequired, defaultValue, example, extConfig);
    }

    @Override
    protected Object generateExample() {
        return BigDecimal.ZERO;
    }

    @Override
    protected Object forRead(Object value) {
        if (value == null) {
            return null;
        }
        return D.n(value);
    }
}
