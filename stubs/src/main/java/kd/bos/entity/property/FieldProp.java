/* Stand-in for the host platform: a plain field of an entity (one value in one column). */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {

    public FieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }
}
