/* Stand-in for the host platform: an entry (rows in their own table); the item type is an EntityType whose alias is that table. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityType;

public class EntryProp extends DynamicCollectionProperty {

    public EntryProp(String name, EntityType itemType) {
        super(name, itemType);
    }
}
