/*
 * Paged list query. The constructor turns the configured response-body field list into the fields
 * to read. Each call validates limit, reads one page through OpenApiRetrieveData from the given
 * offset, and wraps it with pagination data. Rows may then be desensitised field by field before
 * returning.
 */
package kd.bos.open.v3.core.model.api.op;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.io.ObjectReader;
import kd.bos.lang.Lang;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.util.OpenApiRetrieveData;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.orm.query.QFilter;

public class QueryListApi extends AbstractQueryApi {
    /**
     * Wrapper paths of the response itself, not entity fields, so they are dropped from the field
     * list before it becomes requires.
     */
    public static final List<String> temp = Arrays.asList(
            "#return_data", "#pagination", "#pagination.offset", "#pagination.limit", "#pagination.has_more", "#pagination.total", "#pagination.count"
    );
    /**
     * Default page-size cap, used when the api_query_maxpagesize system parameter is not set.
     */
    public static final String MAX_PAGE_SIZE = "10000";

    public QueryListApi(DynamicObject cfg) {
        super(cfg);
        // 构建需要查询的字段集合
        DynamicObjectCollection open_rest_resp_body = this.cfg.getDynamicObjectCollection("open_rest_resp_body");
        List<String> requiresFields = new ArrayList<>(open_rest_resp_body.size());
        for (DynamicObject object : open_rest_resp_body) {
            requiresFields.add(object.getString("resp_body_full_name"));
        }
        requiresFields.removeAll(temp);
        this.requires = prepareRequires(requiresFields);
    }

    @Override
    protected RestApiResponse<Object> innerQuery(Map<String, Object> formatPath, Map<String, Object> formatQueryParam, Object formatBody, Map<String, Object> formatHeaders) {
        beforeQuery();
        // 构建查询条件
        QFilter[] qFilters = buildQFilters(getFilterList(), formatQueryParam, formatHeaders);

        int from = D.i(formatQueryParam.get("offset"));
        int length = getLength(formatQueryParam);

        // Reads one row more than the page size, starting at offset. getResult is later given the
        // plain page size, and its has_more flag is copied into the pagination.
        ObjectReader<Map<String, Object>> reader = OpenApiRetrieveData.get(getEntityId2(), getRequires(), qFilters, getSelect(), getOrderBys(), hasEntryFilter(), from, length + 1, D.x(formatQueryParam.get("with_total")));
        Map<String, Object> data = prepareReturnData(reader, from, length);
        return new RestApiResponse<>(HttpStatusCode.OK, data);
    }

    private int getLength(Map<String, Object> formatQueryParam) {
        int length = D.i(formatQueryParam.get("limit"));
        String maxPageSizeStr = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_query_maxpagesize", MAX_PAGE_SIZE);
        // With the default cap, limit 20000 fails as too large and -1 fails as invalid; 0 passes
        // both checks.
        if (length > D.i(maxPageSizeStr)) {
            throw new RestApiException(String.format(ResManager.loadKDString("每页条数【%1$s】超过了最大允许值【%2$s】。","QueryListApi_1","bos-open-v3-core"), length, D.i(maxPageSizeStr)), HttpStatusCode.BAD_REQUEST);
        }
        // 判断输入参数不能为负数
        if (length < 0) {
            throw new RestApiException(String.format(ResManager.loadKDString("每页条数传值不合法，当前为【%1$s】。","QueryListApi_0","bos-open-v3-core"), length), HttpStatusCode.BAD_REQUEST);
        }
        return length;
    }

    /**
     * 封装接口返回内容
     *
     * @param reader 查询结果
     * @param from   起始位置
     * @param length 页大小
     * @return 返回值
     */
    private Map<String, Object> prepareReturnData(ObjectReader<Map<String, Object>> reader, int from, int length) {
        Map<String, Object> res = getResult(reader, length);
        List<Object> objects = (List<Object>) res.get("data");
        Map<String, Object> pagination = new HashMap<>(5);
        pagination.put("offset", from);
        pagination.put("limit", length);
        pagination.put("has_more", D.x(res.get("has_more")));
        // count is the number of rows in this page; total is whatever the reader reports as its
        // total count.
        pagination.put("count", objects.size());
        pagination.put("total", reader.getTotalCount());
        Map<String, Object> data = new HashMap<>(2);
        data.put("pagination", pagination);
        data.put("data", objects);
        // JSON conversion runs before masking, so desensitisation works on the converted rows. The
        // pagination part is never masked.
        Map<String, Object> newData = (Map<String, Object>) getSuccessResponse().convertForJson(data);
        if (isDesensitize()){
            // entityId serves as the form, and the current language as the locale.
            PrivacyCenterUtil.updateValueWithDesensitization(newData.get("data"), this.entityId,Lang.get().toString());
        }
        return newData;
    }
}
