/*
 * Runs the configured operation on a batch of records whose ids arrive in the request body. It
 * loads the objects, builds operate options from the API's operation parameters and runs the
 * operation with strict checking. It returns the ids that succeeded and a modify time.
 */
package kd.bos.open.v3.core.model.api.op;

import java.util.HashMap;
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
 * 批量状态更新接口。
 */
public class StatusUpdateBatchApi extends AbstractRestApi {

	public StatusUpdateBatchApi(DynamicObject cfg) {
		super(cfg);
	}

	@Override
	protected RestApiResponse<Object> innerHandle(Map<String, Object> formatPath,
	                                              Map<String, Object> formatQueryParam, Object formatBody,
	                                              Map<String, Object> formatHeaders) {
		// 批量根据id获取数据
		DynamicObject[] dynamicObjects = OpRestApiUtil.getDynamicObjectsByIds(entityNumber, formatBody);
		// 构建操作选项
		OperateOption option = OpApiUtil.getOperateOption(getOpParameters());

		// 执行批量状态修改操作
		OperationResult operationResult = OperationHelper.executeOperateWithStrictCheck(this.operation.getOpType(),
				this.entityNumber, option, dynamicObjects);

		// 结果封装
		Map<String, Object> result = new HashMap<>(2);
		// Holds only the primary keys the operation reports as successful, so it may be shorter
		// than the batch sent in.
		result.put("id", operationResult.getSuccessPkIds());
		// The timestamp is read from the first loaded object, so a single value stands for the
		// whole batch.
		result.put("modify_time", OpRestApiUtil.getModifyTime(dynamicObjects[0]));

		return RestApiResponse.ok(result);
	}

	/**
	 * The license check is handed to the shared operation helper with this API as its argument.
	 */
	@Override
	public void checkBillLicense() {
		OperationApiUtil.checkBillLicense(this);
	}
}
