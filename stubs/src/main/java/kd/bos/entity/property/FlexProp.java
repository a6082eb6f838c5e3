/* Stand-in for the host platform: a flex field: base data referencing a flex data entity, whose table holds the flex value (fvalue) per id. */
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FlexProp extends BasedataProp {

    public FlexProp(String name, String baseEntityId, List<String> refProps) {
        super(name, baseEntityId, refProps);
    }

    /** The type of the flex data records (its alias is their table). */
    public DynamicObjectType getFlexDataType() {
        return getDynamicComplexPropertyType();
    }
}
