/*
 * Gives every REST API handler a shared base built from one configuration record. The constructor
 * reads identity, app, business object, operation, method and path fields. It then builds the
 * Request model, the default responses, the two digest templates, the operation parameters and the
 * log level. handle is final: it checks the bill license, formats path, query, headers and body
 * through the Request, copies back a fixed list of feature headers, and passes the results to the
 * subclass's innerHandle.
 */
package kd.bos.open.v3.core.model.api;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.format.Format;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.engine.RestApiHandler;
import kd.bos.open.v3.core.model.api.op.Operation;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.open.v3.core.model.schema.expr.ExprUtil;
import kd.bos.open.v3.core.model.schema.expr.Expression;
import kd.bos.open.v3.core.util.HttpStatusUtil;
import kd.bos.openapi.common.util.StringUtil;

/**
 * 这个类的目的是提供一个通用的基类，用于描述 IAPI。
 * 它为所有 IAPI 实例所共享的核心属性提供了默认的实现。
 */
public abstract class AbstractRestApi implements RestApiHandler, RestApiCommonConst {

    /**
     * 唯一标识符，用于避免API命名冲突
     */
    protected String number;
    /**
     * RestApi 的显示名称，也作为返回名称
     */
    protected String name;
    /**
     * 对该接口功能的简要介绍，用于描述接口的作用
     */
    protected String desc;
    /**
     * 业务操作类型
     */
    protected OperationType operationType;
    /**
     * 业务对象的编码
     */
    protected String entityNumber;
    /**
     * 业务对象的名称
     */
    protected String entityName;
    /**
     * Rest Api 配置
     */
    protected DynamicObject cfg;
    /**
     * 分录标识
     */
    protected String entryKey;
    /**
     * 需要调用的操作名称。
     */
    protected Operation operation;
    /**
     * Rest Api 请求 Http 方法
     */
    protected HttpMethod httpMethod;
    /**
     * REST API相对的URL部分，也是接口的请求路径
     */
    protected String resourcePath;
    /**
     * Rest Api 所属的接口组
     */
    protected long group;
    /**
     * 应用代码
     */
    protected String appId;
    /**
     * 应用名称
     */
    protected String appName;
    /**
     * 应用主键
     */
    protected String appRealId;
    /**
     * 接口版本号
     */
    protected String version;
    /**
     * 按HTTP状态码区分的响应定义
     */
    protected Map<Integer, Response> responses = new LinkedHashMap<>();
    /**
     * 请求参数
     */
    private Request request;
    /**
     * Rest Api 请求参数摘要模板
     */
    private Format requestDigestTemplate;
    /**
     * Rest Api 返回参数摘要模板
     */
    private Format responseDigestTemplate;
    /**
     * 是否仅通过操作插件调用
     */
    private boolean only_use_operation_plugin;
    /**
     * Rest API请求数据是否需要脱敏
     */
    private boolean isDesensitize;
    /**
     * 接口调用参数
     */
    private Map<String, String> opParameters;
    /**
     * 内部处理时使用的日志级别
     */
    private String logLevel;
    /**
     * 请求中带有时需要原样传递给内部处理的请求头，如 X-BD-CTRL-ORGIDS
     */
    private static final List<String> FEATURE_HEADERS = Collections.singletonList("X-BD-CTRL-ORGIDS");

    /**
     * The order of steps matters. httpMethod must be set before the Request is built, because
     * Request takes it. opParameters must be built before only_use_operation_plugin is read,
     * because that flag comes from one of its entries.
     */
    protected AbstractRestApi(DynamicObject cfg) {
        this.cfg = cfg;
        this.number = cfg.getString("number");
        this.name = cfg.getString("name");
        this.desc = cfg.getString("description");
        this.group = cfg.getLong("group_id");
        this.appId = cfg.getString("app.number");
        this.appName = cfg.getString("app.name");
        this.appRealId = cfg.getString("app.id");
        this.operationType = OperationType.get(cfg.getString("type"));
        this.isDesensitize = D.x(cfg.getString("isdesensitize"));
        DynamicObject bizObj = cfg.getDynamicObject("bizobject");
        // Without a bizobject, entityNumber and entityName stay null.
        if (bizObj != null) {
            this.entityNumber = bizObj.getString("number");
            this.entityName = bizObj.getString("name");
        }
        this.entryKey = cfg.getString("entry_key");
        String opName = cfg.getString("operation_number");
        // operation stays null when operation_number is empty.
        if (StringUtil.isNotEmpty(opName)) {
            this.operation = Operation.getByName(opName);
        }
        this.httpMethod = HttpMethod.get(cfg.getString("method"));
        this.resourcePath = cfg.getString("resource_path");
        this.version = cfg.getString("version");

        this.request = new Request(httpMethod, cfg);

        initializeResponses(cfg);

        this.requestDigestTemplate = Format.parse(cfg.getString("req_digest"), new HashMap<>());
        this.responseDigestTemplate = Format.parse(cfg.getString("resp_digest"), new HashMap<>());

        this.opParameters = initOpParameters(cfg);
        // This flag comes from the op parameter named only_use_operation_plugin, not from a config
        // column. byWebApi returns its negation.
        this.only_use_operation_plugin = D.x(opParameters.get("only_use_operation_plugin"));

        setLogLevel();
    }

    private void initializeResponses(DynamicObject cfg) {
        // With the default implementations the success response goes in first, so responses
        // iterates in the order 200, 500, 400.
        addDefaultSuccessResponse(cfg);
        addDefaultErrorResponses(cfg);
    }

    protected void addDefaultErrorResponses(DynamicObject cfg) {
        //默认增加5xx的异常返回信息
        Response errorResponse = new Response(cfg, HttpStatusCode.INTERNAL_SERVER_ERROR, HttpStatusUtil.getTemplateJsonByCode("500"));
        // Responses are keyed by numeric status code, so a subclass that later puts a response
        // with the same code replaces this default.
        responses.put(errorResponse.getHttpStatusCode().getValue(), errorResponse);

        //默认增加4xx的异常返回信息
        Response badResponse = new Response(cfg, HttpStatusCode.BAD_REQUEST, HttpStatusUtil.getTemplateJsonByCode("400"));
        responses.put(badResponse.getHttpStatusCode().getValue(), badResponse);
    }

    protected void addDefaultSuccessResponse(DynamicObject cfg) {
        //默认增加成功的返回信息
        Response response = new Response(cfg);
        responses.put(response.getHttpStatusCode().getValue(), response);
    }

    private void setLogLevel() {
        String level = cfg.getString("loglevel");
        // A missing or empty loglevel is stored as "default".
        this.logLevel = StringUtil.isEmpty(level) ? "default" : level;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public Response getSuccessResponse() {
        // Looks up the entry keyed 200 and returns null if no response is registered under that
        // code.
        return responses.get(HttpStatusCode.OK.getValue());
    }

    public DynamicObject getCfg() {
        return cfg;
    }

    public String getNumber() {
        return number;
    }

    public boolean isDesensitize() {
        return isDesensitize;
    }

    public String getName() {
        return name;
    }

    public String getDesc() {
        return desc;
    }

    public OperationType getOperationType() {
        return operationType;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public String getEntityName() {
        return this.entityName;
    }

    public Operation getOperation() {
        return operation;
    }

    public HttpMethod getHttpMethod() {
        return this.httpMethod;
    }

    public long getGroup() {
        return group;
    }

    public String getGroupDesc() {
        //TODO 待添加
        return null;
    }

    public String getAppId() {
        return appId;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppRealId() {
        return appRealId;
    }

    public String getVersion() {
        return version;
    }


    public boolean byWebApi() {
        return !this.only_use_operation_plugin;
    }

    public String translateRequestDigest(Map<String, Object> ctx) {
        // Without a template the result is a single space, not an empty string. Any Throwable from
        // translation is caught and turned into a localized message that includes the error text,
        // so a broken template never propagates to the caller.
        if (this.requestDigestTemplate != null) {
            try {
                return requestDigestTemplate.translate(ctx);
            } catch (Throwable t) {
                return String.format(ResManager.loadKDString("请求参数摘要模板解析时发生异常，%s", "AbstractRestApi_0", "bos-open-v3-core"), kd.bos.isc.util.misc.StringUtil.toString(t));
            }
        }
        return " ";
    }

    public String translateResponseDigest(Map<String, Object> ctx) {
        if (this.responseDigestTemplate != null) {
            try {
                return responseDigestTemplate.translate(ctx);
            } catch (Throwable t) {
                // The same fallback is used as for the request digest, under its own resource key.
                return String.format(ResManager.loadKDString("响应参数摘要模板解析时发生异常，%s", "AbstractRestApi_1", "bos-open-v3-core"), kd.bos.isc.util.misc.StringUtil.toString(t));
            }
        }
        return " ";
    }

    public Format getRequestDigestTemplate() {
        return requestDigestTemplate;
    }

    public Format getResponseDigestTemplate() {
        return responseDigestTemplate;
    }


    public Request getRequest() {
        return request;
    }

    public Map<Integer, Response> getResponses() {
        // Returns a read-only view, not a copy, so later changes that subclasses make through the
        // protected field still show through it.
        return Collections.unmodifiableMap(responses);
    }


    @Override
    public final RestApiResponse<Object> handle(String relativePath,
                                                Map<String, Object> path,
                                                Map<String, Object> query,
                                                Object body,
                                                Map<String, Object> head) {
        // The license check runs first, so nothing is formatted unless it returns normally.
        checkBillLicense();
        Map<String, Object> formatPath = request.formatPath(path);
        Map<String, Object> formatQueryParam = request.formatQueryParam(query);
        Map<String, Object> formatHeaders = request.formatHeaders(head);
        // A feature header is copied from the raw headers only when formatting dropped it. If the
        // Request defines no X-BD-CTRL-ORGIDS header but the caller sent one, it is added back
        // unchanged. A formatted value, when present, wins.
        appendFeatureHeaders(formatHeaders, head);
        Object formatBody = request.formatBody(body);
        // innerHandle receives only the formatted values; the raw relativePath is not passed on.
        return innerHandle(formatPath, formatQueryParam, formatBody, formatHeaders);
    }

    private void appendFeatureHeaders(Map<String, Object> formatHeaders, Map<String, Object> head) {
        for (String key : FEATURE_HEADERS) {
            if (head.containsKey(key) && !formatHeaders.containsKey(key)) {
                formatHeaders.put(key, head.get(key));
            }
        }
    }

    protected abstract RestApiResponse<Object> innerHandle(Map<String, Object> path, Map<String, Object> query, Object body, Map<String, Object> head);

    @Override
    public long getResourcePk() {
        // The resource key is the config record's primary key, passed through D.l.
        return D.l(cfg.getPkValue());
    }

    private Map<String, String> initOpParameters(DynamicObject cfg) {
        DynamicObjectCollection entries = cfg.getDynamicObjectCollection("open_rest_op_parameters");
        // LinkedHashMap keeps the entry order. If op_param_name repeats, the last value wins.
        Map<String, String> map = new LinkedHashMap<>(entries.size());
        for (DynamicObject entry : entries) {
            map.put(entry.getString("op_param_name"), entry.getString("op_param_value"));
        }
        return map;
    }

    public String getRelativePath() {
        return RestApiUtil.getRelativePath(cfg);
    }

    /**
     * 获得已经渲染成实际值的operation参数，便于直接调用反向操作使用
     */
    public Map<String, String> getOpParameters() {
        // Every call builds a new map and evaluates each stored value as an expression with an
        // empty context. A null result is stored as the text "null" by String.valueOf.
        Map<String, String> map = new HashMap<>(opParameters.size());
        for (Map.Entry<String, String> entry : opParameters.entrySet()) {
            Expression expression = ExprUtil.getExpression(entry.getValue());
            Map<String, Object> ctx = new HashMap<>();
            Object evalValue = expression.eval(ctx);
            map.put(entry.getKey(), String.valueOf(evalValue));
        }
        return map;
    }
}
