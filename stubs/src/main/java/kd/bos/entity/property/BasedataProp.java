/*
 * Stand-in for the host platform: a base data field: it holds the referenced DynamicObject, its
 * "<name>_id" property (getRefIdProp) the referenced id, which is what its column stores.
 * The complex type is a reference type of the base entity, built on first use: the base
 * entity's plain fields (or the fields the metadata lists in "refProps"), so references never
 * nest without end.
 */
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicComplexProperty {

    private final String baseEntityId;

    private final List<String> refProps;

    /**
     * @param baseEntityId the referenced entity number
     * @param refProps     properties of the referenced entity that the reference type carries; null for its plain fields
     */
    public BasedataProp(String name, String baseEntityId, List<String> refProps) {
        super(name, null);
        this.baseEntityId = baseEntityId;
        this.refProps = refProps;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public List<String> getRefProps() {
        return refProps;
    }

    @Override
    public synchronized DynamicObjectType getComplexType() {
        DynamicObjectType type = super.getComplexType();
        if (type == null && baseEntityId != null) {
            type = EntityMetadataCache.getRefEntityType(baseEntityId, refProps);
            setComplexType(type);
        }
        return type;
    }
}
