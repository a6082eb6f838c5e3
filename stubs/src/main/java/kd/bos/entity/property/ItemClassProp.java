/*
 * Stand-in for the host platform: a base data field whose referenced entity varies per record:
 * the sibling ItemClassTypeProp named by getTypePropName holds the entity number. Its own base
 * entity is the first entity that the type property lists.
 */
package kd.bos.entity.property;

import java.util.List;

public class ItemClassProp extends BasedataProp {

    private final String typePropName;

    public ItemClassProp(String name, String baseEntityId, List<String> refProps, String typePropName) {
        super(name, baseEntityId, refProps);
        this.typePropName = typePropName;
    }

    public String getTypePropName() {
        return typePropName;
    }
}
