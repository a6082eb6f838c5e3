/*
 * Writes a referenced bill into a property of a DynamicObject. A null value clears the property, a
 * Map is handed to the inherited setMapRefs, and any other value is treated as a key and loaded as
 * one record of the referenced bill entity.
 */
package kd.bos.open.v3.core.util.setter;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.RefBillProp;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.core.util.BusinessDataServiceHelperProxy;

public class RefBillPropSetter extends AbstractComplexPropSetter {
    public RefBillPropSetter(RefBillProp refBillProp) {
        // The bill entity id given to the parent is the entity later used to look up the type of
        // the record to load.
        super(refBillProp.getBillEntityId());
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        if (value == null) {
            object.set(property, null);
            return;
        }
        if (value instanceof Map) {
            Map<String, Object> keys = (Map<String, Object>) value;
            setMapRefs(object, property, keys);
        } else {
            // When D.s gives null for the value, the reference is cleared and nothing is loaded.
            if(D.s(value) == null)
                object.set(property, null);
            else {
                DynamicObjectType type = getDynamicObjectType(entity);
                // The raw value is used as the key of the single record that is loaded with the
                // bill entity's type.
                DynamicObject dynamicObject = BusinessDataServiceHelperProxy.loadSingle(value, type);
                object.set(property, dynamicObject);
            }
        }
    }

    @Override
    protected DynamicObjectType getDynamicObjectType(String entity) {
        return EntityMetadataCache.getDataEntityType(entity);
    }
}
