/*
 * Boolean field schema whose example is always false. Its read conversion keeps null as null and
 * hands any other value to D.x.
 */
package kd.bos.open.v3.core.model.schema;

import java.util.Map;

import kd.bos.isc.util.dt.D;

public class BooleanSchema extends Schema {
    protected BooleanSchema(String name, String desc, SchemaType type, boolean isRequired, String defaultValue, String example, Map<String, Object> extConfig) {
        super(name, desc, type, isRequired, defaultValue, example, extConfig);
    }

    @Override
    protected Object generateExample() {
        return false;
    }

    @Override
    protected Object forRead(Object value) {
        if (value == null) {
            return null;
        }
        return D.x(value);
    }
}
