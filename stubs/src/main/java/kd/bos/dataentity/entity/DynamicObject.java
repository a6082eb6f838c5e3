/*
 * Stand-in for the host platform: one record (header, entry row or referenced base data) of a
 * DynamicObjectType. Values are kept per property name; reading a property that holds nothing
 * gives its default (0 for numbers, false for booleans, an empty collection for entries, null
 * otherwise). Reading or writing a name the type does not have throws. How each kind of value is
 * kept is decided by the property classes (see kd.bos.entity.property): a base data field holds
 * the referenced DynamicObject and its "<name>_id" property the id; a multi-language text holds a
 * LocaleString; entries hold a DynamicObjectCollection. get(name) also reads dotted paths through
 * referenced objects ("app.number").
 */
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {

    private final DynamicObjectType type;

    private final Map<String, Object> storage = new HashMap<>();


    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }


    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    private DynamicProperty property(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("The entity type " + type.getName() + " has no property " + name);
        }
        return p;
    }

    // ---- raw storage, used by the property classes ----

    public Object getDataStorageValue(String name) {
        return storage.get(name);
    }

    public boolean containsDataStorageValue(String name) {
        return storage.containsKey(name);
    }

    public void setDataStorageValue(String name, Object value) {
        storage.put(name, value);
    }

    // ---- get / set ----

    /**
     * The value of a property; a dotted name that is no property itself ("app.number") is read
     * through the referenced objects (null when one of them is null).
     */
    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p != null) {
            return p.getValue(this);
        }
        int dot = name == null ? -1 : name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        return property(name).getValue(this);
    }

    public Object get(IDataEntityProperty property) {
        return property.getValue(this);
    }

    public void set(String name, Object value) {
        property(name).setValue(this, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        property.setValue(this, value);
    }

    /** The primary key value (0 or null/empty for an object not yet given an id). */
    public Object getPkValue() {
        ISimpleProperty pk = type.getPrimaryKey();
        return pk == null ? null : pk.getValue(this);
    }

    // ---- typed getters ----

    public String getString(String name) {
        return toStr(get(name));
    }

    public String getString(IDataEntityProperty property) {
        return toStr(get(property));
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBool(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public Date getDate(IDataEntityProperty property) {
        return (Date) get(property);
    }

    public ILocaleString getLocaleString(String name) {
        return toLocale(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return (DynamicObjectCollection) get(property);
    }

    private static String toStr(Object v) {
        return v == null ? null : v.toString();
    }

    private static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : Long.parseLong(s);
    }

    private static boolean toBool(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    private static ILocaleString toLocale(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return new LocaleString(v.toString());
    }

    @Override
    public String toString() {
        return type.getName() + "(" + getPkValue() + ")";
    }
}
