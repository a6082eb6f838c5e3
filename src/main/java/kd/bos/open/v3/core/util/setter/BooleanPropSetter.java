/*
 * Stores booleans by converting non-null input through D.x, and reads the stored value back
 * unchanged.
 */
package kd.bos.open.v3.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isc.util.dt.D;

/**
 * Boolean类型属性设置器
 *
 */
public class BooleanPropSetter implements Setter {

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        // A null value is stored as null rather than being converted, so a missing flag stays
        // distinct from false.
        if (value == null) {
            object.set(property, null);
        } else {
            object.set(property, D.x(value));
        }
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String,Object> requires, String property, DynamicObject obj) {
        // The value read is put into the output map as it is, with no conversion.
        Object val = obj.get(property);
        map.put(property, val);
    }
}
