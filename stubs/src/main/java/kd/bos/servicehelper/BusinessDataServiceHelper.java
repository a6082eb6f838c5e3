/*
 * Stand-in for the host platform: reads whole records (header fields, entries, references) from
 * the database, by key or by QFilter (see BusinessDataReader and kd.bos.orm.EntityQuery), and makes
 * new records. The selected-fields argument does not narrow what is read. loadSingle by key throws
 * when the record does not exist; the "FromCache" variants read the database too (there is no
 * cache) and give null or leave the key out instead.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.EntityQuery;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return BusinessDataReader.load(pks, type, true);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        List<DynamicObject> list = new EntityQuery(entityName, filters).objects(null, 0, -1);
        return list.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        DynamicObject[] objects = BusinessDataReader.load(new Object[]{pk}, type, true);
        if (objects.length == 0) {
            throw new KDBizException(String.format("实体“%1$s”中主键为“%2$s”的数据不存在，可能已经被删除。", type.getName(), pk));
        }
        return objects[0];
    }

    /** The first matching record, or null. */
    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> list = new EntityQuery(entityName, filters).objects(null, 0, 1);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The first matching record, or null. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    /** The header fields of a record (entries left empty), or null. */
    public static DynamicObject loadHead(Object pk, DynamicObjectType type) {
        DynamicObject[] objects = BusinessDataReader.load(new Object[]{pk}, type, false);
        return objects.length == 0 ? null : objects[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingleFromCache(pk, EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingleFromCache(pk, EntityMetadataCache.getDataEntityType(entityName));
    }

    /** The record, or null when it does not exist. */
    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        DynamicObject[] objects = BusinessDataReader.load(new Object[]{pk}, type, true);
        return objects.length == 0 ? null : objects[0];
    }

    /** Records by key (keys with no record are left out). */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return BusinessDataReader.loadFromCache(pks, type);
    }

    /** Matching records by key. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : new EntityQuery(entityName, filters).objects(null, 0, -1)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }

    /** Matching records of the type (read as that type) by key. */
    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        List<DynamicObject> found = new EntityQuery(type.getName(), filters).objects(null, 0, -1);
        Object[] pks = new Object[found.size()];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = found.get(i).getPkValue();
        }
        return BusinessDataReader.loadFromCache(pks, type);
    }
}
