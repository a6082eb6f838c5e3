/*
 * Pass-through setter for any data entity property: the value is stored as given and read back as
 * stored, and the constructor argument is ignored.
 */
package kd.bos.open.v3.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class GeneralValuePropSetter implements Setter{

    public GeneralValuePropSetter(IDataEntityProperty prop) {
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
