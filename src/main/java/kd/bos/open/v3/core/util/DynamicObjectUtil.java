/*
 * Converts between request maps and DynamicObject entities in both directions. For input, it
 * resolves entity metadata and uses the IdChecker to decide whether to load the record named by
 * id, create a new one, or reject the request. It then fills the object through
 * setDynamicObjectValues, which hands each supplied property to a Setter from PropSetterFactory.
 * For output, object2Map walks the entity's properties and lets each Setter write into a map,
 * either all fields or only those named in a requires map. DynamicObjectReader relies on that
 * second form. Setter failures are rethrown as RestApiException with status 500, except when they
 * are already a RestApiException.
 */
package kd.bos.open.v3.core.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.model.util.CommonMLUtil;
import kd.bos.open.v3.core.util.setter.PropSetterFactory;
import kd.bos.open.v3.core.util.setter.Setter;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @see DynamicObjectReader 读取为Map
 */
public final class DynamicObjectUtil {

    /**
     * None loads an existing id and otherwise creates a new object. IdExistThrowException rejects
     * an id already stored, with 409. IdIsNotExistThrowException demands an id that is present and
     * stored, and answers 404 otherwise.
     */
    public enum IdChecker {
        None,
        IdExistThrowException,
        IdIsNotExistThrowException,
    }


    /**
     * 将请求内容转为DynamicObject对象数组， 同时检查id值不能重复
     *
     * @param entityName 实体名字
     * @param dataList   数据列表
     * @param idChecker  导入的id是否已经存在
     * @return 实体对象数组
     */
    public static DynamicObject[] mapList2ObjectArrayCheckId(String entityName, List<Map<String, Object>> dataList, IdChecker idChecker) {
        MainEntityType parentEntityType = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObject[] objects = new DynamicObject[dataList.size()];
        // Finds ids repeated within the batch using equals. Rows without an id are not counted, so
        // any number of them may appear.
        Set<Object> ids = new HashSet<Object>(dataList.size());
        for (int i = 0; i < dataList.size(); i++) {
            Map<String, Object> map = dataList.get(i);
            Object id = map.get("id");
            // Example: ids [1, null, 1] pass the first two rows and throw on the third. Rows
            // before that one have already been loaded or created.
            if (id != null && !ids.add(id)) {
                throw new InvalidRequestException(CommonMLUtil.getIdDuplicationML(), id);
            }
            objects[i] = map2ObjectCheckId(parentEntityType, map, idChecker);
        }
        return objects;
    }

    /**
     * @param entityName 实体名字
     * @param data       实体数据
     * @return 实体对象
     */
    public static DynamicObject map2Object(String entityName, Map<String, Object> data) {
        return map2ObjectCheckId(entityName, data, IdChecker.None);
    }

    public static DynamicObject map2ObjectCheckId(String entityName, Map<String, Object> data, IdChecker idChecker) {
        MainEntityType parentEntityType = EntityMetadataCache.getDataEntityType(entityName);
        return map2ObjectCheckId(parentEntityType, data, idChecker);
    }


    private static DynamicObject map2ObjectCheckId(MainEntityType entityType, Map<String, Object> data, IdChecker idChecker) {
        DynamicObject obj = null;

        // Example with None: id 5 stored leads to loading record 5; id 5 not stored, or no id,
        // leads to a new object.
        if (data.get("id") != null) {
            // Runs one exists query per row before any load.
            if (DynamicObjectUtil.inDb(data.get("id"), entityType)) {
                if (IdChecker.IdExistThrowException == idChecker) {
                    throw new RestApiException(HttpStatusCode.CONFLICT, null, CommonMLUtil.getIdExistML(), data.get("id"));
                } else {
                    // Reached for None and IdIsNotExistThrowException whenever the id is stored.
                    obj = BusinessDataServiceHelper.loadSingle(data.get("id"), entityType.getName());
                }
            }
        } else if (IdChecker.IdIsNotExistThrowException == idChecker) {
            throw new RestApiException(HttpStatusCode.NOT_FOUND, null, CommonMLUtil.getIdMustNotNullML());
        }
        // obj is still null when no id was given or the given id is not stored.
        if (obj == null) {
            // Only the case of an id that is given but not stored reaches this point, because a
            // missing id was already rejected above.
            if (IdChecker.IdIsNotExistThrowException == idChecker) {
                throw new RestApiException(HttpStatusCode.NOT_FOUND, null, CommonMLUtil.getIdIsNotExistML(), data.get("id"));
            }
            obj = BusinessDataServiceHelper.newDynamicObject(entityType.getName());
        }
        // At top level the current map and the full request data are the same map.
        return setDynamicObjectValues(obj, entityType.getProperties(), data, data);
    }



    /**
     * map数据转成实体对象
     *
     * @param entityName 实体名字
     * @param idList           id列表
     * @param data       实体数据列表
     * @return 实体数据列表
     */
    public static DynamicObject[] map2Object(String entityName, List<Object> idList, List<Map<String, Object>> data) {
        final MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        // The objects are later filled by position, data.get(i) into dynamicObjects[i].
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), entityType);
        // Fewer loaded objects than ids means some ids are not stored.
        if (dynamicObjects.length != idList.size()) {
            for (DynamicObject obj : dynamicObjects) {
                Object pkValue = obj.getPkValue();
                // Removes each loaded key from the caller's list by equals, so the list left
                // behind holds only the missing ids and is reported in the message.
                idList.remove(pkValue);
            }
            throw new RestApiException(HttpStatusCode.NOT_FOUND, null, String.format(CommonMLUtil.getIdIsNotExistML(),idList));
        }
        DataEntityPropertyCollection properties = entityType.getProperties();
        for (int i = 0; i < dynamicObjects.length; i++) {
            setDynamicObjectValues(dynamicObjects[i], properties, data.get(i), data.get(i));
        }
        return dynamicObjects;
    }

    private static boolean inDb(Object id, MainEntityType entityType) {
        // The id is converted through OpenApiRetrieveData.cast for the entity's id property before
        // it is used in the filter.
        Object newVal = OpenApiRetrieveData.cast(entityType, "id", id);
        QFilter qFilter = new QFilter("id", "=", newVal);
        return QueryServiceHelper.exists(entityType.getName(), new QFilter[]{qFilter});
    }

    public static DynamicObject setDynamicObjectValues(DynamicObject obj, DataEntityPropertyCollection propertyCollection, Map<String, Object> map, Map<String, Object> fullData) {
        for (IDataEntityProperty property : propertyCollection) {
            String propName = property.getName();
            // Uses containsKey, so a key sent with a null value is still passed to its setter,
            // while an absent key leaves the property untouched.
            if (!map.containsKey(propName)) {
                // 忽略不存在的字段
                continue;
            }
            Object val = map.get(propName);
            // The setter is chosen from the property and the current map.
            Setter setter = PropSetterFactory.createSetter(property, map);
            try {
                setter.setObjValue(obj, propName, val, map, fullData);
            } catch (Exception e) {
                // Keeps a setter's own RestApiException, and with it its status code. Any other
                // exception becomes a 500 naming the field, the value and the cause.
                if (e instanceof RestApiException) {
                    throw (RestApiException) e;
                }
                throw new RestApiException(String.format(ResManager.loadKDString("给字段%1$s赋值%2$s出错，原因：%3$s", "DynamicObjectUtil_0", "bos-open-v3-core"), propName, val, e.getMessage()),e,HttpStatusCode.INTERNAL_SERVER_ERROR);
            }
        }
        return obj;
    }

    /**
     * requires为空时读取全部字段，否则只读取指定字段
     */
    public static Map<String, Object> object2Map(DynamicObject dynamicObject, Map<String, Object> requires) {
        // A null or empty requires map falls back to reading every field.
        if (null == requires || requires.isEmpty()) {
            return DynamicObjectUtil.object2Map(dynamicObject);
        }
        Map<String, Object> objectMap = new HashMap<>();
        // A null object gives an empty map rather than an exception.
        if (dynamicObject != null) {
            DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                // 不需要的字段：没在map里的，以及多语言
                if (!requires.containsKey(name) || "multilanguagetext".equals(name)) {
                    continue;
                }
                Setter setter = PropSetterFactory.createSetter(property);
                try {
                    // requires is passed on so the setter can apply nested requirements, such as
                    // the sub-requirements of an entry.
                    setter.setMapValue(objectMap, requires, name, dynamicObject);
                } catch (Exception e) {
                    throw new RestApiException(String.format(ResManager.loadKDString("给map字段%s赋值出错。", "DynamicObjectUtil_1", "bos-open-v3-core"), name),e,HttpStatusCode.INTERNAL_SERVER_ERROR);
                }
            }
        }
        return objectMap;
    }

    public static List<Map<String, Object>> objectArray2List(DynamicObject[] objects) {
        // A null or empty array yields a new empty list.
        if (CollectionUtil.isEmpty(objects)) {
            return new ArrayList<>(0);
        }
        List<Map<String,Object>> mappings = new ArrayList<>(objects.length);
        for (DynamicObject o : objects) {
            mappings.add(object2Map(o));
        }
        return mappings;
    }

    /**
     * 读取dynamicObject的全部字段到map
     * @param o 数据源对象
     * @return 转化为Map
     */
    public static Map<String, Object> object2Map(DynamicObject o) {
        Map<String, Object> objectMap = new HashMap<>();
        if (o != null) {
            DataEntityPropertyCollection properties = o.getDataEntityType().getProperties();
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                if ("multilanguagetext".equals(name)) {
                    continue;
                }
                Setter setter = PropSetterFactory.createSetter(property);
                try {
                    // A null requires map tells the setter that no field subset applies.
                    setter.setMapValue(objectMap, null, name, o);
                } catch (Exception e) {
                    throw new RestApiException(String.format(ResManager.loadKDString("给map字段%s赋值出错。", "DynamicObjectUtil_2", "bos-open-v3-core"), name),e,HttpStatusCode.INTERNAL_SERVER_ERROR);
                }
            }
        }
        return objectMap;
    }



}
