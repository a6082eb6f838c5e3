/*
 * Stand-in for the host platform: a property holding one referenced DynamicObject (base data,
 * referenced bill). Its complex type is the type of the referenced object. When the property has
 * a reference-id property ("<name>_id"), that one holds the referenced id and is what the column
 * stores: setting a DynamicObject here also sets the id, setting a bare id sets only the id
 * (the referenced object then reads as null until it is loaded), setting null clears both.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {

    private DynamicObjectType complexType;

    private DynamicSimpleProperty refIdProp;

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class);
        this.complexType = complexType;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public DynamicObjectType getDynamicComplexPropertyType() {
        return getComplexType();
    }

    /** The property holding the referenced id, or null. */
    public DynamicSimpleProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(DynamicSimpleProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public String getRefIdPropName() {
        return refIdProp == null ? null : refIdProp.getName();
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        DynamicObject obj = (DynamicObject) dataEntity;
        if (value == null || value instanceof DynamicObject) {
            obj.setDataStorageValue(getName(), value);
            if (refIdProp != null) {
                Object id = value == null ? refIdProp.getDefaultValue() : ((DynamicObject) value).getPkValue();
                refIdProp.setValue(obj, id);
            }
        } else if (refIdProp != null) {
            DynamicObject current = (DynamicObject) obj.getDataStorageValue(getName());
            Object id = refIdProp.convert(value);
            if (current != null && !id.equals(current.getPkValue())) {
                obj.setDataStorageValue(getName(), null);
            }
            refIdProp.setValue(obj, id);
        } else {
            throw new IllegalArgumentException("reference property " + getName() + " cannot take a " + value.getClass().getName());
        }
    }
}
