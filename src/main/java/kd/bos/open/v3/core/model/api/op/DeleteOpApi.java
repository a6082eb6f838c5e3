/*
 * Deletes whole documents: a single one named by the path id, or a batch loaded from ids in the
 * body. The mode is fixed at construction from the configured operation number. Both modes reply
 * with the primary keys that the operation reports as successful.
 */
package kd.bos.open.v3.core.model.api.op;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.model.util.OperationApiUtil;
import kd.bos.open.v3.core.util.OpApiUtil;
import kd.bos.open.v3.core.util.OperationHelper;

/**
 * 标准的批量删除和单个删除的处理类
 *
 */
public class DeleteOpApi extends AbstractRestApi {

    private final boolean isBatch; // 是否是批量删除

    public DeleteOpApi(DynamicObject cfg) {
        super(cfg);
        isBatch = Operation.delete_batch.name().equals(cfg.getString("operation_number"));
    }

    @Override
    protected RestApiResponse<Object> innerHandle(Map<String, Object> formatPath,
                                                  Map<String, Object> formatQueryParam,
                                                  Object formatBody,
                                                  Map<String, Object> formatHeaders) {
        if (!isBatch) {
            Object pathId = OpRestApiUtil.getPathId(formatPath);
            // Single mode checks that the id exists, then runs the operation by id alone, with no
            // options built from the op parameters and without strict checking, unlike batch mode.
            OpRestApiUtil.checkIdExist(entityNumber, pathId);
            OperationResult operationResult = OperationHelper.executeOperate(
                    getOperation().getOpType(), entityNumber, pathId);
            // get(0) needs at least one successful key in the result; only that first key is
            // returned.
            return OpRestApiUtil.setDeleteRestApiResponse(operationResult.getSuccessPkIds().get(0));
        } else {
            // Batch mode loads every document named in the body and runs the operation once over
            // all of them, with options taken from the op parameters.
            DynamicObject[] dynamicObjects = OpRestApiUtil.getDynamicObjectsByIds(entityNumber, formatBody);
            OperateOption option = OpApiUtil.getOperateOption(getOpParameters());
            OperationResult operationResult = OperationHelper.executeOperateWithStrictCheck(
                    operation.getOpType(), entityNumber, option, dynamicObjects);
            return OpRestApiUtil.setDeleteRestApiResponse(operationResult.getSuccessPkIds().toArray());
        }
    }

    @Override
    public void checkBillLicense() {
        OperationApiUtil.checkBillLicense(this);
    }
}
