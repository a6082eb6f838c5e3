/*
 * Turns an API configuration record into a concrete REST API object, as the factory the cache
 * framework calls. The record's "type" picks the class, and for entity actions the
 * "operation_number" picks a more specific one. entityType and target tell the framework which
 * records and which class this factory serves, and RestApiUtil registers it in its static
 * initializer.
 */
package kd.bos.open.v3.core.model.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.open.v3.core.model.api.RestApiFromV2CustomApi;
import kd.bos.open.v3.core.model.api.ScriptApi;
import kd.bos.open.v3.core.model.api.op.CreateEntryOpApi;
import kd.bos.open.v3.core.model.api.op.CreateOpApi;
import kd.bos.open.v3.core.model.api.op.DeleteEntryOpApi;
import kd.bos.open.v3.core.model.api.op.DeleteOpApi;
import kd.bos.open.v3.core.model.api.op.FullUpdateApi;
import kd.bos.open.v3.core.model.api.op.FullUpdateBatchApi;
import kd.bos.open.v3.core.model.api.op.Operation;
import kd.bos.open.v3.core.model.api.op.PartUpdateApi;
import kd.bos.open.v3.core.model.api.op.PartUpdateBatchApi;
import kd.bos.open.v3.core.model.api.op.QueryListApi;
import kd.bos.open.v3.core.model.api.op.QueryOneApi;
import kd.bos.open.v3.core.model.api.op.StatusUpdateBatchApi;
import kd.bos.open.v3.core.model.api.op.StatusUpdateOneApi;

public class RestApiFactory implements CacheableObjectFactory<AbstractRestApi>, RestApiCommonConst {

	/**
	 * Entity name of the configuration records this factory builds objects from.
	 */
	@Override
	public String entityType() {
		return "open_rest_api";
	}

	@Override
	public AbstractRestApi create(DynamicObject cfg) {
		// The type value decides the branch, and any value not listed here, null included, ends in
		// the exception below.
		String operationType = cfg.getString("type");
		if ("udf_script".equals(operationType)) {
			return new ScriptApi(cfg);
		} else if ("v2_custom_java".equals(operationType) || "v2_custom_script".equals(operationType)) {
			return new RestApiFromV2CustomApi(cfg);
		} else if ("entity_action".equals(operationType)) {
			// Operation.getByName maps the stored operation number to an enum constant; a null
			// result would make the switch throw NullPointerException.
			Operation operation = Operation.getByName(cfg.getString("operation_number"));
			switch (operation) {
			// Single and batch creation share one implementation.
			case create_one:
			case create_batch:
				return new CreateOpApi(cfg);

			// 子单据体新增
			case create_entry:
			// Creation inside child entries, single or batch, uses its own class.
			case create_batch_entry:
				return new CreateEntryOpApi(cfg);

			case query_one:
				return new QueryOneApi(cfg);
			case query_list:
				return new QueryListApi(cfg);
			case part_update:
				return new PartUpdateApi(cfg);
			case full_update:
				return new FullUpdateApi(cfg);

			case part_update_batch:
				return new PartUpdateBatchApi(cfg);

			case full_update_batch:
				return new FullUpdateBatchApi(cfg);

			case delete_one:
			case delete_batch:
				return new DeleteOpApi(cfg);

			// 子单据体删除
			case delete_one_entry:
			case delete_batch_entry:
				return new DeleteEntryOpApi(cfg);

			// Each single-record status change goes to one class, with the operation itself read
			// from cfg.
			case submit:
			case unsubmit:
			case audit:
			case unaudit:
			case disable:
			case enable:
				return new StatusUpdateOneApi(cfg);

			// The batch variants of the same status changes share the batch class.
			case submit_batch:
			case unsubmit_batch:
			case audit_batch:
			case unaudit_batch:
			case disable_batch:
			case enable_batch:
				return new StatusUpdateBatchApi(cfg);

			// Any other entity operation falls back to a script-based API.
			default:
				return new ScriptApi(cfg);
			}
		} else {
			// The unsupported type becomes the exception message.
			throw new UnsupportedOperationException(operationType);
		}
	}

	/**
	 * The class key under which CacheableObjectManager lookups reach this factory.
	 */
	@Override
	public Class<AbstractRestApi> target() {
		return AbstractRestApi.class;
	}

}
