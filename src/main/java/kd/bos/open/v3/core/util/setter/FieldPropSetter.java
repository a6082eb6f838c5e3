/*
 * Plain field setter that writes the incoming value to the named property unchanged and reads it
 * back unchanged; it does not keep the FieldProp passed to the constructor.
 */
package kd.bos.open.v3.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FieldProp;

public class FieldPropSetter implements Setter {

    public FieldPropSetter(FieldProp fieldProp) {
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        object.set(property, value);
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        Object val = obj.get(property);
        map.put(property, val);
    }
}
