/*
 * Stand-in for the host platform: reads a flex field of an object as a map. The map holds "id", the
 * flex record's id, then each filled field of the flex record (the dimensions) by name: a
 * referenced object as {"id", "number", "name"} (those of them its type has), a multi-language
 * text as its current-language text, any other value as it is. The record's own key, reference-id
 * fields and collections are left out. A field with neither a flex id nor a flex record gives null.
 */
package kd.bos.openapi.common.util;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.FlexProp;

public class FlexUtil {

    public static Map<String, Object> getFlexValue(DynamicObject obj, FlexProp prop) {
        DynamicObject flex = (DynamicObject) obj.get(prop.getName());
        Object id;
        if (prop.getRefIdProp() != null) {
            id = obj.get(prop.getRefIdProp().getName());
        } else {
            id = flex == null ? null : flex.getPkValue();
        }
        if (flex == null && isEmptyId(id)) {
            return null;
        }
        Map<String, Object> res = new LinkedHashMap<>();
        res.put("id", id);
        if (flex == null) {
            return res;
        }
        DynamicObjectType type = flex.getDynamicObjectType();
        ISimpleProperty pk = type.getPrimaryKey();
        Set<String> skipped = new HashSet<>();
        if (pk != null) {
            skipped.add(pk.getName());
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicComplexProperty && ((DynamicComplexProperty) p).getRefIdProp() != null) {
                skipped.add(((DynamicComplexProperty) p).getRefIdProp().getName());
            }
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (skipped.contains(p.getName()) || p instanceof DynamicCollectionProperty) {
                continue;
            }
            Object v = flex.get(p);
            if (v != null) {
                res.put(p.getName(), v instanceof DynamicObject ? refValue((DynamicObject) v) : plain(v));
            }
        }
        return res;
    }

    private static Map<String, Object> refValue(DynamicObject ref) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", ref.getPkValue());
        for (String name : new String[] {"number", "name"}) {
            if (ref.containsProperty(name)) {
                map.put(name, plain(ref.get(name)));
            }
        }
        return map;
    }

    private static Object plain(Object v) {
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v;
    }

    private static boolean isEmptyId(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L;
        }
        return id.toString().trim().isEmpty();
    }
}
