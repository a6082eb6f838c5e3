/*
 * Reads one record or a list of records of an entity into maps of property name to value.
 * splitRequires groups the requested properties so that all header fields share one query and each
 * entry (EntryProp) field gets its own query. Every group also selects id. Each group's rows go
 * through DynamicObjectUtil.object2Map, limited to that group, and the partial maps are merged per
 * record. The single-id form merges into one ordered map, and the list form groups the partial
 * maps under a key made from each row's id.
 */
package kd.bos.open.v3.core.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.isc.util.dt.D;
import kd.bos.orm.ORM;
import kd.bos.orm.ORMHint;
import kd.bos.orm.query.QFilter;

/**
 * 针对DynamicObject，进行高效读取的工具
 */
public class DynamicObjectReader {

    /**
     *
     * @param entityNumber 实体编码
     * @param id 要读取数据的数据id
     * @param requires 属性明细，这里需支持二级
     * @return 返回读取到的map列表对象，Map的key为实体属性名，Map的Value为实体属性值；其中如果包含
     * 多级引用，则会递归封装；如果包含分录，则封装为List<Map<String,Object>
     */
    public static Map<String, Object> read(String entityNumber, Object id, final Map<String, Object> requires) {

        // Example: requires {name, billentry}, where billentry is an entry property, gives [{id,
        // name}, {id, billentry}], so two queries run.
        List<Map<String, Object>> requiresSharding =  splitRequires(entityNumber,requires);

        // Stays empty when no row matches the id in any group.
        Map<String, Object> data = new LinkedHashMap<>(requires.size());

        ORM orm = ORM.create();
        ORMHint hint = orm.hint();
        // Set on the shared ORM before any query, so every group's query loads multilanguage
        // values.
        hint.setLoadMultiLang(true);

        for (Map<String, Object> shard : requiresSharding) {
            // Groups are merged with putAll in order, and each group carries id, so id is written
            // once per group.
            mergeSharding(data,entityNumber,id,orm,shard);
        }
        return data;
    }

    private static void mergeSharding(Map<String, Object> data,String entityNumber,Object id, ORM orm,Map<String, Object> shard) {
        String selectProperties = SQLUtil.toPlainRequires(entityNumber, null, shard);
        // A null result means no record has this id, so this group adds nothing to the merged map.
        DynamicObject object = orm.queryOne(entityNumber, selectProperties, new QFilter[]{new QFilter("id", "=", id)});
        if (object != null) {
            Map<String, Object> map = DynamicObjectUtil.object2Map(object, shard);
            data.putAll(map);
        }
    }

    /**
     * 将表头字段放在一组，每个分录字段单独一组
     */
    private static List<Map<String, Object>> splitRequires(String entityNumber, Map<String, Object> requires) {
        List<Map<String, Object>> requiresSharding = new ArrayList<>(4);
        Map<String, Object> header = new LinkedHashMap<>(requires.size());
        // The header group is always first and always holds id, so even an empty requires map
        // still runs one query that selects only id.
        header.put("id", 1);
        requiresSharding.add(header);
        MainEntityType meta = EntityMetadataCache.getDataEntityType(entityNumber);
        for (Map.Entry<String, Object> e : requires.entrySet()) {
            String key = e.getKey();
            DynamicProperty property = meta.getProperty(key);
            // Requested keys that the entity metadata does not know are dropped: they are neither
            // selected nor returned.
            if (property == null) {
                //属性不存在，跳过
                continue;
            }
            if(property instanceof EntryProp){
                // The entry's value, its own sub-requirements, is passed through unchanged for
                // object2Map to apply.
                Map<String, Object> items = new LinkedHashMap<>(2);
                items.put("id", 1);
                items.put(key, e.getValue());
                requiresSharding.add(items);
                continue;
            }
            header.put(key, e.getValue());
        }
        return requiresSharding;
    }


    /**
     *
     * @param entityNumber 实体编码
     * @param idList 要读取数据的数据id
     * @param requires 属性明细，这里需支持二级
     * @return 返回读取到的map列表对象，Map的key为实体属性名，Map的Value为实体属性值；其中如果包含
     *  多级引用，则会递归封装；如果包含分录，则封装为List<Map<String,Object>
     */
    public static Collection<Map<String, Object>> read(String entityNumber, List<Object> idList, final Map<String, Object> requires) {
        // Records appear in the order their ids are first met in the query results, not in idList
        // order; ids with no matching row get no map.
        Map<String, Map<String, Object>> idToData = new LinkedHashMap<>(idList.size());

        List<Map<String, Object>> requiresSharding =  splitRequires(entityNumber,requires);

        ORM orm = ORM.create();
        ORMHint hint = orm.hint();
        hint.setLoadMultiLang(true);

        for (Map<String, Object> shard : requiresSharding) {
            String selectProperties = SQLUtil.toPlainRequires(entityNumber, null, shard);
            // One query per group covers the whole id list through an "in" filter.
            DynamicObjectCollection list = orm.query(entityNumber, selectProperties, new QFilter[]{new QFilter("id", "in", idList)});
            for (DynamicObject object : list) {
                addData(idToData,shard, object);
            }
        }
        // Returns the map's live values view, holding one merged map per record found.
        return idToData.values();
    }

    private static void addData(Map<String, Map<String, Object>> idToData, Map<String, Object> shard, DynamicObject object) {
        // Rows from every group are filed under the key made from their id, so a header row and an
        // entry row of the same record merge into one map.
        String id = D.s(object.get("id"));
        Map<String, Object> data = idToData.get(id);
        if (data==null) {
            // A HashMap, so key order inside each record is not kept, unlike the LinkedHashMap
            // built by the single-id read.
            data = new HashMap<>();
            idToData.put(id,data);
        }
        Map<String, Object> map = DynamicObjectUtil.object2Map(object, shard);
        data.putAll(map);
    }

}
