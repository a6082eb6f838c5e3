/*
 * Appends request-body rows to one entry collection of an existing record. Ids are settled first:
 * either every row carries an id or none does, duplicates in the request are rejected, ids already
 * stored for the record raise a conflict, and rows without an id get generated ids written into
 * their maps. The maps are then converted to entry objects and added to the record in memory, and
 * the row ids are returned in request order.
 */
package kd.bos.open.v3.core.model.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.id.ID;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.util.DynamicObjectUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 处理单据体保存请求
 */
public class CreateEntryUtil {

    public static List<Object> handleEntry(DynamicObject object, String entryKey, List<Map<String, Object>> entryList) {
        Object pkValue = object.getPkValue();
        String entityName = object.getDataEntityType().getName();
        // Runs before conversion so the generated ids are already in the maps that map2Object
        // reads.
        List<Object> entryIds = getEntryIds(pkValue, entityName, entryKey, entryList);
        Map<String, Object> data = new HashMap<>(1);
        data.put(entryKey, entryList);
        // Wraps the rows under entryKey in a temporary object of the same entity so map2Object
        // builds typed entry rows, which are then appended to the real collection.
        DynamicObject newEntry = DynamicObjectUtil.map2Object(entityName, data);
        DynamicObjectCollection newEntities = newEntry.getDynamicObjectCollection(entryKey);
        // 单据体追加到主单据
        DynamicObjectCollection entities = object.getDynamicObjectCollection(entryKey);
        entities.addAll(newEntities);
        return entryIds;
    }

    public static List<Object> getEntryIds(Object pkId, String entityName, String entryKey,
                                           List<Map<String, Object>> bodyList) {
        List<Object> ids = new ArrayList<>(bodyList.size());
        boolean hasInputId = false;
        // The first row fixes the mode. Example: ids [5, 0] fail at row 1 because row 0 set
        // hasInputId, and ids [0, 5] fail at row 1 because row 0 did not.
        for (int i = 0; i < bodyList.size(); i++) {
            Map<String, Object> map = bodyList.get(i);
            long id = D.l(map.get("id"));
            if (id != 0) {
                if (i == 0) {
                    hasInputId = true;
                } else if (!hasInputId) {
                    throw new InvalidRequestException(CommonMLUtil.getIdNonUniformML());
                }
                if (ids.contains(id)) {
                    throw new InvalidRequestException(CommonMLUtil.getIdDuplicationML(), id);
                }
            } else {
                if (i > 0 && hasInputId) {
                    throw new InvalidRequestException(CommonMLUtil.getIdNonUniformML());
                }
                id = ID.genLongId();
                // Written back so the later conversion uses the same id that is returned in ids.
                map.put("id", id);
            }
            checkSubEntry(pkId, entityName, "", entryKey, map);
            ids.add(id);
        }
        if (hasInputId) {
            checkInputId(entityName, entryKey, pkId, ids);
        }
        return ids;
    }

    /**
     * @param parentEntryKey 父单据体[多级单据体时使用]
     * @param entryKey       本单据体
     */
    private static void checkSubEntry(Object pkId, String entityName, String parentEntryKey, String entryKey,
                                      Map<String, Object> map) {
        // 获取当前单据体
        EntityType entityType = EntityMetadataCache.getDataEntityType(entityName).getAllEntities()
                .get(entryKey);
        // Only direct child entries supplied as lists are checked; their rows without an id are
        // skipped rather than given one, and supplied ids must be distinct within the list and
        // absent from the stored record.
        DataEntityPropertyCollection properties = entityType.getProperties();
        for (IDataEntityProperty property : properties) {
            // 属性分录[单据体下一级单据体]
            if (!(property instanceof EntryProp)) {
                continue;
            }
            String propertyName = property.getName();
            Object obj = map.get(propertyName);
            if (!(obj instanceof List)) {
                continue;
            }
            // 多级单据[<单据体>.<单据体>.<单据体>.<属性>]
            String entryPathPrefix = parentEntryKey + entryKey + ".";
            List<Map<String, Object>> subEntryList = (List) obj;
            List<Object> subIds = new ArrayList<>(subEntryList.size());
            for (Map<String, Object> subEntry : subEntryList) {
                long subEntryId = D.l(subEntry.get("id"));
                if (subEntryId == 0) {
                    continue;
                }
                if (subIds.contains(subEntryId)) {
                    throw new InvalidRequestException(CommonMLUtil.getIdDuplicationML2(),
                            StringUtils.substringAfter(entryPathPrefix + propertyName, ".") + ".id", subEntryId);
                }
                subIds.add(subEntryId);
            }
            // 分录有id
            if (!subIds.isEmpty()) {
                checkInputId(entityName, entryPathPrefix + propertyName, pkId, subIds);
            }
        }
    }

    /**
     * Looks for any of the given ids under entryKey within the record whose primary key is id; a
     * match throws a 409 conflict listing them. Example: entryKey entry yields the field entry.id
     * and the message path id.
     */
    private static void checkInputId(String entityName, String entryKey, Object id, List<Object> newEntryIds) {
        String property = entryKey + ".id";
        QFilter filter = new QFilter("id", "=", id).and(property, "in", newEntryIds);
        DynamicObjectCollection objects = QueryServiceHelper.query(entityName, property, filter.toArray());
        if (!objects.isEmpty()) {
            List<Object> existEntryIds = new ArrayList<>(objects.size());
            for (DynamicObject dynamicObject : objects) {
                existEntryIds.add(dynamicObject.get(property));
            }
            throw new RestApiException(HttpStatusCode.CONFLICT, null, CommonMLUtil.getIdExistML2(),
                    StringUtils.substringAfter(property, "."), existEntryIds);
        }
    }
}
