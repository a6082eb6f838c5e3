/*
 * Stand-in for the host platform: the "multilanguagetext" property of a type with multi-language
 * text fields. Reading it gives a LocaleDynamicObjectCollection with one row per language
 * ("localeid" plus one text column per multi-language field), built from the fields' current
 * LocaleString values. It is a read view: it is not stored in the database.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleDynamicObjectCollection;

public class DynamicLocaleProperty extends DynamicCollectionProperty {

    public static final String NAME = "multilanguagetext";

    private final List<String> localeFields = new ArrayList<>();

    public DynamicLocaleProperty() {
        super(NAME, new DynamicObjectType(NAME));
        getItemType().registerProperty(new DynamicSimpleProperty("localeid", String.class));
        setDbIgnore(true);
    }

    /** Adds a multi-language text field of the owning type to the per-language rows. */
    public void addLocaleField(String fieldName) {
        if (!localeFields.contains(fieldName)) {
            localeFields.add(fieldName);
            getItemType().registerProperty(new DynamicSimpleProperty(fieldName, String.class));
        }
    }

    @Override
    public Object getValue(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        LocaleDynamicObjectCollection rows = new LocaleDynamicObjectCollection(getItemType(), obj);
        Set<String> langs = new LinkedHashSet<>();
        for (String field : localeFields) {
            Object v = obj.getDataStorageValue(field);
            if (v instanceof ILocaleString) {
                langs.addAll(((ILocaleString) v).keySet());
            }
        }
        for (String lang : langs) {
            DynamicObject row = new DynamicObject(getItemType());
            row.set("localeid", lang);
            for (String field : localeFields) {
                Object v = obj.getDataStorageValue(field);
                if (v instanceof Map) {
                    row.set(field, ((Map<?, ?>) v).get(lang));
                }
            }
            rows.add(row);
        }
        return rows;
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        throw new UnsupportedOperationException(NAME + " is read-only");
    }
}
