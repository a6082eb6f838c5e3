/*
 * Collects one REST API call into a log record: the caller creates it with a log level and a start
 * time, then fills in the API, the method, the path params and the request parts through the
 * setters. Next it calls end with the response and end time, and last it calls toDynamicObject to
 * build an open_rest_api_log_new row. Request headers are copied and masked as they arrive, while
 * the request body goes through privacy desensitization only when the row is built. The log level
 * decides whether request and response JSON are stored, and both short digests fall back to that
 * JSON when the API gives no digest of its own. toDynamicObject reads the response, so end or
 * setResponse must run before it.
 */
package kd.bos.open.v3.core.model.api;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.lang.Lang;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.op.CreateEntryOpApi;
import kd.bos.open.v3.core.model.api.op.CreateOpApi;
import kd.bos.open.v3.core.model.api.op.FullUpdateApi;
import kd.bos.open.v3.core.model.api.op.FullUpdateBatchApi;
import kd.bos.open.v3.core.model.api.op.PrivacyCenterUtil;
import kd.bos.open.v3.core.util.JacksonHelper;
import kd.bos.openapi.common.util.LinkedCaseInsensitiveMap;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @desc 日志收集对象，封装REST API执行日志信息并写入数据库
 **/
public class ApiLog {
    /**
     * 字符串长度
     */
    private final static int DETAIL_LOG_SIZE = 2 * 1000;
    /**
     * Length limit for the request and response JSON when logLevel is "full"; "detail" uses
     * DETAIL_LOG_SIZE (2000) instead, and any other level stores no JSON at all.
     */
    private final static int FULL_LOG_SIZE = 10 * 1000;
    /**
     * Length limit for the request_params and response_body digest columns.
     */
    private final static int DIGEST_MAX_SIZE = 100;

    /**
     * 调用成功：true 调用异常：false
     */
    private boolean status;
    /**
     * 请求url
     */
    private String url;
    /**
     * API对象
     */
    private AbstractRestApi api;
    /**
     * 请求method
     */
    private String httpMethod;
    /**
     * startTime
     */
    private final long startTime;
    /**
     * endtime
     */
    private long endTime;
    /**
     * 耗时
     */
    private long timeCost;
    /**
     * Compared with "detail" and "full" in toDynamicObject; any other value, including null, skips
     * the JSON columns.
     */
    private final String logLevel;
    /**
     * 响应码
     */
    private int httpStatus;
    /**
     * Request parts are kept as the setters give them, except the headers, which hold a masked
     * copy; none of them is serialized until toDynamicObject.
     */
    private Map<String, Object> requestPath;
    private Map<String, Object> requestQuery;
    private Object requestBody;
    private Map<String, Object> requestHeaders;
    private RestApiResponse<Object> response;


    public ApiLog(String logLevel, long startTime) {
        this.startTime = startTime;
        this.logLevel = logLevel;
    }


    /**
     * Goes through setResponse, so status and httpStatus are derived here too, then stores the
     * duration: a start of 1000 and an end of 1350 give a timeCost of 350.
     */
    public void end(RestApiResponse<Object> response, long endTime) {
        this.setResponse(response);
        this.endTime = endTime;
        this.timeCost = endTime - startTime;
    }

    public boolean getStatus() {
        return status;
    }

    public AbstractRestApi getRestApi() {
        return api;
    }

    public void setRestApi(AbstractRestApi api) {
        this.api = api;
    }

    public void setMethod(HttpMethod httpMethod) {
        // Stores the enum constant name, e.g. GET, which toDynamicObject later passes to
        // StringUtil.trim with limit 50.
        this.httpMethod = httpMethod.name();
    }

    public void setPathParams(Map<String, Object> pathParams) {
        this.requestPath = pathParams;
    }

    public void setRequestParam(String realPath, Map<String, Object> query, Object body, Map<String, Object> header) {
        this.url = realPath;
        this.requestQuery = query;
        this.requestBody = body;
        // Works on a copy, so masking never changes the caller's header map; header must be
        // non-null. The copy ignores case, as header names do, so "Cookie" is masked too.
        Map<String, Object> headers = new LinkedCaseInsensitiveMap<>();
        headers.putAll(header);
        //对特定敏感字段加密处理
        encryptMapValues(headers, Arrays.asList("access_token", "accesstoken", "cookie"));
        this.requestHeaders = headers;
    }

    public void setResponse(RestApiResponse<Object> response) {
        this.httpStatus = response.getStatus().getValue();
        // Any 2xx code counts as success: 200 and 204 give true, while 302 or 500 give false.
        this.status = this.httpStatus >= 200 && this.httpStatus < 300;
        this.response = response;
    }

    /**
     * 对Map中指定字段进行加密处理（替换为*****）
     *
     * @param map          要处理的Map对象
     * @param keysToEncrypt 要加密的键列表
     */
    public void encryptMapValues(Map<String, Object> map, List<String> keysToEncrypt) {
        // Lookup is by key, so only headers named access_token, accesstoken or cookie are
        // masked; an absent key or a null value leaves the map unchanged and adds no entry.
        for (String key : keysToEncrypt) {
            Object value = map.get(key);
            if (value != null) {
                // 用掩码替换原值
                map.put(key, "*****");
            }
        }
    }

    /**
     * 转为api日志表对象
     */
    public DynamicObject toDynamicObject() {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("open_rest_api_log_new");
        //成功
        obj.set("status", this.status);
        //请求url
        obj.set("url", this.url);
        // The API columns are filled only when an API was set; the id is read as a long from the
        // same cfg that supplies number and name.
        if (this.api != null) {
            //API编码
            obj.set("api_number", api.getCfg().get("number"));
            //API名称
            obj.set("api_name", api.getCfg().get("name"));
            obj.set("api_id", api.getCfg().getLong("id"));
        }
        //请求方法  GET  POST
        obj.set("http_method", StringUtil.trim(this.httpMethod, 50));
        //开始时间
        obj.set("start_time", this.startTime);
        //结束时间
        obj.set("end_time", this.endTime);
        //耗时（毫秒）
        obj.set("timecost", this.timeCost);
        //响应码
        obj.set("http_status", this.httpStatus);
        //登录IP
        obj.set("ip", StringUtil.trim(RequestContext.get().getLoginIP(), 50));
        //TraceId
        obj.set("traceid", StringUtil.trim(RequestContext.get().getTraceId(), 50));
        //线程上下文对象
        RequestContext context = RequestContext.get();
        //三方应用名称
        if (!StringUtil.isEmpty(context.getApi3rdAppId())) {
            obj.set("thirdappname", context.getApi3rdAppId());
        }
        //调用者用户姓名
        obj.set("username", StringUtil.trim(context.getUserName(), 50));
        //调用者用户ID
        obj.set("userid", StringUtil.trim(context.getCurrUserId(), 50));

        //请求参数和响应参数
        Map<String, Object> requestParams = new HashMap<>(4);
        // These four keys are what translateRequestDigest receives and what the request JSON is
        // built from.
        requestParams.put("$path_params", this.requestPath);
        requestParams.put("$query_params", this.requestQuery);
        // Desensitization runs on the body before it is added, so any change it makes to that
        // object shows in both the JSON column and the digest.
        updateRequestBodyWithDesensitization(this.requestBody);
        requestParams.put("$body_params", this.requestBody);
        requestParams.put("$header_params", this.requestHeaders);
        Object body = response.getBody();
        // Only "detail" (limit 2000) and "full" (limit 10000) store the serialized request and
        // response; they are written before the digests because both digest fallbacks read these
        // columns back.
        if ("detail".equals(logLevel) || "full" .equals(logLevel)) {
            int trimSize = "full".equals(logLevel) ? FULL_LOG_SIZE : DETAIL_LOG_SIZE;
            String requestJson = JacksonHelper.writeValueAsString(requestParams);
            String responseJson = JacksonHelper.writeValueAsString(body);
            obj.set("request_params_tag", StringUtil.trim(requestJson, trimSize));
            obj.set("response_body_tag", StringUtil.trim(responseJson, trimSize));
        }
        //对请求和响应参数的字符串进行处理
        String reqParamsDigest = formatRequestDigest(requestParams, obj);
        obj.set("request_params", reqParamsDigest);
        String respBodyDigest = formatResponseDigest(obj);
        obj.set("response_body", respBodyDigest);
        return obj;
    }


    /**
     * Only create, full-update and batch full-update APIs are desensitized by entity number, and
     * entry-create APIs also pass their entry key; other API types, and APIs with desensitization
     * off, leave the body as it is. The current language string is passed in both cases.
     */
    private void updateRequestBodyWithDesensitization(Object body) {
        if (this.api != null && this.api.isDesensitize()) {
            if (this.api instanceof CreateOpApi || this.api instanceof FullUpdateApi || this.api instanceof FullUpdateBatchApi) {
                PrivacyCenterUtil.updateValueWithDesensitization(body, this.api.getEntityNumber(), Lang.get().toString());
            }
            else if (this.api instanceof CreateEntryOpApi) {
                PrivacyCenterUtil.updateValueWithDesensitization(body, this.api.getEntityNumber(), Lang.get().toString(), this.api.getEntryKey());
            }
        }
    }

    /**
     * 获取响应摘要
     *
     * @param log 日志对象DB对象
     */
    private String formatResponseDigest(DynamicObject log) {
        Map<String, Object> responseCtx = new HashMap<>(1);
        responseCtx.put("$body_params", response.getBody());
        // The API's own response digest wins when it is non-empty; otherwise the response JSON
        // column stored earlier is used, and either one goes through StringUtil.trim with limit
        // 100.
        String digest = this.api == null ? null : this.api.translateResponseDigest(responseCtx);
        if (!StringUtil.isEmpty(digest)) {
            digest = StringUtil.trim(digest, DIGEST_MAX_SIZE);
        } else {
            digest = StringUtil.trim(log.getString("response_body_tag"), DIGEST_MAX_SIZE);
        }
        return digest;
    }

    /**
     * 获取API请求摘要
     *
     * @param requestParams 请求参数集合
     * @param log           日志对象DB对象
     */
    private String formatRequestDigest(Map<String, Object> requestParams, DynamicObject log) {
        // Same rule as the response digest: the API's translation of requestParams comes first,
        // else the stored request JSON, each with limit 100.
        String digest = this.api == null ? null : this.api.translateRequestDigest(requestParams);
        if (!StringUtil.isEmpty(digest)) {
            digest = StringUtil.trim(digest, DIGEST_MAX_SIZE);
        } else {
            digest = StringUtil.trim(log.getString("request_params_tag"), DIGEST_MAX_SIZE);
        }
        return digest;
    }
}
