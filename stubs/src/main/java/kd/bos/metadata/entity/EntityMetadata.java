/*
 * Stand-in for the host platform: the designer metadata of an entity: a flat list of items (the
 * entity itself, its fields, entries and their fields) linked by parent id. Built from the
 * entity's metadata file (see kd.bos.entity.EntityMetadataLoader): the entity item's id is the
 * entity number, every other item's id is its parent's id + "." + its key, and a field's "isv"
 * is copied from the file.
 */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;

public class EntityMetadata extends AbstractMetadata {

    private final Map<String, EntityItem<?>> items = new LinkedHashMap<>();

    public List<EntityItem<?>> getItems() {
        return new ArrayList<>(items.values());
    }

    public EntityItem<?> getItemById(String id) {
        return items.get(id);
    }

    /** Builds the metadata from a parsed metadata file; null for a null definition. */
    public static EntityMetadata build(String number, Map<String, Object> def) {
        if (def == null) {
            return null;
        }
        EntityMetadata meta = new EntityMetadata();
        EntityItem<Object> root = new EntityItem<>();
        root.setId(number);
        root.setKey(number);
        root.setIsv(def.get("isv") == null ? null : def.get("isv").toString());
        meta.items.put(root.getId(), root);
        meta.addChildren(root, def);
        return meta;
    }

    private void addChildren(EntityItem<?> parent, Map<String, Object> def) {
        for (Map<String, Object> f : list(def.get("fields"))) {
            String type = f.get("type") == null ? "text" : f.get("type").toString().toLowerCase();
            EntityItem<?> item;
            if ("daterange".equals(type)) {
                DateRangeField range = new DateRangeField();
                range.setStartDateFieldKey(str(f.get("start")));
                range.setEndDateFieldKey(str(f.get("end")));
                item = range;
            } else if ("timerange".equals(type)) {
                TimeRangeField range = new TimeRangeField();
                range.setStartDateFieldKey(str(f.get("start")));
                range.setEndDateFieldKey(str(f.get("end")));
                item = range;
            } else {
                item = new EntityItem<Object>();
            }
            add(parent, item, f);
        }
        for (Map<String, Object> e : list(def.get("entries"))) {
            EntityItem<Object> entry = new EntityItem<>();
            add(parent, entry, e);
            addChildren(entry, e);
        }
    }

    private void add(EntityItem<?> parent, EntityItem<?> item, Map<String, Object> def) {
        String key = str(def.get("name"));
        item.setKey(key);
        item.setId(parent.getId() + "." + key);
        item.setParentId(parent.getId());
        item.setIsv(str(def.get("isv")));
        items.put(item.getId(), item);
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object o) {
        return o instanceof List ? (List<Map<String, Object>>) o : Collections.emptyList();
    }
}
