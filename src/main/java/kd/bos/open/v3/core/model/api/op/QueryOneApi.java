/*
 * Looks up exactly one record of the configured entity and returns it as the response body. The
 * constructor turns the configured response-body field names into the fields to read. innerQuery
 * builds filters from the configured filter list, path values and headers, then reads the matching
 * rows. It fails unless exactly one row matches, then formats and optionally masks that row.
 */
package kd.bos.open.v3.core.model.api.op;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.io.ObjectReader;
import kd.bos.lang.Lang;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.util.OpenApiRetrieveData;
import kd.bos.orm.query.QFilter;

/**
 * 查询单个实体或单据数据。
 */
public class QueryOneApi extends AbstractQueryApi {

	public QueryOneApi(DynamicObject cfg) {
		super(cfg);

		// Each open_rest_resp_body row holds one response field's full name, and these names
		// decide which columns getRequires() will later request.
		DynamicObjectCollection open_rest_resp_body = this.cfg.getDynamicObjectCollection("open_rest_resp_body");
		List<String> requiresFields = new ArrayList<>();
		// 从返回参数中收集字段全名
		for (final DynamicObject object : open_rest_resp_body) {
			requiresFields.add(object.getString("resp_body_full_name"));
		}
		this.requires = prepareRequires(requiresFields);
	}

	@Override
	protected RestApiResponse<Object> innerQuery(Map<String, Object> formatPath,
	                                             Map<String, Object> formatQueryParam, Object formatBody,
	                                             Map<String, Object> formatHeaders) {
		beforeQuery();

		// 根据过滤条件和入参构建查询条件，最多取两条以判断是否唯一
		QFilter[] qFilters = buildQFilters(getFilterList(), formatPath, formatHeaders);
		// Rows are read from offset 0 with a limit of 2, which is the smallest count that can tell
		// "one" apart from "many".
		ObjectReader<Map<String, Object>> reader = OpenApiRetrieveData.get(getEntityId2(),
				getRequires(),
				qFilters,
				getSelect(),
				getOrderBys(),
				hasEntryFilter(),
				0,
				2,
				false);

		Map<String, Object> data = getResult(reader, 2);
		List<Object> objects = (List<Object>) data.get("data");
		// Example: two rows come back, so the request fails with 409 CONFLICT; zero rows give 404
		// NOT_FOUND, and in both cases the message carries the filters used.
		if (objects.size() > 1) {
			String s = String.format(ResManager.loadKDString("根据过滤条件查询到多条数据。过滤条件为：%1$s。",
					"QueryOneApi_0", "bos-open-v3-core"), Arrays.toString(qFilters));
			throw new RestApiException(s, HttpStatusCode.CONFLICT);
		} else if (objects.size() == 0) {
			String s = String.format(ResManager.loadKDString("根据过滤条件找不到任何数据。过滤条件为：%1$s。",
					"QueryOneApi_1", "bos-open-v3-core"), Arrays.toString(qFilters));
			throw new RestApiException(s, HttpStatusCode.NOT_FOUND);
		}

		// 统一格式化数据
		List<Object> newObjects = (List<Object>) getSuccessResponse().convertForJson(objects);

		// 脱敏处理
		if (isDesensitize()) {
			// Masking uses the current thread's language code and changes the formatted list in
			// place, after JSON conversion.
			PrivacyCenterUtil.updateValueWithDesensitization(newObjects, entityId, Lang.get().toString());
		}

		// By this point the list holds exactly one element, so its first entry is returned on its
		// own rather than as a list.
		return new RestApiResponse<>(HttpStatusCode.OK, newObjects.get(0));
	}
}
