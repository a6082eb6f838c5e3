/*
 * Assembles an OpenAPI 3 document through a fluent builder: a caller starts with build, chains
 * info, one servers variant, components and any of the path-adding methods, and then reads the
 * result through builder, toJson, toYaml or toMap. Paths come from two sources. v3 APIs are loaded
 * by id as AbstractRestApi models and turned into operations by getOperation. v2 APIs are loaded
 * as openapi_apilist records, and their header, body and response entry rows become parameters and
 * nested schemas. Every method changes the single OpenAPI instance the builder holds, so paths and
 * tags build up across calls. A failure for one id becomes an operation tagged _ERROR_ and does
 * not stop the rest of the document.
 */
package kd.bos.open.v3.core.swagger;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.core.util.Yaml;
import io.swagger.v3.oas.annotations.enums.ParameterIn;
import io.swagger.v3.oas.models.Components;
import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.info.Info;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.BooleanSchema;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.IntegerSchema;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.NumberSchema;
import io.swagger.v3.oas.models.media.ObjectSchema;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.media.StringSchema;
import io.swagger.v3.oas.models.parameters.CookieParameter;
import io.swagger.v3.oas.models.parameters.HeaderParameter;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.PathParameter;
import io.swagger.v3.oas.models.parameters.QueryParameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.Server;
import io.swagger.v3.oas.models.tags.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.model.api.Body;
import kd.bos.open.v3.core.model.api.Request;
import kd.bos.open.v3.core.model.api.Response;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.open.v3.core.model.schema.SchemaType;
import kd.bos.open.v3.core.swagger.util.PathItemUtil;
import kd.bos.open.v3.core.swagger.util.SchemaUtil;
import kd.bos.open.v3.core.util.CollectionUtils;
import kd.bos.open.v3.core.util.HttpStatusUtil;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.common.util.SysUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.Pair;

/**
 * Each chained call changes the same OpenAPI object and returns this, with no locking. One
 * instance therefore builds exactly one document. groupType only affects how v3 operations are
 * tagged.
 */
public class OpenAPIBuilder {
    private static final Log LOG = LogFactory.getLog(OpenAPIBuilder.class);
    private static final Map<Integer, Pair<HttpStatusCode, Map<String, Object>>> ERROR_CODE_MAP = new ConcurrentHashMap<>(4);
    /**
     * Name of the security scheme in components and of the global security requirement that points
     * to it. Both uses read this constant, so the requirement always resolves to the scheme
     * registered beside it.
     */
    private static final String ACCESS_TOKEN_SECURITY = "AccessTokenSecurity";

    /**
     * The document under construction. builder() hands out this same object, so calls made on the
     * builder afterwards still change what the caller holds.
     */
    private final OpenAPI openAPI;
    /**
     * Read only in getOperation. group tags each operation by entity number and bizcloud tags it
     * by app id. v2 operations are always tagged by app name and ignore this value.
     */
    private final GroupType groupType;

    public OpenAPIBuilder(OpenAPI openAPI, GroupType groupType) {
        this.openAPI = openAPI;
        this.groupType = groupType;
    }

    /**
     * Starts from an empty OpenAPI model. Servers, components, paths and tags exist only after the
     * matching chained calls.
     */
    public static OpenAPIBuilder build(GroupType groupType) {
        return new OpenAPIBuilder(new OpenAPI(), groupType);
    }

    public OpenAPIBuilder info(String title) {
        // The document version is always 1.0.0, whatever APIs are added later.
        openAPI.info(new Info().title(title).version("1.0.0"));
        return this;
    }

    /**
     * Each servers variant replaces the whole server list with one entry, so only the last call
     * counts. This base already ends in /kapi/v3, so it pairs with addPathItems, whose paths carry
     * no prefix.
     */
    public OpenAPIBuilder servers() {
        Server server = new Server().url(UrlService.getDomainContextUrl() + "/kapi/v3");
        openAPI.servers(Collections.singletonList(server));
        return this;
    }

    /**
     * Base ending in /kapi, meant for paths that start with /v3 (addV3PathItems). For example,
     * relative path /a/b is served at domain/kapi/v3/a/b.
     */
    public OpenAPIBuilder serversRoot() {
        Server server = new Server().url(UrlService.getDomainContextUrl() + "/kapi");
        openAPI.servers(Collections.singletonList(server));
        return this;
    }

    /**
     * Base is the bare domain context, so paths must carry /kapi themselves, as
     * addPathItemsWithKapi and addV2PathItemsWithKapi add.
     */
    public OpenAPIBuilder serversRootDomain() {
        Server server = new Server().url(UrlService.getDomainContextUrl());
        openAPI.servers(Collections.singletonList(server));
        return this;
    }

    /**
     * Replaces any earlier components object. Call it for the $ref responses written by
     * getOperation to resolve, because those references name the keys that createComponents
     * registers.
     */
    public OpenAPIBuilder components() {
        Components components = new Components();
        openAPI.components(components);
        // 初始化安全方案
        if (!SysUtil.isProdEnv()) {
            Map<String, SecurityScheme> securitySchemes = new HashMap<>();
            securitySchemes.put(ACCESS_TOKEN_SECURITY,
                    new SecurityScheme().type(SecurityScheme.Type.APIKEY)
                            .name("accessToken")
                            .in(SecurityScheme.In.HEADER)
                            .description(
                                    ResManager.loadKDString("OpenAPI > 安全策略 > 第三方应用 > 获取Token", "SwaggerServiceImpl_5", "bos-open-v3-core")
                            )
            );
            components.securitySchemes(securitySchemes);
            // 把所有接口都认证
            openAPI.addSecurityItem(new SecurityRequirement().addList(ACCESS_TOKEN_SECURITY));
        }
        createComponents(components);
        return this;
    }

    private void createComponents(Components components) {
        // Each template key becomes a reusable response under components/responses. The pair's
        // HttpStatusCode gives the description, and its map gives the fields of an example error
        // object.
        Map<String, Pair<HttpStatusCode, Map<String, Object>>> map = HttpStatusUtil.getTemplateJsonByCode();
        for (Map.Entry<String, Pair<HttpStatusCode, Map<String, Object>>> entry : map.entrySet()) {
            Schema<?> errorSchema = new ObjectSchema();
            for (Map.Entry<String, Object> codeEntry : entry.getValue().getValue().entrySet()) {
                Object value = codeEntry.getValue();
                Schema<?> valueSchema;
                // Only List values get an array schema. Every other value, including numbers and
                // nested maps, is typed as a string and shown with the raw value as its example.
                if (value instanceof List) {
                    List<?> listValue = (List<?>) value;
                    // 数组集合里的对象假定是同一种类型，所以只看第一个成员的类型
                    Object itemSchema;
                    // An empty list falls back to string items. For example, [1L, 2L] gives int64
                    // integer items, [3] gives plain integer items, [1.5] gives number items,
                    // [true] gives boolean items and ["x"] gives string items.
                    if (!listValue.isEmpty()) {
                        Object firstElement = listValue.get(0);
                        // Long and Integer are tested before the general Number case because both
                        // are Numbers. Reversing the order would type every integer list as a
                        // plain number.
                        if (firstElement instanceof Long) {
                            itemSchema = new IntegerSchema().format("int64");
                        } else if (firstElement instanceof Integer) {
                            itemSchema = new IntegerSchema();
                        } else if (firstElement instanceof Number) {
                            itemSchema = new NumberSchema();
                        } else if (firstElement instanceof Boolean) {
                            itemSchema = new BooleanSchema();
                        } else {
                            itemSchema = new StringSchema();
                        }
                    } else {
                        itemSchema = new StringSchema();
                    }
                    // The raw cast lets the Object-typed item schema be passed to items. The whole
                    // list, not only its first element, becomes the array's example.
                    valueSchema = new ArraySchema()
                            .items((Schema) itemSchema)
                            .example(value);
                } else {
                    valueSchema = new StringSchema().example(value);
                }
                errorSchema.addProperty(codeEntry.getKey(), valueSchema);
            }
            // The error object is offered only as application/json, because createContent gets no
            // extra media type names here.
            components.addResponses(entry.getKey(),
                    new ApiResponse()
                            .description(entry.getValue().getKey().getDescription())
                            .content(
                                    createContent(errorSchema)
                            )
            );
        }
    }

    /**
     * Adds v3 APIs with each API's relative path used unchanged as the path key.
     */
    public OpenAPIBuilder addPathItems(Long... ids) {
        return addPathItemsInternal("", ids);
    }

    private OpenAPIBuilder addPathItemsInternal(String prefix, Long... ids) {
        // With null or no ids the document is left untouched, and no Paths object is created.
        if (ids == null || ids.length == 0) {
            return this;
        }
        // Reusing the existing Paths lets calls to the different add methods merge into one map.
        Paths paths = openAPI.getPaths();
        if (paths == null) {
            paths = new Paths();
            openAPI.paths(paths);
        }
        // Each element is unboxed here, so a null id throws NullPointerException before either
        // per-id try block can catch it.
        for (long id : ids) {
            AbstractRestApi api;
            // A load failure has no real path to attach to. The placeholder is therefore keyed by
            // the bare id and exposed as an OPTIONS operation tagged _ERROR_, with the diagnostic
            // HTML from getMessage as its description.
            try {
                api = RestApiUtil.get(id);
            } catch (Throwable e) {
                LOG.error("RestApiUtil.get:" + id, e);
                paths.addPathItem(String.valueOf(id),
                        new PathItem().options(
                                new Operation().tags(Collections.singletonList("_ERROR_")).description(getMessage(e))
                        )
                );
                continue;
            }
            // Prefix plus relative path. For example, prefix /v3 and relative path /app/bill/save
            // give the key /v3/app/bill/save.
            String pathKey = prefix + api.getRelativePath();
            // The lookup happens before the try block so that the catch can still tell whether to
            // add an operation to an existing item or create a new one.
            PathItem pathItem = paths.get(pathKey);
            try {
                if (pathItem != null) {
                    // 如果已经存在同一个相对路径，假定一定是不同的请求类型
                    pathItem.operation(PathItem.HttpMethod.valueOf(api.getHttpMethod().name()), getOperation(api));
                } else {
                    // No item exists at this path yet, so PathItemUtil builds one holding only
                    // this API's method.
                    paths.addPathItem(pathKey, getPathItem(api));
                }
            } catch (Throwable e) {
                // A failure while building an operation still takes the API's real path and
                // method, so the error appears where the operation would have been.
                LOG.error("OpenAPIBuilder.addPathItems:" + pathKey, e);
                Operation operation = new Operation().tags(Collections.singletonList("_ERROR_")).description(getMessage(e));
                if (pathItem != null) {
                    // If this path already has an operation for the same method, the error
                    // operation replaces it.
                    pathItem.operation(PathItem.HttpMethod.valueOf(api.getHttpMethod().name()), operation);
                } else {
                    paths.addPathItem(pathKey, PathItemUtil.getPathItem(api.getHttpMethod(), operation));
                }
            }
        }
        return this;
    }

    /**
     * Adds v3 APIs with /kapi/v3 in front of each path. This matches serversRootDomain, whose base
     * has no /kapi part.
     */
    public OpenAPIBuilder addPathItemsWithKapi(Long... ids) {
        return addPathItemsInternal("/kapi/v3", ids);
    }

    /**
     * Adds v3 APIs with /v3 in front of each path, matching the /kapi base set by serversRoot.
     */
    public OpenAPIBuilder addV3PathItems(Long... ids) {
        return addPathItemsInternal("/v3", ids);
    }

    /**
     * Adds v2 APIs with /kapi in front of each urlformat, matching the bare domain base of
     * serversRootDomain.
     */
    public OpenAPIBuilder addV2PathItemsWithKapi(Long... ids) {
        return addV2PathItemsInternal("/kapi", ids);
    }

    /**
     * Adds v2 APIs with the raw urlformat values as path keys and no prefix.
     */
    public OpenAPIBuilder addV2PathItems(Long... ids) {
        return addV2PathItemsInternal("", ids);
    }

    /**
     * Same merging rules as addPathItemsInternal, but each operation is built from an
     * openapi_apilist record by buildV2Operation instead of a cached API model.
     */
    private OpenAPIBuilder addV2PathItemsInternal(String prefix, Long... ids) {
        if (ids == null || ids.length == 0) {
            return this;
        }
        Paths paths = openAPI.getPaths();
        if (paths == null) {
            paths = new Paths();
            openAPI.paths(paths);
        }
        for (long id : ids) {
            try {
                // A missing record is only logged and skipped, with no placeholder. Any exception,
                // including one thrown while building the operation, becomes an _ERROR_ OPTIONS
                // entry keyed by the id.
                DynamicObject api = BusinessDataServiceHelper.loadSingle(id, "openapi_apilist");
                if (api == null) {
                    LOG.warn("OpenAPIBuilder.addV2PathItems: api not found, id=" + id);
                    continue;
                }
                String pathKey = prefix + api.getString("urlformat");
                Operation operation = buildV2Operation(api);
                // httpmethod 0 is treated as GET and every other value as POST, so v2 APIs only
                // ever produce these two methods.
                boolean isGet = api.getInt("httpmethod") == 0;
                PathItem.HttpMethod httpMethod = isGet ? PathItem.HttpMethod.GET : PathItem.HttpMethod.POST;
                PathItem pathItem = paths.get(pathKey);
                // A second record with the same urlformat and method replaces the earlier
                // operation at that path. Different methods share the item.
                if (pathItem != null) {
                    pathItem.operation(httpMethod, operation);
                } else {
                    PathItem newPathItem = new PathItem();
                    newPathItem.operation(httpMethod, operation);
                    paths.addPathItem(pathKey, newPathItem);
                }
            } catch (Throwable e) {
                LOG.error("OpenAPIBuilder.addV2PathItems:" + id, e);
                paths.addPathItem(String.valueOf(id),
                        new PathItem().options(
                                new Operation().tags(Collections.singletonList("_ERROR_")).description(getMessage(e))
                        )
                );
            }
        }
        return this;
    }

    /**
     * Turns one record into an Operation. Header rows become header parameters. Body rows become
     * query parameters for GET or a JSON request body for POST. Response rows become a single 200
     * schema shaped by the service type and operation.
     */
    private Operation buildV2Operation(DynamicObject api) {
        String name = api.getString("name");
        String desc = api.getString("discription");
        String appName = api.getString("appid.name");
        String urlformat = api.getString("urlformat");
        boolean isGet = api.getInt("httpmethod") == 0;
        int apiServiceType = api.getInt("apiservicetype");
        String operation = api.getString("operation");

        // The operationId is derived from the method and urlformat. For example, POST with
        // /app/{id}/save gives post/app/{id}/save, which lowercases and has '/', '{' and '}'
        // replaced to become post_app__id__save.
        Operation op = new Operation()
                .summary(name)
                .description(desc)
                .operationId(
                        ((isGet ? "get" : "post") + urlformat).toLowerCase()
                                .replace('/', '_').replace('{', '_').replace('}', '_')
                );
        // An empty app name leaves the operation untagged. Otherwise the tag is added to the
        // document only once, checked through notExistTag.
        if (StringUtil.isNotEmpty(appName)) {
            op.tags(Collections.singletonList(appName));
            if (notExistTag(appName)) {
                openAPI.addTagsItem(new Tag().name(appName));
            }
        }

        // 请求头
        DynamicObjectCollection headers = api.getDynamicObjectCollection("headerentryentity");
        // Every header row is an optional string parameter, with the configured header value shown
        // as its example.
        List<Parameter> parameters = new ArrayList<>();
        if (headers != null) {
            for (DynamicObject h : headers) {
                parameters.add(new HeaderParameter()
                        .name(h.getString("headername"))
                        .description(h.getString("headerdes"))
                        .required(false)
                        .example(h.getString("headervalue"))
                        .schema(new Schema().type("string")));
            }
        }
        // Parameters stay null when there are no header rows. This is why the GET branch copies
        // op.getParameters only when it is present.
        if (!parameters.isEmpty()) {
            op.parameters(parameters);
        }

        // 请求体或查询参数
        DynamicObjectCollection bodyEntries = api.getDynamicObjectCollection("bodyentryentity");
        DynamicObjectCollection respEntries = api.getDynamicObjectCollection("respentryentity");
        boolean isOperationService = ApiServiceType.OPERATION.ordinal() == apiServiceType;
        // equalsIgnoreCase returns false for a null operation, so a record without an operation is
        // never treated as a query.
        boolean isQuery = ApiOperationType.QUERY.getOp().equalsIgnoreCase(operation);
        // For GET, every body row becomes its own query parameter whatever its pid. Nesting is not
        // followed here, unlike the POST body built by buildV2SchemaProperties.
        if (isGet) {
            List<Parameter> queryParams = new ArrayList<>();
            if (bodyEntries != null) {
                for (DynamicObject b : bodyEntries) {
                    String ptype = b.getString("paramtype");
                    String paramName = b.getString("paramname");
                    // 自定义函数：$key$/$value$ 为保留字段，从文档剔除
                    if (ApiServiceType.CUSTOM.ordinal() == apiServiceType
                            && ("$key$".equals(paramName) || "$value$".equals(paramName))) {
                        continue;
                    }
                    // 非 Operation 服务由 is_req_mul_value 控制是否为多值（数组）
                    boolean isMul = !isOperationService && b.getBoolean("is_req_mul_value");
                    String paramDesc = b.getString("bodyparamdes");
                    boolean paramRequired = b.getBoolean("must");
                    // JSON example text becomes a List, Map or scalar, and anything else stays as
                    // the raw string. See parseExampleValue.
                    Object paramExample = parseExampleValue(b.getString("example"));
                    // For a multi-valued row the schema is an array whose items come from ptype
                    // when it maps. For example, ptype integer with is_req_mul_value set gives an
                    // array of the integer schema.
                    Schema<?> paramSchema = createLeafSchema(
                            isMul ? "array" : v2ParamTypeToSwagger(ptype, apiServiceType), ptype, isOperationService);
                    paramSchema.description(paramDesc);
                    // The parameter's required flag takes must directly, while the schema records
                    // the opposite as nullable. must true therefore gives required true and
                    // nullable false.
                    paramSchema.nullable(!paramRequired);
                    paramSchema.example(paramExample);
                    queryParams.add(new QueryParameter()
                            .name(paramName)
                            .description(paramDesc)
                            .required(paramRequired)
                            .schema(paramSchema));
                }
            }
            // Operation 查询参数：追加 pageSize(必填)、pageNo(可选)
            if (isOperationService && isQuery) {
                queryParams.add(new QueryParameter()
                        .name("pageSize")
                        .required(true)
                        .description(ResManager.loadKDString("每页条数", "OpenAPIBuilder_0", "bos-open-v3-core"))
                        .schema(new IntegerSchema().description(ResManager.loadKDString("每页条数", "OpenAPIBuilder_0", "bos-open-v3-core")).nullable(false))
                        .example("10"));
                queryParams.add(new QueryParameter()
                        .name("pageNo")
                        .required(false)
                        .description(ResManager.loadKDString("页码", "OpenAPIBuilder_1", "bos-open-v3-core"))
                        .schema(new IntegerSchema().description(ResManager.loadKDString("页码", "OpenAPIBuilder_1", "bos-open-v3-core")).nullable(true))
                        .example("1"));
            }
            // Header parameters built earlier stay first, and query parameters are appended after
            // them in row order.
            if (!queryParams.isEmpty()) {
                List<Parameter> allParams = op.getParameters() == null
                        ? new ArrayList<>()
                        : new ArrayList<>(op.getParameters());
                allParams.addAll(queryParams);
                op.parameters(allParams);
            }
        } else {
            // body
            Schema<?> reqSchema = buildV2BodySchema(bodyEntries, apiServiceType, operation);
            op.requestBody(new RequestBody()
                    .required(true)
                    .content(new Content().addMediaType("application/json",
                            new MediaType().schema(reqSchema))));
        }

        // 响应
        boolean isOutParaWithoutStatus = api.getBoolean("isoutparawithoutstatus");
        Schema<?> respSchema = buildV2RespSchema(respEntries, apiServiceType, operation, isGet, isOutParaWithoutStatus);
        // Only a 200 response is documented for v2 APIs. The error templates registered in
        // components are not referenced.
        op.responses(new ApiResponses()
                .addApiResponse("200", new ApiResponse()
                        .description("success")
                        .content(new Content().addMediaType("application/json",
                                new MediaType().schema(respSchema)))));

        return op;
    }

    /**
     * 构建 v2 请求体 Schema（Operation 服务含 data 包装）。
     *
     * @param entries        请求参数实体集合
     * @param apiServiceType 接口服务类型
     * @param operation      Operation 服务的操作类型（save/query/其他）
     */
    private Schema<?> buildV2BodySchema(DynamicObjectCollection entries, int apiServiceType, String operation) {
        // Top-level body rows are those with pid "0". Their children are gathered recursively. The
        // returned map may be the immutable empty map, which is why it is only set here and never
        // added to.
        Map<String, Schema> props = buildV2SchemaProperties(entries, "bodyentryentity", "0", apiServiceType);
        boolean isOperationService = ApiServiceType.OPERATION.ordinal() == apiServiceType;
        boolean isQuery = ApiOperationType.QUERY.getOp().equalsIgnoreCase(operation);
        boolean isSave = ApiOperationType.SAVE.getOp().equalsIgnoreCase(operation);
        // 非 Operation 服务：请求参数直接作为请求体，不包装 data
        ObjectSchema wrapper = new ObjectSchema();
        // save：data 为对象数组，元素的 required 由参数的 nullable 派生；data 自身 nullable(false)
        if (isOperationService && isSave) {
            ObjectSchema item = new ObjectSchema();
            item.setProperties(props);
            setRequiredFromNullable(item);
            ArraySchema arr = new ArraySchema().items(item);
            // data is marked nullable false, so the final setRequiredFromNullable call lists it.
            // For save the wrapper gets required [data], and each array item gets required entries
            // from its own must rows.
            wrapper.addProperty("data", arr.nullable(false));
        } else if (isOperationService && isQuery) {
            // Operation 查询：data、pageSize 为必填，pageNo 可选
            ObjectSchema dataSchema = new ObjectSchema();
            dataSchema.setProperties(props);
            setRequiredFromNullable(dataSchema);
            wrapper.addProperty("data", dataSchema.nullable(false));
            wrapper.addProperty("pageSize", new IntegerSchema().description(ResManager.loadKDString("每页条数", "OpenAPIBuilder_0", "bos-open-v3-core")).example(10).nullable(false));
            // pageNo has no nullable flag, so with data and pageSize set to false the wrapper's
            // required list becomes [data, pageSize].
            wrapper.addProperty("pageNo", new IntegerSchema().description(ResManager.loadKDString("页码", "OpenAPIBuilder_1", "bos-open-v3-core")).example(1));
        } else if (isOperationService) {
            // Operation 其他操作：data 实体 nullable(false)
            ObjectSchema dataSchema = new ObjectSchema();
            dataSchema.setProperties(props);
            setRequiredFromNullable(dataSchema);
            wrapper.addProperty("data", dataSchema.nullable(false));
        } else {
            // For other service types the parameters are the body itself, so the wrapper's
            // required list comes directly from the must flags of the top-level rows.
            wrapper.setProperties(props);
        }
        // 回填根对象的 required 列表
        setRequiredFromNullable(wrapper);
        return wrapper;
    }

    /**
     * 构建 v2 响应 Schema。
     *
     * <p>标准响应结构：status/errorCode/message + data</p>
     * <ul>
     *   <li>Operation 服务 + POST + save：data = ObjectSchema[failCount, result, successCount]</li>
     *   <li>Operation 服务 + POST + 其他非查询操作：data = ObjectSchema[failCount, filter, result, successCount, totalCount]</li>
     *   <li>query：data = ObjectSchema[filter, lastPage, pageNo, pageSize, rows, totalCount]</li>
     *   <li>自定义函数：直接使用返回参数结构，不加标准字段</li>
     *   <li>其他：data = ObjectSchema[返回参数]</li>
     * </ul>
     *
     * @param entries                返回参数实体集合（respentryentity）
     * @param apiServiceType         接口类型
     * @param operation              Operation 服务操作类型
     * @param isGet                  请求方式：true=GET；false=POST
     * @param isOutParaWithoutStatus true 时不加 status/errorCode/message 与 data 层，直接返回 data 结构
     */
    private Schema<?> buildV2RespSchema(DynamicObjectCollection entries, int apiServiceType,
                                        String operation, boolean isGet, boolean isOutParaWithoutStatus) {
        // Response rows are never required (buildV2SchemaProperties only honours must for body
        // rows), and the fixed fields set no nullable flag. The required lists built for responses
        // therefore stay unset.
        Map<String, Schema> props = buildV2SchemaProperties(entries, "respentryentity", "0", apiServiceType);
        boolean isOperationService = ApiServiceType.OPERATION.ordinal() == apiServiceType;
        boolean isQuery = ApiOperationType.QUERY.getOp().equalsIgnoreCase(operation);
        // A GET to an Operation service that is not a query skips this branch and the query
        // branch, and lands in the generic data wrapper at the end.
        boolean isNonQueryPost = !isGet && isOperationService && !isQuery;  // POST + 非查询操作
        ObjectSchema schema = new ObjectSchema();
        // For non-query POST the configured response rows are ignored. A fixed data layout is used
        // instead, chosen by whether the operation is save.
        if (isNonQueryPost) {
            ObjectSchema dataSchema = ApiOperationType.SAVE.getOp().equalsIgnoreCase(operation)
                    ? buildSaveDataSchema() : buildOtherOpDataSchema();
            if (isOutParaWithoutStatus) {
                return dataSchema;
            }
            addCommonRespFields(schema);
            schema.addProperty("data", dataSchema);
        } else if (isQuery) {
            ObjectSchema dataSchema = buildQueryDataSchema(props);
            if (isOutParaWithoutStatus) {
                return dataSchema;
            }
            addCommonRespFields(schema);
            schema.addProperty("data", dataSchema);
        } else if (ApiServiceType.CUSTOM.ordinal() == apiServiceType) {
            // 自定义函数：不加标准字段；不输出状态时若有 data 属性则直接返回它
            if (isOutParaWithoutStatus) {
                // With isOutParaWithoutStatus, a top-level response row named data is returned on
                // its own. If there is none, the full set of rows is used as in the normal case.
                Schema<?> dataSchema = props.get("data");
                if (dataSchema != null) {
                    return dataSchema;
                }
            }
            // Custom functions get no status/errorCode/message envelope. The response rows form
            // the root object directly.
            schema.setProperties(props);
        } else {
            // 其他：返回参数包装为 data
            ObjectSchema dataSchema = new ObjectSchema();
            dataSchema.setProperties(props);
            setRequiredFromNullable(dataSchema);
            if (isOutParaWithoutStatus) {
                return dataSchema;
            }
            addCommonRespFields(schema);
            schema.addProperty("data", dataSchema);
        }
        // 回填根对象的 required 列表
        setRequiredFromNullable(schema);
        return schema;
    }

    /**
     * 添加标准响应公共字段：status/errorCode/message。
     */
    private void addCommonRespFields(ObjectSchema schema) {
        // The three envelope fields carry no nullable flag, so setRequiredFromNullable never lists
        // them as required.
        schema.addProperty("status", new BooleanSchema().description(ResManager.loadKDString("接口访问是否成功", "OpenAPIBuilder_2", "bos-open-v3-core")));
        schema.addProperty("errorCode", new StringSchema().description(ResManager.loadKDString("错误码", "OpenAPIBuilder_3", "bos-open-v3-core")));
        schema.addProperty("message", new StringSchema().description(ResManager.loadKDString("接口调用错误信息", "OpenAPIBuilder_4", "bos-open-v3-core")));
    }

    /**
     * 构建 Operation 服务 POST（save 方式）的 data 展开 Schema。
     * <p>结构：ObjectSchema（失败记录数, 返回结果详情, 成功记录数）</p>
     * <ul>
     *   <li>失败记录数（failCount）、成功记录数（successCount）— StringType</li>
     *   <li>返回结果详情（result）— ArrayType，元素类型 Object</li>
     *   <li>result 元素字段：billIndex、billStatus、entryIds、errors、id、keys、number、type</li>
     * </ul>
     */
    private ObjectSchema buildSaveDataSchema() {
        // result 元素结构：单据级返回字段
        ObjectSchema resultItemSchema = new ObjectSchema();
        // billIndex is the index of the bill within the submitted data array and is documented as
        // an integer.
        resultItemSchema.addProperty("billIndex", new IntegerSchema().description(ResManager.loadKDString("单据在请求列表中的序号（从0开始）", "OpenAPIBuilder_5", "bos-open-v3-core")));
        resultItemSchema.addProperty("billStatus", new BooleanSchema().description(ResManager.loadKDString("单据保存是否成功", "OpenAPIBuilder_6", "bos-open-v3-core")));
        resultItemSchema.addProperty("entryIds", new ObjectSchema().description(ResManager.loadKDString("分录行ID映射（key：分录标识，value：ID列表）", "OpenAPIBuilder_7", "bos-open-v3-core")));
        resultItemSchema.addProperty("errors", new ArraySchema().items(new ObjectSchema()).description(ResManager.loadKDString("错误信息列表", "OpenAPIBuilder_8", "bos-open-v3-core")));
        // id is documented as an int64-formatted string rather than an integer, the same form
        // createLeafSchema uses for long values of Operation services.
        resultItemSchema.addProperty("id", new StringSchema().format("int64").description(ResManager.loadKDString("保存后的单据ID", "OpenAPIBuilder_9", "bos-open-v3-core")));
        resultItemSchema.addProperty("keys", new ObjectSchema().description(ResManager.loadKDString("单据主键信息", "OpenAPIBuilder_11", "bos-open-v3-core")));
        resultItemSchema.addProperty("number", new StringSchema().description(ResManager.loadKDString("单据编号", "OpenAPIBuilder_12", "bos-open-v3-core")));
        resultItemSchema.addProperty("type", new StringSchema().description(ResManager.loadKDString("操作类型（Create/Update）", "OpenAPIBuilder_13", "bos-open-v3-core")));

        // data 顶层结构
        ObjectSchema dataSchema = new ObjectSchema();
        // data 为文档展示的包装层，不设置 required
        // failCount/successCount 为字符串类型，带 example
        dataSchema.addProperty("failCount", new StringSchema().description(ResManager.loadKDString("操作失败数量", "OpenAPIBuilder_27", "bos-open-v3-core")).example("0"));
        // result is an array of the per-bill objects built above. failCount and successCount
        // around it are strings with examples 0 and 1.
        dataSchema.addProperty("result", new ArraySchema().items(resultItemSchema).description(ResManager.loadKDString("返回结果详细信息", "OpenAPIBuilder_30", "bos-open-v3-core")));
        dataSchema.addProperty("successCount", new StringSchema().description(ResManager.loadKDString("操作成功数量", "OpenAPIBuilder_28", "bos-open-v3-core")).example("1"));
        return dataSchema;
    }

    /**
     * 构建 Operation 服务 POST（save 以外的非查询操作）的 data 展开 Schema。
     * <p>含 failCount/filter/result/successCount/totalCount，不含 pageNo/pageSize</p>
     */
    private ObjectSchema buildOtherOpDataSchema() {
        // result 元素结构：单据级返回字段
        ObjectSchema resultItemSchema = new ObjectSchema();
        resultItemSchema.addProperty("billStatus", new BooleanSchema().description(ResManager.loadKDString("操作是否成功", "OpenAPIBuilder_17", "bos-open-v3-core")));
        // Here errors holds plain strings, whereas the save layout documents them as objects.
        resultItemSchema.addProperty("errors", new ArraySchema().items(new StringSchema()).description(ResManager.loadKDString("错误信息列表", "OpenAPIBuilder_8", "bos-open-v3-core")));
        // As in the save layout, the bill id is an int64-formatted string.
        resultItemSchema.addProperty("id", new StringSchema().format("int64").description(ResManager.loadKDString("单据ID", "OpenAPIBuilder_18", "bos-open-v3-core")));
        resultItemSchema.addProperty("number", new StringSchema().description(ResManager.loadKDString("单据编号", "OpenAPIBuilder_12", "bos-open-v3-core")));

        // data 顶层结构（无 pageNo/pageSize）
        ObjectSchema dataSchema = new ObjectSchema();
        // data 为文档展示的包装层，不设置 required
        // failCount/successCount/totalCount 为字符串类型，带 example
        dataSchema.addProperty("failCount", new StringSchema().description(ResManager.loadKDString("操作失败数量", "OpenAPIBuilder_27", "bos-open-v3-core")).example("0"));
        dataSchema.addProperty("filter", new StringSchema().description(ResManager.loadKDString("过滤条件", "OpenAPIBuilder_29", "bos-open-v3-core")));
        dataSchema.addProperty("result", new ArraySchema().items(resultItemSchema).description(ResManager.loadKDString("返回结果详细信息", "OpenAPIBuilder_30", "bos-open-v3-core")));
        dataSchema.addProperty("successCount", new StringSchema().description(ResManager.loadKDString("操作成功数量", "OpenAPIBuilder_28", "bos-open-v3-core")).example("1"));
        dataSchema.addProperty("totalCount", new StringSchema().description(ResManager.loadKDString("总数", "OpenAPIBuilder_31", "bos-open-v3-core")).example("1"));
        return dataSchema;
    }

    /**
     * 构建查询模式的 data 展开 Schema。
     * <p>结构：ObjectSchema(过滤条件表达式, 是否最后一页, 当前页码, 每页条数, 数据列表, 总记录数)</p>
     * <ul>
     *   <li>过滤条件表达式（filter）— StringType</li>
     *   <li>是否最后一页（lastPage）— BooleanType</li>
     *   <li>当前页码（pageNo）— IntegerType，示例 1</li>
     *   <li>每页条数（pageSize）— IntegerType，示例 10</li>
     *   <li>数据列表（rows）— ArrayType，元素为 ObjectType</li>
     *   <li>总记录数（totalCount）— IntegerType</li>
     * </ul>
     *
     * @param rowProps row 元素的属性集合（来自 respentryentity 的返回参数行）
     */
    private ObjectSchema buildQueryDataSchema(Map<String, Schema> rowProps) {
        // row 元素：属性来自返回参数行
        ObjectSchema rowItemSchema = new ObjectSchema();
        // Row items reuse the configured response rows. Those rows are all nullable, so
        // rowItemSchema normally gets no required list.
        rowItemSchema.setProperties(rowProps);
        setRequiredFromNullable(rowItemSchema);

        // data 顶层结构
        ObjectSchema dataSchema = new ObjectSchema();
        dataSchema.addProperty("filter", new StringSchema().description(ResManager.loadKDString("过滤条件表达式", "OpenAPIBuilder_19", "bos-open-v3-core")));
        dataSchema.addProperty("lastPage", new BooleanSchema().description(ResManager.loadKDString("是否最后一页", "OpenAPIBuilder_22", "bos-open-v3-core")));
        dataSchema.addProperty("pageNo", new IntegerSchema().description(ResManager.loadKDString("当前页码", "OpenAPIBuilder_23", "bos-open-v3-core")).example(1));
        dataSchema.addProperty("pageSize", new IntegerSchema().description(ResManager.loadKDString("每页条数", "OpenAPIBuilder_0", "bos-open-v3-core")).example(10));
        // rows is the only field here that depends on the API's configuration. All the other
        // paging fields are fixed.
        dataSchema.addProperty("rows", new ArraySchema().items(rowItemSchema).description(ResManager.loadKDString("数据列表", "OpenAPIBuilder_25", "bos-open-v3-core")));
        dataSchema.addProperty("totalCount", new IntegerSchema().description(ResManager.loadKDString("总记录数", "OpenAPIBuilder_26", "bos-open-v3-core")).example(1));
        // 以上字段均未设置 nullable，data 层不会产生 required 列表
        setRequiredFromNullable(dataSchema);
        return dataSchema;
    }

    /**
     * 构建 v2 Schema 属性集合（递归处理分录嵌套）。
     * 必填的请求参数 nullable 为 false；
     * 父节点展开为对象，多值时为对象数组；
     * 非 Operation 服务通过 is_req_mul_value / is_resp_mul_value 控制是否为多值（数组）。
     */
    private Map<String, Schema> buildV2SchemaProperties(
            DynamicObjectCollection entries, String entryType, String pid, int apiServiceType) {
        // Collections.emptyMap cannot be modified. Any caller that calls addProperty after
        // setProperties with this result would get UnsupportedOperationException, so callers here
        // only read it.
        if (CollectionUtil.isEmpty(entries)) {
            return Collections.emptyMap();
        }
        boolean isBody = "bodyentryentity".equals(entryType);
        boolean isOperation = ApiServiceType.OPERATION.ordinal() == apiServiceType;
        boolean isCustom = ApiServiceType.CUSTOM.ordinal() == apiServiceType;

        // 预判哪些 entry 是父节点（有子 entry pid=self）
        Set<String> parentIds = new HashSet<>();
        for (DynamicObject e : entries) {
            parentIds.add(e.getString("pid"));
        }

        Map<String, Schema> result = new LinkedHashMap<>();
        for (DynamicObject entry : entries) {
            // Only rows whose pid equals the current parent are output at this level. Each
            // recursive call scans the whole collection again.
            if (!pid.equals(entry.getString("pid"))) {
                continue;
            }
            String name = isBody ?
                    entry.getString("paramname") : entry.getString("respparamname");

            // 自定义函数：$key$/$value$ 为保留字段，从文档剔除
            if (isCustom && ("$key$".equals(name) || "$value$".equals(name))) {
                continue;
            }

            String ptype = isBody ?
                    entry.getString("paramtype") : entry.getString("respparamtype");
            String mustField = isBody ? "must" : "respparammust";
            // 只有请求参数标记必填；必填时 nullable=false
            boolean required = isBody && ("1".equals(entry.getString(mustField)) || entry.getBoolean(mustField));
            boolean nullable = !required;
            // 非 Operation 服务由 is_req_mul_value / is_resp_mul_value 控制是否为多值（数组）
            boolean isMul = !isOperation && entry.getBoolean(
                    isBody ? "is_req_mul_value" : "is_resp_mul_value");
            String swaggerType = isMul ?
                    "array" : v2ParamTypeToSwagger(ptype, apiServiceType);
            String desc = isBody ?
                    entry.getString("bodyparamdes") : entry.getString("respdes");
            String example = isBody ?
                    entry.getString("example") : entry.getString("respexample");

            String entryId = entry.getString("id");
            // Parent rows become an object, or an array of objects when swaggerType is array. For
            // example, an Operation body row of ptype entries with two child rows gives an array
            // whose items hold those two properties. A parent's example is not used.
            if (parentIds.contains(entryId)) {
                // 父节点：递归处理子参数
                Map<String, Schema> childProps = buildV2SchemaProperties(
                        entries, entryType, entryId, apiServiceType);
                Schema<?> childSchema;
                if ("array".equals(swaggerType)) {
                    ObjectSchema itemSchema = new ObjectSchema();
                    itemSchema.setProperties(childProps);
                    setRequiredFromNullable(itemSchema);
                    childSchema = new ArraySchema().items(itemSchema);
                } else {
                    ObjectSchema objSchema = new ObjectSchema();
                    objSchema.setProperties(childProps);
                    setRequiredFromNullable(objSchema);
                    childSchema = objSchema;
                }
                if (StringUtil.isNotEmpty(desc)) {
                    childSchema.description(desc);
                }
                // nullable is set on the outer schema, so for an array parent the required flag
                // belongs to the array, not to its items.
                childSchema.nullable(nullable);
                result.put(name, childSchema);
            } else {
                // 叶子节点：根据 ptype 优先确定 SchemaType，再按 swaggerType 决定是否数组包装。
                Schema<?> leafSchema = createLeafSchema(swaggerType, ptype, isOperation);
                if (StringUtil.isNotEmpty(desc)) {
                    leafSchema.description(desc);
                }
                leafSchema.nullable(nullable);
                // 脚本/自定义 Servlet 服务的数组：description/nullable/example 挂在 items 元素上；
                // 其他情况 example 挂在 schema 本身。
                boolean isScriptOrServlet = ApiServiceType.SCRIPT.ordinal() == apiServiceType
                        || ApiServiceType.CUSTSERVLET.ordinal() == apiServiceType;
                // Script and custom servlet arrays get the description, nullable flag and example
                // copied onto their items. For example, with example [1,2] each item shows the
                // parsed list.
                if (leafSchema instanceof ArraySchema && isScriptOrServlet) {
                    ArraySchema arr = (ArraySchema) leafSchema;
                    Schema<?> items = arr.getItems();
                    // items is null when createLeafSchema returned a bare ArraySchema for an
                    // element type it could not map. Nothing is copied then.
                    if (items != null) {
                        if (StringUtil.isNotEmpty(desc)) {
                            items.description(desc);
                        }
                        items.nullable(nullable);
                        if (StringUtil.isNotEmpty(example)) {
                            items.example(parseExampleValue(example));
                        }
                    }
                } else if (StringUtil.isNotEmpty(example)) {
                    // For all other services the parsed example goes on the schema itself. For
                    // example, [1,2] on a multi-valued row becomes the whole array's example.
                    leafSchema.example(parseExampleValue(example));
                }
                result.put(name, leafSchema);
            }
        }
        return result;
    }

    /**
     * 将数据实体类型标识转换为内部 SchemaType。
     *
     * @param ptype 参数数据实体类型标识（string/integer/long/decimal/date/datetime/boolean 等）
     * @return 对应的 SchemaType；无法识别时返回 null
     */
    private static SchemaType ptypeToSchemaType(String ptype) {
        if (ptype == null) {
            return null;
        }
        // Matching ignores case, so Long and LONG both map to LONG. Collection spellings such as
        // list<long> return null and are handled by extractArrayItemSchemaType.
        switch (ptype.toLowerCase()) {
            case "string":
                return SchemaType.STRING;
            case "date":
                return SchemaType.DATE_ONLY;
            case "datetime":
                return SchemaType.DATETIME;
            case "long":
                return SchemaType.LONG;
            case "int":
            case "integer":
            case "short":
            case "byte":
                return SchemaType.INTEGER;
            case "float":
            case "double":
            case "decimal":
            case "bigdecimal":
            case "number":
                return SchemaType.DECIMAL;
            case "boolean":
                return SchemaType.BOOLEAN;
            default:
                return null;
        }
    }

    /**
     * 推断集合类型（xxx&lt;T&gt; / T[]）的元素类型。
     * <p>取尖括号内层文本（或方括号前的文本）作为元素 ptype，交给 ptypeToSchemaType 解析。</p>
     *
     * @param ptype 原始参数类型
     * @return 元素对应的 SchemaType，无法推断时返回 null
     */
    private static SchemaType extractArrayItemSchemaType(String ptype) {
        if (ptype == null) {
            return null;
        }
        String lower = ptype.toLowerCase();
        String inner = null;
        // Examples: List<Long> gives Long and then LONG, and long[] gives LONG. Map<String,Long>
        // contains a comma and gives null. List<List<Long>> gives List<Long>, which
        // ptypeToSchemaType cannot map, so the result is null.
        if (lower.endsWith(">") && lower.contains("<")) {
            int ltIndex = ptype.indexOf('<');
            // Text between the first '<' and the last character, so only the outermost type
            // argument is taken.
            String candidate = ptype.substring(ltIndex + 1, ptype.length() - 1).trim();
            // 多个类型参数（如 map<K,V>）不推断
            if (!candidate.contains(",")) {
                inner = candidate;
            }
        } else if (lower.endsWith("[]")) {
            inner = ptype.substring(0, ptype.length() - 2).trim();
        }
        if (inner == null) {
            return null;
        }
        return ptypeToSchemaType(inner);
    }

    /**
     * 根据 swaggerType 和 ptype 创建叶子节点 Schema。
     *
     * <p>优先按 ptype 映射 SchemaType，无法映射时再按 swaggerType 处理。</p>
     *
     * @param swaggerType  参数类型对应的 Swagger 类型字符串（string/integer/number/boolean/array/object）
     * @param ptype        参数数据实体类型标识（优先于 swaggerType）
     * @param isOperation  是否 Operation 服务
     * @return 对应的 Schema 实例
     */
    private static Schema<?> createLeafSchema(String swaggerType, String ptype, boolean isOperation) {
        // 优先按 ptype 映射 SchemaType
        SchemaType schemaType = ptypeToSchemaType(ptype);
        if (schemaType != null) {
            Schema<?> baseSchema;
            // Operation services document long values as strings carrying the LONG format rather
            // than as integers, so large ids are not shown as JSON numbers.
            if (isOperation && SchemaType.LONG == schemaType) {
                baseSchema = new StringSchema().format(schemaType.getFormat());
            } else {
                baseSchema = SchemaUtil.createSchema(schemaType);
            }
            // swaggerType 为 array 时包装为 ArraySchema
            if ("array".equals(swaggerType)) {
                return new ArraySchema().items(baseSchema);
            }
            return baseSchema;
        }

        // ptype 无法映射：数组时尝试从集合类型 ptype（xxx<T>/T[]）推断元素类型，
        // 其他情况返回通用对象 schema。
        if ("array".equals(swaggerType)) {
            SchemaType itemSchemaType = extractArrayItemSchemaType(ptype);
            if (itemSchemaType != null) {
                Schema<?> itemSchema;
                // Operation 服务的 long 元素以 int64 格式的字符串输出，与上方规则一致
                if (isOperation && SchemaType.LONG == itemSchemaType) {
                    itemSchema = new StringSchema().format(itemSchemaType.getFormat());
                } else {
                    itemSchema = SchemaUtil.createSchema(itemSchemaType);
                }
                return new ArraySchema().items(itemSchema);
            }
            // An array whose element type cannot be inferred has no items. buildV2SchemaProperties
            // checks for this before copying values onto items.
            return new ArraySchema();
        }
        switch (swaggerType) {
            case "integer":
            case "number":
            case "boolean":
            case "string":
            case "object":
                return new ObjectSchema();
            default:
                return new ObjectSchema();
        }
    }

    /**
     * 将参数示例值解析为可直接输出的对象。
     *
     * <p>JSON 文本解析为 List/Map 等对象，非 JSON 或解析失败时返回原字符串。</p>
     *
     * @param example 参数示例值（JSON 字符串或普通文本）
     * @return 解析后的对象（JSON）或原字符串（非 JSON）
     */
    private static Object parseExampleValue(String example) {
        // null and empty text are returned as they are, so the caller sets that same value as the
        // example.
        if (StringUtil.isEmpty(example)) {
            return example;
        }
        // Text that JacksonUtil.isJson rejects, such as abc, is kept as text. [1,2] becomes a List
        // and {"a":1} becomes a Map.
        if (!JacksonUtil.isJson(example)) {
            return example;
        }
        try {
            // Any parse failure falls back to the raw text, so a bad example never stops the
            // document from being built.
            return Json.mapper().readValue(example, Object.class);
        } catch (Exception e) {
            return example;
        }
    }

    /**
     * 根据 nullable 标记设置 ObjectSchema 的 required 列表。
     *
     * <p>规则：nullable == Boolean.FALSE 的属性视为必填，写入 ObjectSchema 的 required 列表。</p>
     *
     * @param schema 需要处理的 ObjectSchema
     */
    private static void setRequiredFromNullable(ObjectSchema schema) {
        Map<String, Schema> properties = schema.getProperties();
        // A schema without properties keeps required unset rather than getting an empty list.
        if (properties == null || properties.isEmpty()) {
            return;
        }
        List<String> required = new ArrayList<>(properties.size());
        for (Map.Entry<String, Schema> entry : properties.entrySet()) {
            Boolean nullable = entry.getValue().getNullable();
            // Only an explicit false counts, and an unset nullable leaves the property optional.
            // For example, {data: false, pageSize: false, pageNo: unset} gives required [data,
            // pageSize].
            if (nullable != null && !nullable) {
                required.add(entry.getKey());
            }
        }
        // When nothing is required an existing required list is left as it is. Otherwise it is
        // replaced.
        if (!required.isEmpty()) {
            schema.setRequired(required);
        }
    }

    /**
     * 将数据实体类型标识映射为 Swagger/OpenAPI 参数类型。
     *
     * @param apiServiceType 接口服务类型；Operation 服务下 entries/array&lt;...&gt; 是数组；
     *                       自定义函数下 xxx[]、列表/集合类泛型及 list/array/set/collection 是数组
     */
    private static String v2ParamTypeToSwagger(String paramType, int apiServiceType) {
        // Callers in this class only test the result for "array". Scalar results matter only where
        // createLeafSchema cannot map ptype.
        if (paramType == null) {
            return "object";
        }
        switch (paramType.toLowerCase()) {
            case "string":
            case "date":
            case "datetime":
                return "string";
            case "integer":
            case "int":
            case "long":
            case "short":
            case "byte":
                return "integer";
            case "float":
            case "double":
            case "number":
            case "decimal":
            case "bigdecimal":
                return "number";
            case "boolean":
                return "boolean";
            default:
                // Operation services: entries and array<...> (for example Array<Long>) are arrays.
                // Every other unknown type is an object.
                if (ApiServiceType.OPERATION.ordinal() == apiServiceType) {
                    if ("entries".equalsIgnoreCase(paramType)
                            || paramType.toLowerCase().startsWith("array<")) {
                        return "array";
                    }
                    return "object";
                }
                // Custom functions, for example: String[] gives array. java.util.List<String> has
                // prefix java.util.list, which ends with list, so it gives array.
                // Map<String,Object> gives object. A bare list gives array.
                if (ApiServiceType.CUSTOM.ordinal() == apiServiceType) {
                    String lower = paramType.toLowerCase();
                    if (lower.endsWith("[]")) {
                        return "array";
                    }
                    if (lower.contains("<")) {
                        String prefix = lower.substring(0, lower.indexOf('<'));
                        if (prefix.endsWith("list") || prefix.endsWith("set")
                                || prefix.endsWith("collection") || "array".equals(prefix)
                                || prefix.endsWith("queue") || prefix.endsWith("deque")) {
                            return "array";
                        }
                    } else if ("list".equals(lower) || "array".equals(lower)
                            || "set".equals(lower) || "collection".equals(lower)) {
                        return "array";
                    }
                    return "object";
                }
                // 其他服务无法识别的类型按对象处理
                return "object";
        }
    }

    private String getMessage(Throwable e) {
        // HTML description for error placeholders. It gives the instance id, the current request's
        // trace id and the exception's cause chain in red, separated by <br/>.
        return "InstanceId：" + Instance.getInstanceId() + "<br/>" +
                "TraceId：" + RequestContext.get().getTraceId() + "<br/>" +
                "<font color='red'>" + kd.bos.isc.util.misc.StringUtil.getCascadeMessage(e) + "</font>";
    }

    /**
     * Returns the live document, not a copy.
     */
    public OpenAPI builder() {
        return openAPI;
    }

    /**
     * A linear, case-sensitive scan by name. It keeps tag names unique as operations are added
     * from either path source.
     */
    private boolean notExistTag(String name) {
        List<Tag> tags = openAPI.getTags();
        if (CollectionUtils.isEmpty(tags)) {
            return true;
        }
        for (Tag tag : tags) {
            if (name.equals(tag.getName())) {
                return false;
            }
        }
        return true;
    }

    private PathItem getPathItem(AbstractRestApi api) {
        Operation operation = getOperation(api);
        return PathItemUtil.getPathItem(api.getHttpMethod(), operation);
    }

    /**
     * Tagging: with group, the entity number is used when it is not empty. With bizcloud, the app
     * id is used. Under group an empty entity number leaves the operation untagged.
     */
    private Operation getOperation(AbstractRestApi api) {
        Operation operation = new Operation()
                .summary(api.getName())
                .description(api.getDesc())
                .operationId((api.getHttpMethod().name() + api.getRelativePath()).toLowerCase()
                        .replace('/', '_').replace('{', '_').replace('}', '_'));
        if (StringUtil.isNotEmpty(api.getEntityNumber()) && groupType == GroupType.group) {
            operation.tags(Collections.singletonList(api.getEntityNumber()));
            if (notExistTag(api.getEntityNumber())) {
                openAPI.addTagsItem(createTag(api.getEntityNumber(), api.getEntityName()));
            }
        } else if (groupType == GroupType.bizcloud) {
            operation.tags(Collections.singletonList(api.getAppId()));
            if (notExistTag(api.getAppId())) {
                openAPI.addTagsItem(createTag(api.getAppId(), api.getAppName()));
            }
        }

        Request request = api.getRequest();
        if (request != null) {
            // Path, header and query parameters are added in that order. Cookie parameters are
            // never requested from here.
            addParameterItems(request.getPath(), operation, ParameterIn.PATH);
            addParameterItems(request.getHead(), operation, ParameterIn.HEADER);
            addParameterItems(request.getQuery(), operation, ParameterIn.QUERY);
            Body body = request.getBody();
            if (body != null) {
                kd.bos.open.v3.core.model.schema.Schema apiSchema = body.getSchema();
                // Bodies and responses are converted with SchemaUtil.createSchema(schema, true),
                // and parameters with false in createParameter.
                operation.requestBody(new RequestBody()
                        .required(apiSchema.isRequired())
                        .description(apiSchema.getDesc())
                        .content(createContent(SchemaUtil.createSchema(apiSchema, true), body.getContentType()))
                );
            }
        }
        // For each status code, a matching component template replaces the inline response with a
        // $ref. Swagger's ApiResponse turns a bare name such as 401 into a reference under
        // #/components/responses/.
        Map<Integer, Response> responseMap = api.getResponses();
        if (!CollectionUtil.isEmpty(responseMap)) {
            ApiResponses responses = new ApiResponses();
            for (Map.Entry<Integer, Response> entry : responseMap.entrySet()) {
                String ref = String.valueOf(entry.getKey());
                Map<String, Object> map = HttpStatusUtil.getTemplateJsonByCode(ref);
                if (CollectionUtils.isEmpty(map) && api.getOperation() != null) {
                    // 按操作的错误码键查找模板，仅当其以该状态码结尾时使用
                    ref = api.getOperation().getCodeKey();
                    // For example, status 400 with a code key ending in 400 uses that key's
                    // template. A code key ending in anything else leaves the map empty, and the
                    // inline response is used.
                    if (ref.endsWith(String.valueOf(entry.getKey()))) {
                        map = HttpStatusUtil.getTemplateJsonByCode(ref);
                    }
                }
                if (CollectionUtils.isEmpty(map)) {
                    Response value = entry.getValue();
                    ApiResponse apiResponse = new ApiResponse().description(value.getDesc());
                    Body body = value.getBody();
                    if (body != null) {
                        apiResponse.content(createContent(SchemaUtil.createSchema(body.getSchema(), true), body.getContentType()));
                    }
                    responses.addApiResponse(entry.getKey().toString(), apiResponse);
                } else {
                    // ref is either the status code or the operation's code key. It must equal a
                    // key registered by createComponents for the reference to resolve.
                    responses.addApiResponse(String.valueOf(entry.getKey()), new ApiResponse().$ref(ref));
                }
            }
            operation.responses(responses);
        }
        return operation;
    }

    /**
     * The map keys are ignored. Each parameter's name comes from its schema's own name.
     */
    private void addParameterItems(Map<String, kd.bos.open.v3.core.model.schema.Schema> schemas, Operation operation, ParameterIn in) {
        if (CollectionUtil.isEmpty(schemas)) {
            return;
        }
        for (Map.Entry<String, kd.bos.open.v3.core.model.schema.Schema> entry : schemas.entrySet()) {
            kd.bos.open.v3.core.model.schema.Schema schema = entry.getValue();
            operation.addParametersItem(createParameter(schema, in));
        }
    }

    private Parameter createParameter(kd.bos.open.v3.core.model.schema.Schema schema, ParameterIn in) {
        Parameter parameter;
        // COOKIE is supported here even though getOperation never passes it. Any other ParameterIn
        // constant reaches the default branch and throws.
        switch (in) {
            case PATH:
                parameter = new PathParameter();
                break;
            case HEADER:
                parameter = new HeaderParameter();
                break;
            case COOKIE:
                parameter = new CookieParameter();
                break;
            case QUERY:
                parameter = new QueryParameter();
                break;
            default:
                throw new IllegalArgumentException("Invalid ParameterIn: " + in);
        }
        // Name, description, required and example are copied straight from the API schema. The
        // value schema is converted with false, unlike bodies.
        return parameter.name(schema.getName())
                .description(schema.getDesc())
                .required(schema.isRequired())
                .example(schema.getExample())
                .schema(SchemaUtil.createSchema(schema, false));
    }

    /**
     * application/json is always present. Extra names share the same MediaType object, and
     * repeating application/json just replaces its own entry. For example, a body type of
     * application/xml gives both json and xml keys.
     */
    private Content createContent(Schema<?> schema, String... mediaTypeName) {
        MediaType mediaType = new MediaType().schema(schema);
        Content content = new Content()
                .addMediaType("application/json", mediaType);
        if (mediaTypeName != null) {
            for (String name : mediaTypeName) {
                content.addMediaType(name, mediaType);
            }
        }
        return content;
    }

    private Tag createTag(String name, String desc) {
        return new Tag().name(name).description(desc);
    }

    public String toJson() {
        try {
            // A JsonProcessingException comes back as a RuntimeException whose message names this
            // method.
            return Json.mapper().writeValueAsString(builder());
        } catch (JsonProcessingException e) {
            throw new RuntimeException("OpenAPIBuilder.toJson", e);
        }
    }

    public String toYaml() {
        try {
            return Yaml.mapper().writeValueAsString(builder());
        } catch (JsonProcessingException e) {
            throw new RuntimeException("OpenAPIBuilder.toYaml", e);
        }
    }

    public Map<String, Object> toMap() {
        // convertValue goes through the same swagger JSON mapper, so the map uses JSON field names
        // and holds nested maps and lists rather than model objects.
        return Json.mapper().convertValue(builder(), new TypeReference<Map<String, Object>>() {
        });
    }

    public enum GroupType {
        /**
         * 按对象分组
         */
        group,
        /**
         * 按应用分组
         */
        bizcloud;

        /**
         * Exact, case-sensitive match on the constant name. group matches, while Group, an empty
         * string or null all throw InvalidRequestException with a localized message.
         */
        public static GroupType getByName(String name) {
            for (GroupType groupType : values()) {
                if (groupType.name().equals(name)) {
                    return groupType;
                }
            }
            throw new InvalidRequestException(
                    ResManager.loadKDString("type 不能为空", "SwaggerServiceImpl_2", "bos-open-v3-core"));
        }
    }

}
