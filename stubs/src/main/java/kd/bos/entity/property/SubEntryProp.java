/* Stand-in for the host platform: an entry below an entry row (a sub-entry). */
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

public class SubEntryProp extends EntryProp {

    public SubEntryProp(String name, EntityType itemType) {
        super(name, itemType);
    }
}
