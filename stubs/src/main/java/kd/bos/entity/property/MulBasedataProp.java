/*
 * Stand-in for the host platform: a multi-select base data field. Its value is a collection of
 * rows (table = its alias) each with a key "pkid" and a base data field "fbasedataid"
 * ("fbasedataid_id" holds the id) referencing the base entity.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;

public class MulBasedataProp extends DynamicCollectionProperty {

    private final String baseEntityId;

    public MulBasedataProp(String name, EntityType itemType, String baseEntityId) {
        super(name, itemType);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    /** The reference type of the base entity (that of the rows' "fbasedataid" field). */
    public DynamicObjectType getComplexType() {
        return ((BasedataProp) getItemType().getProperty("fbasedataid")).getComplexType();
    }
}
