/*
 * Writes date-time fields by converting every incoming value through D.t, and reads stored values
 * back unchanged.
 */
package kd.bos.open.v3.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.isc.util.dt.D;

/**
 * 日期时间类型属性设置器
 *
 */
public class DateTimePropSetter implements Setter {

    /**
     * The property argument is not kept, so every date-time field is handled the same way.
     */
    public DateTimePropSetter(DateTimeProp dTimeProp) {
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        // Null input also goes through D.t, with no separate branch.
        object.set(property, D.t(value));
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String,Object> requires, String property, DynamicObject obj) {
        Object val = obj.get(property);
        map.put(property, val);
    }

}
