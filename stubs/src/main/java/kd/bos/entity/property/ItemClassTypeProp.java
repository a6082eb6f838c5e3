/*
 * Stand-in for the host platform: the field naming the referenced entity of an ItemClassProp.
 * getItemTypes gives the reference type of each possible entity (built on first use).
 */
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class ItemClassTypeProp extends ComboProp {

    private final List<String> entities;

    private Map<String, DynamicObjectType> itemTypes;

    public ItemClassTypeProp(String name, List<String> entities) {
        super(name);
        this.entities = entities;
        getComboValues().addAll(entities);
    }

    public synchronized Map<String, DynamicObjectType> getItemTypes() {
        if (itemTypes == null) {
            Map<String, DynamicObjectType> map = new LinkedHashMap<>();
            for (String entity : entities) {
                map.put(entity, EntityMetadataCache.getRefEntityType(entity, null));
            }
            itemTypes = map;
        }
        return itemTypes;
    }
}
