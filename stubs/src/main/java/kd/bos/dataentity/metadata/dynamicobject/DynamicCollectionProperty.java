/*
 * Stand-in for the host platform: a property holding a DynamicObjectCollection of rows of its
 * item type (entries, multi-select base data). A fresh empty collection is created on first read.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {

    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, DynamicObjectCollection.class);
        this.itemType = itemType;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() {
        return itemType;
    }

    protected DynamicObjectCollection createCollection(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }

    @Override
    public Object getValue(Object dataEntity) {
        DynamicObject obj = (DynamicObject) dataEntity;
        Object value = obj.getDataStorageValue(getName());
        if (value == null) {
            DynamicObjectCollection rows = createCollection(obj);
            obj.setDataStorageValue(getName(), rows);
            return rows;
        }
        return value;
    }

    /**
     * Replaces the rows with the given ones (a collection or array of DynamicObject); the
     * collection object itself stays the same. Setting null clears it.
     */
    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObjectCollection rows = (DynamicObjectCollection) getValue(dataEntity);
        if (value == rows) {
            return;
        }
        rows.clear();
        if (value instanceof Collection) {
            for (Object row : (Collection<?>) value) {
                rows.add((DynamicObject) row);
            }
        } else if (value instanceof DynamicObject[]) {
            for (DynamicObject row : (DynamicObject[]) value) {
                rows.add(row);
            }
        } else if (value != null) {
            throw new IllegalArgumentException("collection property " + getName() + " cannot take a " + value.getClass().getName());
        }
    }
}
