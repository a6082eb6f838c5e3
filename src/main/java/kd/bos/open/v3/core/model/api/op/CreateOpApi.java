/*
 * Creates one bill or a batch of bills from the request body, depending on whether
 * req_body_root_type is "array". getIds first fixes the id of every row: either all rows supply an
 * id or none do. Supplied ids must be unique and must not already exist, and missing ids are
 * generated. The rows are then saved through the web API or converted to data objects and run
 * through the configured operation. A 201 response carries the ids and a creation time, except in
 * non-strict batch mode, which returns the per-row save results directly.
 */
package kd.bos.open.v3.core.model.api.op;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.LongProp;
import kd.bos.id.ID;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.model.util.CommonMLUtil;
import kd.bos.open.v3.core.model.util.OperationApiUtil;
import kd.bos.open.v3.core.util.DynamicObjectUtil;
import kd.bos.open.v3.core.util.OpApiUtil;
import kd.bos.open.v3.core.util.OperationHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @description 新建单据数据操作API实现类
 */
public class CreateOpApi extends AbstractRestApi {

    /**
     * true-需要批量处理,false-单个处理
     */
    private final boolean isBatch;

    public CreateOpApi(DynamicObject cfg) {
        super(cfg);
        // MULTI_STATUS is registered only for array bodies, because only a non-strict batch
        // returns per-row results.
        isBatch = "array".equals(cfg.getString("req_body_root_type"));
        OpRestApiUtil.addStatusResponseWithOp(cfg, responses, operation, HttpStatusCode.CREATED);
        OpRestApiUtil.addStatusResponse(cfg, responses, HttpStatusCode.CONFLICT);
        if (isBatch) {
            OpRestApiUtil.addStatusResponse(cfg, responses, HttpStatusCode.MULTI_STATUS);
        }
    }

    @Override
    protected RestApiResponse<Object> innerHandle(Map<String, Object> formatPath, Map<String, Object> formatQueryParam,
                                                  Object formatBody, Map<String, Object> formatHeaders) {
        List<Map<String, Object>> body = handleBody(formatBody);
        // 处理主ID的内置请求参数
        List<Object> ids = getIds(body, EntityMetadataCache.getDataEntityType(entityNumber).getPrimaryKey());
        // 执行保存操作
        if (byWebApi()) {
            Map<String, String> opParameters = getOpParameters();
            OpApiUtil.checkEntryRowsForPropChanged(body, opParameters, entityNumber, false);
            // A strict batch saves all rows through one call. A non-strict batch returns the
            // web-API result as is and skips the 201 response built below. A single object takes
            // the plain save.
            if (isBatch && OpApiUtil.getStrictValidation(opParameters)) {
                OperationHelper.executeSaveByWebApi(appId, entityNumber, body, opParameters, true);
            } else if (isBatch) {
                // 批量且非严格校验时, 直接返回各条数据的处理结果
                return OperationHelper.executeSaveByWebApi2(appId, entityNumber, body, opParameters, true);
            } else {
                OperationHelper.executeSaveByWebApi(appId, entityNumber, body, opParameters, true);
            }
        } else {
            // On this path, rows whose id already exists cause an exception during conversion.
            DynamicObject[] objects = DynamicObjectUtil.mapList2ObjectArrayCheckId(entityNumber, body,
                    DynamicObjectUtil.IdChecker.IdExistThrowException);
            OperateOption option = OpApiUtil.getOperateOption(getOpParameters());
            OperationHelper.executeOperateWithStrictCheck(operation.getOpType(), entityNumber, option, objects);
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("id", getResponseId(ids));
        result.put("create_time", new Date());
        return RestApiResponse.of(HttpStatusCode.CREATED, result);
    }

    /**
     * 将Body转换为Map/List
     *
     * @param formatBody 原始body
     * @return 格式化后body
     */
    private List<Map<String, Object>> handleBody(Object formatBody) {
        return isBatch ? OpRestApiUtil.getBodyList(formatBody) :
                Collections.singletonList(OpRestApiUtil.getBodyMap(formatBody));
    }

    /**
     * 根据是否批量处理获取响应ID
     *
     * @param ids ID 集合
     * @return 响应ID
     */
    private Object getResponseId(List<Object> ids) {
        return isBatch ? ids : ids.get(0);
    }

    /**
     * 处理body中的id，并返回id列表
     *
     * @param bodyList body列表
     * @param primaryKey  主ID属性
     * @return ID列表
     */
    private List<Object> getIds(List<Map<String, Object>> bodyList, ISimpleProperty primaryKey) {
        // The first element decides the mode. For example, [{id:1},{}] and [{},{id:5}] both fail
        // at index 1 as non-uniform, and [{id:1},{id:1}] fails as a duplicate.
        List<Object> ids = new ArrayList<>(bodyList.size());
        // 首个元素是否传入了Id
        boolean hasInputId = false;
        for (int i = 0; i < bodyList.size(); i++) {
            Map<String, Object> map = bodyList.get(i);
            Object id = map.get("id");
            if (id != null) {
                if (i == 0) {
                    hasInputId = true;
                } else if (!hasInputId) {
                    // 非首个元素有Id,但首个无
                    throw new InvalidRequestException(CommonMLUtil.getIdNonUniformML());
                }
                // 判断Id是否重复
                if (ids.contains(id)) {
                    throw new InvalidRequestException(CommonMLUtil.getIdDuplicationML(), id);
                }
            } else {
                // 首个元素有Id,当前元素无
                if (i > 0 && hasInputId) {
                    throw new InvalidRequestException(CommonMLUtil.getIdNonUniformML());
                }
                // 生成Id
                id = primaryKey instanceof LongProp ? ID.genLongId() : ID.genStringId();
                map.put("id", id);
            }
            ids.add(id);
            // 记录行号
            map.put("rowNum", i);
            map.put("_index_", i);
        }
        // The lookup runs only when ids were supplied, is limited to ids.size() results, and
        // answers 409 listing every id that already exists.
        if (hasInputId) {
            // 校验传入的Id是否已存在
            List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entityNumber, new QFilter("id", "in", ids)
                    .toArray(), null, ids.size());
            if (!pks.isEmpty()) {
                throw new RestApiException(HttpStatusCode.CONFLICT,  null,  CommonMLUtil.getIdExistML(), pks);
            }
        }
        return ids;
    }

    /**
     * The empty override registers no default success response; the constructor adds 201 and the
     * other status responses itself.
     */
    @Override
    protected void addDefaultSuccessResponse(DynamicObject cfg) {
    }

    @Override
    public void checkBillLicense() {
        OperationApiUtil.checkBillLicense(this);
    }
}
