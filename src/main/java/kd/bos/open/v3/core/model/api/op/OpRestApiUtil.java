/*
 * Static helpers shared by the operation APIs. They check the shape and presence of the parsed
 * request body and path, and load records by primary key, turning absent ids into 404 errors. They
 * also fill a response map with one templated Response per HTTP status and build the id-plus-time
 * result of delete calls. Every failure is thrown as InvalidRequestException or RestApiException,
 * so callers can use returned values without further null or empty checks.
 */
package kd.bos.open.v3.core.model.api.op;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IModifyTimeProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.validate.BillStatus;
import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.Response;
import kd.bos.open.v3.core.model.util.CommonMLUtil;
import kd.bos.open.v3.core.util.CollectionUtils;
import kd.bos.open.v3.core.util.HttpStatusUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpRestApiUtil {

    /**
     * 获取 RequestBody中的对象，要求类型为对象且非空
     */
    public static Map<String, Object> getBodyMap(Object formatBody) {
        // A null body, a non-map body and an empty map all fail as a bad request. Only the type
        // failure reports the actual class, by its simple name, e.g. a JSON array arriving as some
        // List type.
        if (null == formatBody) {
            throw new InvalidRequestException(CommonMLUtil.getBodyNotEmptyML());
        }

        if (!(formatBody instanceof Map)) {
            throw new InvalidRequestException(ResManager.loadKDString("请求体类型应为对象，实际为 %1$s","OpRestApiUtil_1","bos-open-v3-core"), formatBody.getClass().getSimpleName());
        }

        Map<String, Object> body = (Map<String, Object>) formatBody;
        if (body.isEmpty()) {
            throw new InvalidRequestException(CommonMLUtil.getBodyNotEmptyML());
        }

        return body;
    }

    /**
     * 获取 RequestBody中的数组对象，仅支持体为数组，不校验元素
     */
    protected static List<Map<String, Object>> getBodyList(Object formatBody) {
        if (null == formatBody) {
            throw new InvalidRequestException(CommonMLUtil.getBodyNotEmptyML());
        }

        if (!(formatBody instanceof List)) {
            throw new InvalidRequestException(ResManager.loadKDString("请求体类型应为数组，实际为 %1$s","OpRestApiUtil_2","bos-open-v3-core"), formatBody.getClass().getSimpleName());
        }

        // Only the outer list is checked. Elements are cast unchecked, so a non-map element
        // surfaces only when a caller reads it.
        List<Map<String, Object>> bodyList = (List<Map<String, Object>>) formatBody;
        if (bodyList.isEmpty()) {
            throw new InvalidRequestException(CommonMLUtil.getBodyNotEmptyML());
        }

        return bodyList;
    }

    /**
     * 获取追加在路径中的id，id必须存在
     */
    protected static Object getPathId(Map<String, Object> formatPath) {
        if (CollectionUtils.isEmpty(formatPath)) {
            throw new InvalidRequestException(CommonMLUtil.getPathIdMustNotNullML());
        }

        Object pk = formatPath.get("id");
        // A null result from D.s fails the request. The original value, not its text form, is what
        // gets returned.
        String id = D.s(pk);
        if (null == id) {
            throw new InvalidRequestException(CommonMLUtil.getPathIdMustNotNullML());
        }

        return pk;
    }

    /**
     * Returns the record's modify-time field, or the current time when the type has no such
     * property or the value is unset, so callers always get a non-null date.
     */
    protected static Date getModifyTime(DynamicObject object) {
        IModifyTimeProperty property = object.getDynamicObjectType().getModifyTimeProperty();
        return getDate(object, property);
    }

    private static Date getDate(DynamicObject object, ISimpleProperty property) {
        if (null == property) {
            return new Date();
        }
        Date date = object.getDate(property);
        if (null == date) {
            return new Date();
        }
        return date;
    }

    protected static void addStatusResponse(DynamicObject cfg, Map<Integer, Response> responses, HttpStatusCode... statusCodes) {
        for (HttpStatusCode statusCode : statusCodes) {
            // The response template is looked up by the bare numeric code, e.g. "404".
            Response createdResponse = new Response(cfg, statusCode, HttpStatusUtil.getTemplateJsonByCode(String.valueOf(statusCode.getValue())));
            // Keyed by the integer code, so a code already in the map, or one listed twice, is
            // replaced by the last Response built.
            responses.put(statusCode.getValue(), createdResponse);
        }
    }

    protected static void addStatusResponseWithOp(DynamicObject cfg, Map<Integer, Response> responses, Operation operation, HttpStatusCode... statusCodes) {
        for (HttpStatusCode statusCode : statusCodes) {
            // The template key joins the constant name and the code, e.g. delete_one with 200
            // gives "delete_one_200", matching the codeKey values declared on Operation.
            Response createdResponse = new Response(cfg, statusCode, HttpStatusUtil.getTemplateJsonByCode(operation.name() + "_" + statusCode.getValue()));
            responses.put(statusCode.getValue(), createdResponse);
        }
    }

    /**
     * 根据id列表获取动态对象
     */
    protected static DynamicObject[] getDynamicObjectsByIds(String entityNumber, Object formatBody) {
        // The body must be a non-empty map whose "id" entry holds the list of keys. The entity's
        // primary key type decides whether they are read as Long or String.
        Map<String, Object> bodyMap = getBodyMap(formatBody);

        ISimpleProperty primaryKey = EntityMetadataCache.getDataEntityType(entityNumber).getPrimaryKey();
        if (primaryKey instanceof LongProp) {
            return processIdsAndRetrieveObjects(entityNumber, (List<Long>) bodyMap.get("id"), true);
        } else {
            return processIdsAndRetrieveObjects(entityNumber, (List<String>) bodyMap.get("id"), false);
        }
    }

    private static DynamicObject[] processIdsAndRetrieveObjects(String entityNumber, List<?> idList, boolean isLong) {
        // 按主键类型将列表中的ID转换为长整型或字符串数组
        Object[] pkArray = isLong ? idList.toArray(new Long[0]) : idList.toArray(new String[0]);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType(entityNumber));

        if (CollectionUtils.isEmpty(dynamicObjects)) {
            throw new RestApiException(HttpStatusCode.NOT_FOUND, null, String.format(CommonMLUtil.getIdIsNotExistML(), idList));
        }

        // Every requested id starts as missing and is crossed off as its record comes back. Any
        // leftover fails the whole call: ids [1,2,3] with records 1 and 3 loaded reports [2] as
        // not found.
        Set<Object> missingIds = new HashSet<>(idList);
        for (DynamicObject dynamicObject : dynamicObjects) {
            missingIds.remove(dynamicObject.get("id"));
        }

        if (!missingIds.isEmpty()) {
            throw new RestApiException(HttpStatusCode.NOT_FOUND, null, String.format(CommonMLUtil.getIdIsNotExistML(), missingIds));
        }

        return dynamicObjects;
    }

    /**
     * 根据id获取当前动态对象
     */
    public static DynamicObject getDynamicObject(String entityNumber, Object id) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, entityNumber);
        if (null == dynamicObject) {
            throw new RestApiException(HttpStatusCode.NOT_FOUND, null, String.format(CommonMLUtil.getIdIsNotExistML(), id));
        }

        // 验证单据状态
        if (dynamicObject.containsProperty("billstatus") && !dynamicObject.get("billstatus").equals(BillStatus.A.name())) {
            throw new RestApiException(HttpStatusCode.BAD_REQUEST, null, String.format(CommonMLUtil.getStatusCanBeDeletedML(), id));
        }
        return dynamicObject;
    }

    /**
     * 根据id检查当前动态对象是否存在
     */
    protected static void checkIdExist(String entityNumber, Object id) {
        // Checks existence through a query, without loading the record.
        if (!QueryServiceHelper.exists(entityNumber, id)) {
            throw new RestApiException(HttpStatusCode.NOT_FOUND, null, String.format(CommonMLUtil.getIdIsNotExistML(), id));
        }
    }

    /**
     * 设置删除返回结果
     */
    protected static RestApiResponse<Object> setDeleteRestApiResponse(Object id) {
        // The result carries the given id and the server's current time as delete_time.
        Map<String, Object> result = new HashMap<>(2);
        result.put("id", id);
        result.put("delete_time", new Date());
        return RestApiResponse.ok(result);
    }

    /**
     * 设置批量删除返回结果
     */
    public static RestApiResponse<Object> setDeleteBatchRestApiResponse(HashSet<Long> existIdList) {
        Map<String, Object> result = new HashMap<>(2);
        result.put("id", existIdList);
        result.put("delete_time", new Date());
        return RestApiResponse.ok(result);
    }

    /**
     * 判断当前分录是否存在
     */
    protected static DynamicObjectCollection getDynamicObjectCollection(DynamicObject dynamicObject, Object id, String entity) {
        // An absent or empty entry collection is reported as 404, with the given id in the
        // message.
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entity);
        if (dynamicObjectCollection != null && !dynamicObjectCollection.isEmpty()) {
            return dynamicObjectCollection;
        } else {
            throw new RestApiException(HttpStatusCode.NOT_FOUND, null, String.format(CommonMLUtil.getEntryIdIsNotExistML(), id));
        }
    }

    /**
     * 检查入参id是否在分录中，存在则从分录中移除-删除使用
     */
    public static HashSet<Long> checkEntryExistAndRemove(String entryKey, Map<String, Object> bodyMap, DynamicObject dynamicObject) {
        // Ids come from the body key entryKey plus "_id", e.g. "entry_id" for entryKey "entry".
        List<Long> idList = (List<Long>) bodyMap.get(entryKey + "_" + "id");
        DynamicObjectCollection dynamicObjectCollection = getDynamicObjectCollection(dynamicObject, idList, entryKey);
        // Copy of all requested ids, taken before idList is shrunk; this copy is what the method
        // returns.
        HashSet<Long> existIdList = new HashSet<>(idList);
        Iterator<DynamicObject> iterator = dynamicObjectCollection.iterator();
        while (iterator.hasNext()) {
            DynamicObject object = iterator.next();
            long id = (long) object.get("id");
            if (existIdList.contains(id)) {
                // Matched rows leave the record's entry collection through the iterator, and their
                // ids leave the request list in place, so whatever stays in idList was not found.
                // For a request [5,5], one copy of 5 is removed per matching row, so the repeat
                // stays and is reported as not found.
                idList.remove(Long.valueOf(id));
                iterator.remove();
            }
        }

        if (!CollectionUtils.isEmpty(idList)) {
            throw new RestApiException(HttpStatusCode.NOT_FOUND, null, String.format(CommonMLUtil.getEntryIdIsNotExistML(), idList));
        }
        // Reached only when every requested id matched, so the set equals the requested ids
        // without repeats.
        return existIdList;
    }

}
