/* Stand-in for the host platform: an attachment field: a multi-select reference to bd_attachment, whose rows use the key "fpkid". */
package kd.bos.entity.property;

import kd.bos.entity.EntityType;

public class AttachmentProp extends MulBasedataProp {

    public AttachmentProp(String name, EntityType itemType, String baseEntityId) {
        super(name, itemType, baseEntityId);
    }
}
