/*
 * Runs the configured operation on one record named by an id in the request path. The path map is
 * turned into an object, with the checker mode set to throw when the id does not exist. The
 * operation then runs under strict checking with options built from the operation parameters, and
 * the reply gives the id and modify time.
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
import kd.bos.open.v3.core.util.DynamicObjectUtil;
import kd.bos.open.v3.core.util.OpApiUtil;
import kd.bos.open.v3.core.util.OperationHelper;

/**
 * 单个状态更新接口。
 */
public class StatusUpdateOneApi extends AbstractRestApi {

	public StatusUpdateOneApi(DynamicObject cfg) {
		super(cfg);
	}

	@Override
	protected RestApiResponse<Object> innerHandle(Map<String, Object> formatPath,
	                                              Map<String, Object> formatQueryParam, Object formatBody,
	                                              Map<String, Object> formatHeaders) {
		OpRestApiUtil.getPathId(formatPath);
		// Builds the object from the path map itself, so the record to change is fixed entirely by
		// the path values.
		DynamicObject object = DynamicObjectUtil.map2ObjectCheckId(entityNumber, formatPath,
				DynamicObjectUtil.IdChecker.IdIsNotExistThrowException);
		// 构建操作选项
		OperateOption option = OpApiUtil.getOperateOption(getOpParameters());
		// 执行状态修改操作
		OperationResult operationResult = OperationHelper.executeOperateWithStrictCheck(this.operation.getOpType(),
				this.entityNumber, option, object);

		// 结果二次封装
		Map<String, Object> result = new HashMap<>(2);
		// Only one object was submitted, so the first success id is taken as the record's id.
		result.put("id", operationResult.getSuccessPkIds().get(0));
		// The modify time is read from the object loaded before the operation, not reloaded
		// afterwards.
		result.put("modify_time", OpRestApiUtil.getModifyTime(object));

		return RestApiResponse.ok(result);
	}

	/**
	 * Uses the same license check as the batch variant.
	 */
	@Override
	public void checkBillLicense() {
		OperationApiUtil.checkBillLicense(this);
	}
}
