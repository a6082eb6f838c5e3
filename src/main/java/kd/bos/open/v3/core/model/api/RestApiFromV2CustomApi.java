/*
 * Serves a v3 REST API by forwarding each request to a 2.0 custom API and translating its answer.
 * The constructor reads v2api_id and v2api_type from the API configuration, loads that record with
 * only its urlformat field, and keeps the URL. Each innerHandle call turns the formatted headers
 * into strings. It then sends either the query parameters (GET) or the Map body (other methods) to
 * that URL through OpenApiSdkUtil, and maps the OpenApiResult to a RestApiResponse. The inherited
 * license check is replaced by a no-op.
 */
package kd.bos.open.v3.core.model.api;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.schema.Schema;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 通过2.0自定义api生成。
 */
public class RestApiFromV2CustomApi extends AbstractRestApi {

    private String v2ApiUrl;

    public RestApiFromV2CustomApi(DynamicObject apiCfg) {
        super(apiCfg);
        long v2ApiId = apiCfg.getLong("v2api_id");
        String v2ApiType = apiCfg.getString("v2api_type");
        DynamicObject v2Api = BusinessDataServiceHelper.loadSingle(v2ApiId, v2ApiType, "urlformat");
        this.v2ApiUrl = v2Api.getString("urlformat");
    }

    @Override
    protected RestApiResponse<Object> innerHandle(Map<String, Object> formatPath, Map<String, Object> formatQueryParam,
                                                  Object formatBody, Map<String, Object> formatHeaders) {
        Map<String, String> v2Headers = convertToV2Headers(formatHeaders);
        return convertV2ResultToV3(invokeV2Api(formatQueryParam, formatBody, v2Headers));
    }

    /**
     * Success returns the v2 data unchanged in an OK response. Failure returns 400 with
     * error_code, error_message and a timestamp, kept in that order by the LinkedHashMap.
     */
    public static RestApiResponse<Object> convertV2ResultToV3(OpenApiResult res) {
        boolean success = res.isStatus();
        if (success) {
            return RestApiResponse.ok(res.getData());
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("error_code", res.getErrorCode());
        map.put("error_message", res.getMessage());
        map.put("timestamp", new Date());
        return new RestApiResponse<>(HttpStatusCode.BAD_REQUEST, map);
    }


    private Map<String, String> convertToV2Headers(Map<String, Object> formatHeaders) {
        Map<String, String> v2Headers = new HashMap<>(formatHeaders.size());
        Map<String, Schema> headSchemas = getRequest().getHead();
        for (Map.Entry<String, Object> entry : formatHeaders.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            // Headers without a declared schema keep their raw value; for example, an undeclared
            // header holding Integer 5 is sent as "5". A null result stays as a null entry rather
            // than being dropped.
            Schema schema = headSchemas.get(key);
            Object converted = schema == null ? value : schema.convertForJson(value);
            if (converted == null) {
                v2Headers.put(key, null);
            } else {
                v2Headers.put(key, converted.toString());
            }
        }
        return v2Headers;
    }

    private OpenApiResult invokeV2Api(Map<String, Object> formatQueryParam, Object formatBody, Map<String, String> v2Headers) {
        if (httpMethod == HttpMethod.GET) {
            return OpenApiSdkUtil.invoke(v2ApiUrl, formatQueryParam, v2Headers);
        }
        // Non-GET requests send only the body, so their query parameters are dropped; a JSON array
        // or scalar body is rejected with IllegalArgumentException.
        if (formatBody instanceof Map) {
            return OpenApiSdkUtil.invoke(v2ApiUrl, (Map<String, Object>) formatBody, v2Headers);
        } else {
            throw new IllegalArgumentException(ResManager.loadKDString("v2 api 请求体只支持 Map类型。", "RestApiFromV2CustomApi_0", RestApiCommonConst.BOS_OPEN_V3_CORE));
        }
    }

    @Override
    public void checkBillLicense() {
        //not check
    }
}
