/* Stand-in for the host platform: a multi-language text field; its column stores the current language's text. */
package kd.bos.entity.property;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public class MuliLangTextProp extends TextProp {

    public MuliLangTextProp(String name) {
        super(name);
    }

    /**
     * The value is a LocaleString. A String sets the current language only, a map (language to
     * text) or LocaleString replaces all languages, null clears the field.
     */
    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        if (value == null) {
            obj.setDataStorageValue(getName(), null);
        } else if (value instanceof Map) {
            LocaleString ls = new LocaleString();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                ls.setItem(String.valueOf(e.getKey()), e.getValue() == null ? null : e.getValue().toString());
            }
            obj.setDataStorageValue(getName(), ls);
        } else {
            Object old = obj.getDataStorageValue(getName());
            LocaleString ls = old instanceof Map ? new LocaleString((Map<String, String>) old) : new LocaleString();
            ls.setLocaleValue(value.toString());
            obj.setDataStorageValue(getName(), ls);
        }
    }
}
