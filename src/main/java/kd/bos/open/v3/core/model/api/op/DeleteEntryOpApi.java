/*
 * Deletes entry rows from one stored document through the REST layer. The constructor reads the
 * configured operation number once to choose single or batch mode. innerHandle then loads the
 * document by its path id and removes the matching rows from its entry collection in memory. It
 * passes the changed document to the configured operation under strict checking, and both modes
 * answer with the set of removed ids.
 */
package kd.bos.open.v3.core.model.api.op;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.model.util.CommonMLUtil;
import kd.bos.open.v3.core.model.util.OperationApiUtil;
import kd.bos.open.v3.core.util.CollectionUtils;
import kd.bos.open.v3.core.util.OpApiUtil;
import kd.bos.open.v3.core.util.OperationHelper;

/**
 * 标准的删除分录的处理类
 *
 */
public class DeleteEntryOpApi extends AbstractRestApi {
    /**
     * Fixed at construction: true only when the configured operation number equals the name of
     * delete_batch_entry, so any other number selects single mode.
     */
    private final boolean isBatch; // 是否是批量删除分录

    public DeleteEntryOpApi(DynamicObject cfg) {
        super(cfg);
        isBatch = Operation.delete_batch_entry.name().equals(cfg.getString("operation_number"));
    }

    @Override
    protected RestApiResponse<Object> innerHandle(Map<String, Object> formatPath,
                                                  Map<String, Object> formatQueryParam,
                                                  Object formatBody,
                                                  Map<String, Object> formatHeaders) {
        // Single mode takes the entry id from the path; batch mode takes the entry ids from the
        // body map.
        if (!isBatch) { // 单个删除分录
            Object pathId = OpRestApiUtil.getPathId(formatPath);
            DynamicObject dynamicObject = OpRestApiUtil.getDynamicObject(entityNumber, pathId);
            HashSet<Long> existIdList = checkEntryExistAndRemove(formatPath, dynamicObject, pathId);
            // Runs only after the rows are removed, so the operation receives the document without
            // them; if no row matched, the 404 from the check stops the request before this call.
            doOperationDelete(dynamicObject);
            return OpRestApiUtil.setDeleteBatchRestApiResponse(existIdList);
        } else { // 批量删除分录
            DynamicObject dynamicObject = getDynamicObjectByPathId(formatPath);
            Map<String, Object> bodyMap = OpRestApiUtil.getBodyMap(formatBody);
            HashSet<Long> existIdList = OpRestApiUtil.checkEntryExistAndRemove(entryKey, bodyMap, dynamicObject);
            doOperationDelete(dynamicObject);
            return OpRestApiUtil.setDeleteBatchRestApiResponse(existIdList);
        }
    }

    private void doOperationDelete(DynamicObject dynamicObject) {
        OperateOption option = OpApiUtil.getOperateOption(getOpParameters());
        OperationHelper.executeOperateWithStrictCheck(operation.getOpType(), entityNumber, option, dynamicObject);
    }

    private DynamicObject getDynamicObjectByPathId(Map<String, Object> formatPath) {
        Object pathId = OpRestApiUtil.getPathId(formatPath);
        return OpRestApiUtil.getDynamicObject(entityNumber, pathId);
    }

    /**
     * 校验分录id是否在单据中
     * 存在的分录从单据体中移除并放到成功列表中；如果不存在则抛出异常
     */
    private HashSet<Long> checkEntryExistAndRemove(Map<String, Object> formatPath, DynamicObject dynamicObject, Object id) {
        // 获取单据中配置的单据体字段标识
        String entity = entryKey;
        // 获取单据中单据体里的所有分录数据
        DynamicObjectCollection dynamicObjectCollection = OpRestApiUtil.getDynamicObjectCollection(dynamicObject, id, entity);
        // The path key is the entry key plus "_id", e.g. an entry key "entries" reads
        // "entries_id".
        Object entityId = formatPath.get(entity + "_" + "id");
        HashSet<Long> existIdList = new HashSet<>();
        // Removing through the iterator drops the row from the document's own collection while
        // that collection is being walked.
        for (Iterator<DynamicObject> iterator = dynamicObjectCollection.iterator(); iterator.hasNext(); ) {
            DynamicObject obj = iterator.next();
            // 如果分录id在单据体的分录列表中，移除
            if (entityId.equals(obj.getLong("id"))) {
                existIdList.add((Long) entityId);
                iterator.remove();
            }
        }
        // 如果分录id不在单据体中，抛出不存在的异常
        if (CollectionUtils.isEmpty(existIdList)) {
            throw new RestApiException(HttpStatusCode.NOT_FOUND, null, String.format(CommonMLUtil.getEntryIdIsNotExistML(), entityId));
        }
        return existIdList;
    }

    @Override
    public void checkBillLicense() {
        OperationApiUtil.checkBillLicense(this);
    }
}
