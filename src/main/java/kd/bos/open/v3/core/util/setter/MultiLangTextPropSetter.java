/*
 * Handles multi-language text fields: writes store the value as given, and reads build a
 * language-to-text map from the object's "multilanguagetext" rows, narrowed to the languages named
 * by a map selector if one is given.
 */
package kd.bos.open.v3.core.util.setter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;
import kd.bos.entity.property.MuliLangTextProp;

/**
 * @description 多语言文本赋值
 */
public class MultiLangTextPropSetter implements Setter {

    /**
     * The prop argument is not kept.
     */
    public MultiLangTextPropSetter(MuliLangTextProp mulLangTextProp) {

    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        object.set(property, value);
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        // Each row's "localeid" becomes a key for that row's value of the same property.
        LocaleDynamicObjectCollection collection = (LocaleDynamicObjectCollection)obj.get("multilanguagetext");
        Map<String, Object> localeMap = new HashMap<>(collection.size());
        for (DynamicObject tempObj : collection) {
            localeMap.put(tempObj.getString("localeid"), tempObj.get(property));
        }
        Object o = requires == null ? null : requires.get(property);
        // A selector such as {"en_US":1} returns only that language, with null when no row exists
        // for it.
        if (o instanceof Map) {
            Map<String, Object> langMap = new HashMap<>(10);
            Map<String, Object> temp = (Map<String, Object>)o;
            for (String s : temp.keySet()) {
                langMap.put(s, localeMap.get(s));
            }
            map.put(property, langMap);
        } else {
            map.put(property, localeMap);
        }
    }

    @Override
    public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
        Object value = requires.get(property);
        if (value instanceof Map) {
            // A map selector is reduced to 1, because the whole field is loaded and narrowed later
            // in setMapValue.
            dbRequires.put(property, 1);
        } else {
            dbRequires.put(property, value);
        }
    }
}
