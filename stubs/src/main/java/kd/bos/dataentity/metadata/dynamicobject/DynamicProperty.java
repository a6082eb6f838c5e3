/*
 * Stand-in for the host platform: a property of a DynamicObjectType. Its value lives in the
 * DynamicObject's storage under the property name; the alias is the column name (convention
 * f<name>). Subclasses add typed behaviour (simple values, references, collections).
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    private String alias;

    private final Class<?> propertyType;

    private DynamicObjectType parent;

    private int ordinal = -1;

    private LocaleString displayName;

    private boolean dbIgnore;

    public DynamicProperty(String name, Class<?> propertyType) {
        this.name = name;
        this.propertyType = propertyType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    /** Called by DynamicObjectType.registerProperty. */
    void setParent(DynamicObjectType parent, int ordinal) {
        this.parent = parent;
        this.ordinal = ordinal;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** Position of the property in its type's property list. */
    int getOrdinal() {
        return ordinal;
    }

    @Override
    public boolean isDbIgnore() {
        return dbIgnore;
    }

    public void setDbIgnore(boolean dbIgnore) {
        this.dbIgnore = dbIgnore;
    }

    /** The value a new object holds before anything is set. */
    public Object getDefaultValue() {
        return null;
    }

    @Override
    public Object getValue(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        if (obj.containsDataStorageValue(name)) {
            return obj.getDataStorageValue(name);
        }
        return getDefaultValue();
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).setDataStorageValue(name, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
