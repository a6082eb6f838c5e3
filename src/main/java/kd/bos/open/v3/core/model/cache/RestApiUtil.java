/*
 * Shared helpers for the REST API layer, covering four areas. Lookups of API definitions by id, by
 * filter or by path plus method go through CacheableObjectManager, whose factories are registered
 * in the static initializer the first time this class is used. Exceptions are mapped to an HTTP
 * status and an error body, with rate-limit exceptions detected by class name. Path helpers
 * normalize slashes and build route keys from ISV, app and resource path, and the ISV and
 * extension checks compare record fields against the current ISV and tenant settings.
 */
package kd.bos.open.v3.core.model.cache;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.common.exception.ResourceNotFoundException;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.model.api.OperationType;
import kd.bos.open.v3.core.model.api.RestApiCommonConst;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.OpenSysParamUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ISVServiceHelper;

public class RestApiUtil implements RestApiCommonConst {

	/**金蝶应用代码*/
	public static final String ISV_KINGDEE = "kingdee";

	private static Log logger = LogFactory.getLog(RestApiUtil.class);

	/**
	 * Replaces the exception text in error bodies for rate-limit exceptions.
	 */
	private static final String LIMIT_FLOW_MESSAGE = "Too many request, Flow Limit is exceed.";

	static {
		// 实现类需要事先注册，供缓存框架使用
		CacheableObjectManager.registerFactory(new RestApiFactory());
		// Registration runs once, before any lookup in this class can reach the cache manager.
		CacheableObjectManager.registerFactory(new DataSchemaFactory());
	}

	/**
	 * Throws ResourceNotFoundException instead of returning null.
	 */
	public static AbstractRestApi get(long id) {
		return get(AbstractRestApi.class, id);
	}

	public static List<AbstractRestApi> getAllByFilter(QFilter qFilter) {
		// Returns the manager's result as is, without the not-found check the single lookups do.
		return CacheableObjectManager.getAllByFilter(AbstractRestApi.class, qFilter);
	}

	public static <T extends AbstractRestApi> T get(Class<T> clazz, long id) {
		T restApi = CacheableObjectManager.get(clazz, id);
		if (restApi != null) {
			return restApi;
		} else {
			String tips = String.format(ResManager.loadKDString("没有找到id为【%s】的RESTful API资源。", "RestApiUtil_0", "bos-open-v3-core"), id);
			throw new ResourceNotFoundException(tips);
		}
	}

	public static <T extends AbstractRestApi> T getByResourcePathAndMethod(Class<T> clazz, String resourcePath, String httpMethod) {
		// Both resource_path and method must match exactly.
		QFilter filter = new QFilter("resource_path", "=", resourcePath);
		filter.and(new QFilter("method", "=", httpMethod));
		T restApi = CacheableObjectManager.getByFilter(clazz, filter);
		if (restApi != null) {
			return restApi;
		} else {
			String tips = String.format(ResManager.loadKDString("根据路径%1$s和请求方法%2$s找不到RestApi资源。", "RestApiUtil_1", "bos-open-v3-core"), resourcePath, httpMethod);
			throw new ResourceNotFoundException(tips);
		}
	}



	/**
	 * 构建响应体
	 *
	 * @param ex
	 * @return
	 */
	public static RestApiResponse<Object> buildResponse(Throwable ex) {
		return buildResponse(ex, null);
	}

	/**
	 * head is optional and only decides whether the stack trace is included.
	 */
	public static RestApiResponse<Object> buildResponse(Throwable ex, Map<String, Object> head) {
		HttpStatusCode httpStatusCode = determineStatusCode(ex);
		Map<String, Object> errorBody = constructErrorBody(ex, head);
		return new RestApiResponse<>(httpStatusCode, errorBody);
	}

	/**
	 * 根据异常类型确定HTTP状态码
	 *
	 * @param e
	 * @return
	 */
	public static HttpStatusCode determineStatusCode(Throwable e) {
		// Order matters: rate-limit exceptions are checked by name before OpenApiException and
		// KDException, so they get 429 even when they belong to those types.
		if (e instanceof RestApiException) {
			return ((RestApiException) e).getHttpStatusCode();
		} else if (isArmorException(e)) {
			return HttpStatusCode.TOO_MANY_REQUESTS;
		} else if (e instanceof OpenApiException) {
			OpenApiException openApiException = (OpenApiException) e;
			return parseHttpStatusFromV2Exception(openApiException);
		} else if (e instanceof KDException) {
			return HttpStatusCode.BAD_REQUEST;
		} else {
			return HttpStatusCode.INTERNAL_SERVER_ERROR;
		}
	}

	/**
	 * 从OpenApiException中解析HTTP状态码
	 *
	 * @param openApiException 异常对象
	 * @return HTTP状态码，默认为400
	 */
	private static HttpStatusCode parseHttpStatusFromV2Exception(OpenApiException openApiException) {
		String errorCode = openApiException.getCode();

		// An OpenApiException without a code maps to 400.
		if (StringUtil.isEmpty(errorCode)) {
			return HttpStatusCode.BAD_REQUEST;
		}

		return parseErrorCode(errorCode);
	}

	/**
	 * 解析错误代码字符串，转换为HTTP状态码
	 *
	 * @param errorCode 错误代码字符串
	 * @return HTTP状态码，无效时返回400
	 */
	private static HttpStatusCode parseErrorCode(String errorCode) {
		try {
			// Examples: "404" gives status 404, "503" is outside 400–500 and gives 400, and "abc"
			// fails to parse and gives 400.
			int value = Integer.parseInt(errorCode);
			// 验证状态码是否在有效范围内（400-500）
			if (value >= 400 && value <= 500) {
				return HttpStatusCode.get(value);
			}
			// 状态码超出范围，返回默认错误码400
			return HttpStatusCode.BAD_REQUEST;
		} catch (Exception e) {
			// 状态码不是有效数字，返回默认错误码400
			return HttpStatusCode.BAD_REQUEST;
		}
	}


	public static boolean isArmorException(Throwable e) {
		// Matches any class whose canonical name contains the text, whatever its package.
		return e.getClass().getCanonicalName().contains("ArmorException");
	}

	/**
	 * 构建错误体
	 *
	 * @param e
	 * @return
	 */
	public static Map<String, Object> constructErrorBody(Throwable e) {
		return constructErrorBody(e, null);
	}

	public static Map<String, Object> constructErrorBody(Throwable e, Map<String, Object> head) {

		// Keys keep insertion order: error_class, error_code, error_message, timestamp, then
		// stack_trace when enabled.
		Map<String, Object> errorMap = new LinkedHashMap<>();

		errorMap.put("error_class", e.getClass().getName());
		errorMap.put("error_code", getErrorCode(e));
		errorMap.put("error_message",
				isArmorException(e) ? LIMIT_FLOW_MESSAGE : StringUtil.getCascadeMessage(e));
		errorMap.put("timestamp", new Date());

		if (isShowStackTrace(head)) {
			errorMap.put("stack_trace", StringUtil.toString(e));
		}
		return errorMap;
	}

	public static boolean isShowStackTrace(Map<String, Object> head) {
		try {
			// 优先级处理，如果传递了特殊头则以特殊头的字段为准
			if (head != null && head.containsKey("mcpPrintStack")) {
				return "true".equals(head.get("mcpPrintStack"));
			}
			String showStackTrace = OpenApiDataServiceFactory.getOpenApiDataService()
					.getSysParameter("api_openlog_showstack", "false");
			return "true".equals(showStackTrace);
		} catch (Exception e) {
			logger.error("获取是否显示异常堆栈开关异常：", e);
			return false;
		}
	}

	public static boolean isShowStackTrace() {
		return isShowStackTrace(null);
	}

	/**
	 * 获取错误码代码
	 *
	 * @param e
	 * @return
	 */
	private static String getErrorCode(Throwable e) {
		// RestApiException uses its business code, rate-limit exceptions use "429", KDException
		// uses its error code or "400" when it has none, and everything else uses "UNKNOWN_ERROR".
		if (e instanceof RestApiException) {
			return ((RestApiException) e).getBusinessErrorCode();
		}
		if (isArmorException(e)) {
			return String.valueOf(HttpStatusCode.TOO_MANY_REQUESTS.getValue());
		}
		if (e instanceof KDException) {
			ErrorCode errorCode = ((KDException) e).getErrorCode();
			return errorCode == null ? "400" : errorCode.getCode();
		}
		return "UNKNOWN_ERROR";
	}

	/**
	 * 拼接两个URL片段，确保只有一个斜杠
	 *
	 * @param path1 第一个路径
	 * @param path2 第二个路径
	 * @return 清理后的路径
	 */
	public static String joinPaths(String path1, String path2) {
		// 情况1：第一个路径为空
		if (StringUtil.isEmpty(path1)) {
			// When one side is empty, only the other side is formatted, with no slash added.
			return formatPath(path2);
		}
		// 情况2：第二个路径为空
		if (StringUtil.isEmpty(path2)) {
			return formatPath(path1);
		}

		// 情况3：两个路径都不为空，进行拼接
		String joined = path1 + "/" + path2;
		// Example: "isv/" and "/app/" join to "isv///app/", which is formatted to "/isv/app".
		return formatPath(joined);
	}

	/**
	 * 格式化路径，确保以单个斜杠开头，无尾斜杠（除非是根路径）
	 */
	public static String formatPath(String path) {
		// Examples: null and "" give "/", and "//a//b/" collapses to "/a/b/" and then becomes
		// "/a/b".
		if (path == null) {
			return "/";
		}

		// 1. 移除重复斜杠
		String normalized = path.replaceAll("/+", "/");

		// 2. 确保以斜杠开头（除非是空字符串）
		if (normalized.isEmpty()) {
			return "/";
		}
		if (!normalized.startsWith("/")) {
			normalized = "/" + normalized;
		}

		// 3. 移除末尾斜杠（根路径除外）
		int length = normalized.length();
		// After collapsing there is at most one trailing slash, so removing one is enough, and "/"
		// stays as it is.
		if (length > 1 && normalized.endsWith("/")) {
			normalized = normalized.substring(0, length - 1);
		}

		return normalized;
	}

	public static String getRouteUniqueKey(DynamicObject obj) {
		String basePath = getBasePath(obj);
		String method = obj.getString("method");
		String resourcePath = obj.getString("resource_path");

		// Example: method "GET", ISV "kingdee", app number "fi" and resource path "/bill/{id}"
		// give "GET /fi/bill/{p0}", so routes that differ only in parameter names share a key.
		return method + " " + joinPaths(basePath, RestApiUtil.generatePattern(resourcePath));
	}

	public static String getBasePath(DynamicObject obj) {
		String isv = D.s(obj.getString("isv"));
		DynamicObject app = obj.getDynamicObject("app");
		String appNumber = app != null ? app.getString("number") : null;
		// The "kingdee" ISV is left out of the base path, and any other ISV comes before the app
		// number.
		return joinPaths("kingdee".equals(isv) ? "" : isv, appNumber);
	}

	public static String getRelativePath(DynamicObject obj) {
		return joinPaths(getBasePath(obj), obj.getString("resource_path"));
	}

	public static String getRelativePath(String isv, String app, String resourcePath) {
		// Same base-path rule built from plain strings; the resource path is not converted by
		// generatePattern, so parameter names stay.
		String basePath = joinPaths("kingdee".equals(isv) ? "" : isv, app);
		return joinPaths(basePath, resourcePath);
	}

	/**
	 * Each {...} becomes {p0}, {p1} and so on in order, and text inside the braces is dropped; for
	 * example, "/a/{x}/b/{y}" becomes "/a/{p0}/b/{p1}". An unclosed "{" drops the rest of the
	 * path, and a stray "}" is removed.
	 */
	public static String generatePattern(String path) {
		StringBuilder result = new StringBuilder();
		int paramIndex = 0;
		boolean inParam = false;

		for (int i = 0; i < path.length(); i++) {
			char currentChar = path.charAt(i);

			if (currentChar == '{') {
				inParam = true;
				result.append("{p").append(paramIndex++).append("}");
			} else if (currentChar == '}') {
				inParam = false;
			} else if (!inParam) {
				result.append(currentChar);
			}
		}

		return result.toString();
	}

	/**
	 * 是否标准研发环境
	 * @return
	 */
	public static boolean isStandardDevEnv() {
		String currentIsv = getCurrentIsv();
		return ISV_KINGDEE.equals(currentIsv);
	}

	public static String getCurrentIsv() {
		return ISVServiceHelper.getISVInfo().getId();
	}

	public static boolean isModifiable(String apiIsv) {
		String currentIsv = getCurrentIsv();
		// True when the current ISV owns the API or the API is not a "kingdee" API; for example,
		// with current ISV "abc", a "kingdee" API gives false and an "xyz" API gives true.
		return currentIsv.equals(apiIsv) || !ISV_KINGDEE.equals(apiIsv);
	}

	/**
	 * 判断当前开放平台是否允许添加【扩展API】
	 * @param apiIsv
	 * @return
	 */
	public static boolean isExtensible(OperationType operationType,String apiIsv) {
		// All three conditions must hold.
		return ISV_KINGDEE.equals(apiIsv) && operationType == OperationType.ENTITY_ACTION && allowOpenApiExtensions();
	}

	/**
	 * 判断当前租户是否允许开放API扩展（标准研发环境除外）
	 * @return
	 */
	public static boolean allowOpenApiExtensions(){
		RequestContext ctx = RequestContext.get();
		// Without a request context, a null tenant id is passed to the parameter check.
		String tenantId = ctx != null ? ctx.getTenantId() : null;
		return OpenSysParamUtil.supportOpenApiEnableExtensions(tenantId) && !RestApiUtil.isStandardDevEnv();
	}

	/**
	 * 判断当前API在是否存在【扩展API】
	 * source:源动态对象
	 * target:目标对象
	 * @return
	 */
	public static boolean isExistExtendedApi(DynamicObject source,DynamicObject target) {
		boolean isExtendedSorurce = false;
		boolean isExtendedTarget = false;
		try{
			// A failed read is logged and counts as false, so the other object is still checked.
			isExtendedSorurce = source.getBoolean("is_extended");
		}catch (Exception e){
			logger.info("RestApiUtil source isExtended error:{}", e.getMessage(),e);
		}

		try{
			isExtendedTarget = target.getBoolean("is_extended");
		}catch (Exception e){
			logger.info("RestApiUtil target isExtended error:{}", e.getMessage(),e);
		}
		return isExtendedSorurce || isExtendedTarget;
	}

	/**
	 * 判断源对象是否是标准研发的操作API
	 * @param source 源对象
	 * @return
	 */
	public static boolean isKingdeeOperationApi(DynamicObject source) {
		String isv = source.getString("isv");
		OperationType operationType = OperationType.get(source.getString("type"));

		// The ISV is compared ignoring case here, unlike the exact comparisons in isModifiable and
		// isExtensible.
		if (ISV_KINGDEE.equalsIgnoreCase(isv) && OperationType.ENTITY_ACTION == operationType) {
			return true;
		}
		return false;
	}

	/**
	 * 是否是扩展API
	 * @param object 动态对象
	 * @return
	 */
	public static boolean isExtendedApi(DynamicObject object) {
		// The property check makes records without an is_extended property return false instead of
		// reading it.
		return object.containsProperty("is_extended") && object.getBoolean("is_extended");
	}
}
