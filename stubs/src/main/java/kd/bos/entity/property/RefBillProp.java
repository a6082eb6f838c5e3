/* Stand-in for the host platform: a field referencing a record of another bill; like base data it holds the referenced object and, in "<name>_id", its id. */
package kd.bos.entity.property;

import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class RefBillProp extends DynamicComplexProperty {

    private final String billEntityId;

    private final List<String> refProps;

    public RefBillProp(String name, String billEntityId, List<String> refProps) {
        super(name, null);
        this.billEntityId = billEntityId;
        this.refProps = refProps;
    }

    public String getBillEntityId() {
        return billEntityId;
    }

    @Override
    public synchronized DynamicObjectType getComplexType() {
        DynamicObjectType type = super.getComplexType();
        if (type == null && billEntityId != null) {
            type = EntityMetadataCache.getRefEntityType(billEntityId, refProps);
            setComplexType(type);
        }
        return type;
    }
}
