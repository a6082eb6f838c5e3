/*
 * Writes entry (child row) collections from REST request data into a DynamicObject and reads them
 * back as lists of maps. setObjValue picks one of two merge paths, based on the flag given at
 * construction. The full merge matches incoming rows to existing ones by id, adds new rows and
 * deletes unmatched ones. The partial merge only updates rows whose id already exists. Both paths
 * find rows through getExistDynamicObject and pass field values to
 * DynamicObjectUtil.setDynamicObjectValues with the item type's properties, while setMapValue and
 * setRequiresMap turn the entry's field selection into child selections for reading.
 */
package kd.bos.open.v3.core.util.setter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.model.util.CommonMLUtil;
import kd.bos.open.v3.core.util.DynamicObjectUtil;

/**
 * 分录属性的赋值处理
 */
public class EntryPropSetter implements Setter {

    /**
     * Entry property whose item type supplies the row entity type and the properties written on
     * each row.
     */
    private EntryProp entryProp;

    /**
     * Selects the partial merge in setObjValue; it stays false unless the two-argument constructor
     * sets it.
     */
    private boolean isPartUpdateApi = false;

    public EntryPropSetter(EntryProp entryProp) {
        this.entryProp = entryProp;
    }

    public EntryPropSetter(EntryProp entryProp, boolean isPartUpdateApi) {
        this.entryProp = entryProp;
        this.isPartUpdateApi = isPartUpdateApi;
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value, Map<String, Object> data, Map<String, Object> fullData) {
        EntityType type = (EntityType) entryProp.getItemType();
        DynamicObjectCollection dCollection = object.getDynamicObjectCollection(type.getName());
        // A null value empties the collection and removes every existing row; the collection is
        // looked up by the item type's name.
        if (value == null) {
            dCollection.clear();
        } else {
            // Any non-list value, such as a single map, is rejected before merging; list elements
            // are then cast to maps without further checks.
            if (!(value instanceof List)) {
                throw new RestApiException(
                        String.format(ResManager.loadKDString("分录属性: %1$s 的值必须为集合。值: %2$s", "EntryPropSetter_0", "bos-open-v3-core"),
                                property, value), HttpStatusCode.INTERNAL_SERVER_ERROR);
            }
            if (isPartUpdateApi)
                setEntryValuesForPartUpdateApi(object, property, (List<Map<String, Object>>) value, type, dCollection, fullData);
            else
                setEntryValues(object, property, (List<Map<String, Object>>) value, type, dCollection, fullData);
        }
    }

    @Override
    public void setObjValue(DynamicObject object, String property, Object value) {
        // Delegates with fresh empty maps, so nested setters see no request data or full data.
        setObjValue(object, property, value, new HashMap<>(), new HashMap<>());
    }

    /**
     * Partial merge: every row must carry an id that already exists in the collection. Matched
     * rows are updated in place, rows not listed are left untouched, and no row is ever added or
     * removed. A row without an id gives 400, an unknown id gives 404 and a repeated id gives 400.
     */
    private void setEntryValuesForPartUpdateApi(DynamicObject object, String property, List<Map<String, Object>> value, EntityType type, DynamicObjectCollection dCollection, Map<String, Object> fullData) {
        Set<Object> uniqueIds = new HashSet<>();
        // 按结构修改分录值
        for (Map<String, Object> tempMap : value) {
            Object id = tempMap.get("id");
            if (id != null) {
                if (uniqueIds.contains(id)) {
                    throw new RestApiException(String.format(CommonMLUtil.getEntryIdIsNotUniqueML(), id), HttpStatusCode.BAD_REQUEST);
                }
                DynamicObject existObj = getExistDynamicObject(dCollection, id);
                if (existObj != null) {
                    uniqueIds.add(id);
                    // Adds the flag to the caller's own row map before passing it on, so the
                    // request data is changed in place.
                    tempMap.put("$isPartUpdateApi", true);
                    DynamicObjectUtil.setDynamicObjectValues(existObj, type.getProperties(), tempMap, fullData);
                } else {
                    throw new RestApiException(String.format(CommonMLUtil.getEntryIdIsNotExistML(), id), HttpStatusCode.NOT_FOUND);
                }
            } else {
                throw new RestApiException(
                        String.format(ResManager.loadKDString("部分更新时，分录“%1$s”存在分录行没有分录id，请检查。", "EntryPropSetter_3", "bos-open-v3-core"), property),
                        HttpStatusCode.BAD_REQUEST);
            }
        }
        // Writes the collection back under the property name passed in, although it was read by
        // the item type's name.
        object.set(property, dCollection);
    }

    /**
     * Full merge that makes the collection mirror the request list. Example: with existing rows 1,
     * 2 and 3, the request [{id:2},{id:5},{}] updates row 2, appends a row with id 5 and a row
     * with no preset id, then deletes rows 1 and 3.
     */
    private void setEntryValues(DynamicObject object, String property, List<Map<String, Object>> value, EntityType type,
                                DynamicObjectCollection dCollection, Map<String, Object> fullData) {
        // Index of existing rows by primary key string; rows still here after the loop were not
        // mentioned in the request and are removed.
        Map<String, DynamicObject> mappings = new HashMap<>();
        for (DynamicObject o : dCollection) {
            mappings.put(o.getPkValue().toString(), o);
        }
        Set<Object> uniqueIds = new HashSet<>();
        // 按结构修改分录值
        for (Map<String, Object> tempMap : value) {
            Object id = tempMap.get("id");
            if (id != null) {
                // Set.add returns false for an id already seen, which gives a 400 error; rows
                // processed before it have already been applied.
                if (!uniqueIds.add(id)) {
                    throw new RestApiException(String.format(CommonMLUtil.getEntryIdIsNotUniqueML(), id), HttpStatusCode.BAD_REQUEST);
                }
                DynamicObject existObj = getExistDynamicObject(dCollection, id);
                if (existObj != null) {
                    mappings.remove(existObj.getPkValue().toString());
                    DynamicObjectUtil.setDynamicObjectValues(existObj, type.getProperties(), tempMap, fullData);
                } else {
                    DynamicObject newObject = new DynamicObject(type);
                    // An id that matches no existing row becomes the new row's id instead of being
                    // dropped.
                    newObject.set("id", id);
                    newObject = DynamicObjectUtil.setDynamicObjectValues(newObject, type.getProperties(), tempMap, fullData);
                    dCollection.add(newObject);
                }
            } else {
                DynamicObject newObject = new DynamicObject(type);
                newObject = DynamicObjectUtil.setDynamicObjectValues(newObject, type.getProperties(), tempMap, fullData);
                dCollection.add(newObject);
            }
        }
        // Removal runs after all rows are processed, and new rows appended above were never in
        // mappings, so they survive.
        for (DynamicObject r : mappings.values()) {
            dCollection.remove(r);
        }
        object.set(property, dCollection);
    }

    /**
     * Linear scan that returns the first row whose id, read as a string, equals id.toString(), so
     * 5 and "5" match the same row; it returns null when nothing matches.
     */
    public DynamicObject getExistDynamicObject(DynamicObjectCollection dCollection, Object id) {
        for (DynamicObject obj : dCollection) {
            if (obj.getString("id").equals(id.toString())) {
                return obj;
            }
        }
        return null;
    }

    @Override
    public void setMapValue(Map<String, Object> map, Map<String, Object> requires, String property, DynamicObject obj) {
        DynamicObjectCollection dynamicObjectCollection = obj.getDynamicObjectCollection(entryProp);
        List<Map<String, Object>> objects = new ArrayList<>();
        Map<String, Object> childSelectors = new HashMap<>();
        // With a non-empty selection, the child selection is the nested map under the entry name
        // and id is always added to it, which also writes id into the caller's requires map.
        // Without a selection, an empty child selection is passed to object2Map.
        if (requires != null && !requires.isEmpty()) {
            childSelectors = (Map<String, Object>) requires.get(property);
            // 强制返回id字段
            childSelectors.put("id", "1");
        }

        for (DynamicObject object : dynamicObjectCollection) {
            objects.add(DynamicObjectUtil.object2Map(object, childSelectors));
        }
        map.put(property, objects);
    }

    @Override
    public void setRequiresMap(String property, Map<String, Object> dbRequires, Map<String, Object> requires) {
        IDataEntityType type = entryProp.getItemType();
        Object value = requires.get(property);
        if (value != null) {
            // Only a nested map selection is accepted, for example {"entry": {"qty": 1}}; a bare
            // value such as {"entry": 1} throws IllegalArgumentException. The nested map is
            // resolved against the item type by BasedataPropSetter.recursiveSetValue, which fills
            // dbRequires.
            if (!(value instanceof Map)) {
                String text = String.format(
                        ResManager.loadKDString(
                                "分录“%1$s”的取值不能仅指定分录名称，正确的设置格式是“%2$s.分录字段名”，例如：%3$s.id。", "EntryPropSetter_2",
                                "bos-open-v3-core"),
                        property, property, property);
                throw new IllegalArgumentException(text);
            }

            BasedataPropSetter.recursiveSetValue(property, dbRequires, type, (Map) value);
        }
    }

}
