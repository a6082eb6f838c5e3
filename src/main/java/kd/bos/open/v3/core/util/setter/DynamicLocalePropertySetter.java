/*
 * Stands as the setter for multi-language properties, but both writing and reading throw
 * UnsupportedOperationException, so a field that maps here cannot be set or returned.
 */
package kd.bos.open.v3.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 用于多语言属性的设置（暂不支持）
 *
 */
public class DynamicLocalePropertySetter implements Setter {

    /**
     * The property argument is ignored, so the same rejecting setter is built for every
     * multi-language field.
     */
    public DynamicLocalePropertySetter(IDataEntityProperty entityProperty) {
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        // 暂不支持
        throw new UnsupportedOperationException();
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String,Object> requires, String property, DynamicObject obj) {
        // 暂不支持
        throw new UnsupportedOperationException();
    }

}
