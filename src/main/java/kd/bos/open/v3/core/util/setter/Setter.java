/*
 * Defines how a property setter copies values in both directions: from request data into a
 * DynamicObject, and from a DynamicObject into the maps that hold requested fields. The longer
 * setObjValue forms drop their extra maps and fall through to the three-argument form, so an
 * implementation only overrides them when it needs data or fullData.
 */
package kd.bos.open.v3.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

public interface Setter {
    void setObjValue(DynamicObject object, String property, Object value);

    /**
     * Drops fullData and calls the four-argument form.
     */
    default void setObjValue(DynamicObject object, String property, Object v, Map<String, Object> data, Map<String, Object> fullData) {
        setObjValue(object, property, v, data);
    }

    /**
     * Drops data and calls the three-argument form.
     */
    default void setObjValue(DynamicObject object, String property, Object v, Map<String, Object> data) {
        setObjValue(object, property, v);
    }

    void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj);

    /**
     * Copies the requested value for a plain field into dbRequires; when the property is absent,
     * null is stored under its name.
     */
    default void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
        Object value = requires.get(property);
        // A nested map selects sub-fields, which plain fields do not have, so it is rejected
        // rather than copied.
        if (value instanceof Map) {
            throw new IllegalArgumentException(String.format(
                ResManager.loadKDString("属性（%1$s）取数字段格式不正确，该字段是普通字段，不能接受当前的设置：%2$s", "Setter_0", "bos-open-v3-core"), property, value));
        }
        dbRequires.put(property, value);
    }
}
