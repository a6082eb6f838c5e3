/*
 * Dispatches every open API call. It normalises the headers, turns the debug flag on when asked,
 * finds the route for the path and method, and runs the matched API through one of three fixed
 * handler chains. Errors at any step become a response instead of being thrown, and the per-thread
 * debug state is always cleared afterwards.
 */
package kd.bos.open.v3.core.service.impl;

import java.util.Map;

import kd.bos.isc.util.dt.D;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.engine.MatchHandler;
import kd.bos.open.v3.core.engine.RouteRegistry;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.open.v3.core.service.RestApiService;
import kd.bos.open.v3.core.service.chain.ApiInvocationHandler;
import kd.bos.open.v3.core.service.chain.CircuitBreakerHandler;
import kd.bos.open.v3.core.service.chain.ConvertExceptionToResponseHandler;
import kd.bos.open.v3.core.service.chain.DebugHandler;
import kd.bos.open.v3.core.service.chain.DefaultHandler;
import kd.bos.open.v3.core.service.chain.PreventDuplicationHandler;
import kd.bos.open.v3.core.service.chain.StatisticsHandler;
import kd.bos.open.v3.core.service.chain.ThirdAppPermissionHandler;
import kd.bos.open.v3.core.service.debug.DebugContext;
import kd.bos.open.v3.core.util.RestApiParser;
import kd.bos.openapi.common.util.LinkedCaseInsensitiveMap;
import kd.bos.thread.OutOfMemoryObserver;

public class RestApiServiceImpl implements RestApiService {

    @Override
    public RestApiResponse<Object> dispatch(HttpMethod httpMethod, String pathInfo, Map<String, Object> query,
                                            Object body, Map<String, Object> head, boolean isWebRequest) {
        try {
            // Converted before anything reads the headers, so the debug check and the handlers all
            // see the case-insensitive map; a null map becomes an empty one.
            head = toCaseInsensitiveMap(head);
            DebugContext.setDebugging(needDebugging(head));
            MatchHandler matchHandler = RouteRegistry.findHandlerMapping(pathInfo, httpMethod);
            return doDispatch(httpMethod, pathInfo, query, body, head, matchHandler, isWebRequest);
        } catch (Throwable ex) {
            OutOfMemoryObserver.onThrowable(ex);
            return RestApiUtil.buildResponse(ex, head);
        } finally {
            // 清除上下文调试标记
            DebugContext.clear();
        }
    }

    @Override
    public long saveByV2CustomApi(long v2ApiId, String v2ApiType) {
        return RestApiParser.saveByV2CustomApi(v2ApiId, v2ApiType);
    }

    private static RestApiResponse<Object> doDispatch(HttpMethod httpMethod, String pathInfo, Map<String, Object> query,
                                                      Object body, Map<String, Object> head, MatchHandler matchHandler, boolean isWebRequest) {
        // 校验是否是内部服务
        if (isInnerService(httpMethod, pathInfo)) {
            return INNER_SERVICE_INVOCATION_HANDLER.execute(matchHandler.getRestApi(), pathInfo, matchHandler.getPathVariables(), query, body, head);
        }
        if (isWebRequest) {
            return WEB_API_INVOCATION_HANDLER.execute(matchHandler.getRestApi(), pathInfo, matchHandler.getPathVariables(), query, body, head);
        } else {
            return MICRO_SERVICE_INVOCATION_HANDLER.execute(matchHandler.getRestApi(), pathInfo, matchHandler.getPathVariables(), query, body, head);
        }
    }

    private static Map<String, Object> toCaseInsensitiveMap(Map<String, Object> map) {
        // An existing LinkedCaseInsensitiveMap is returned itself, not copied; otherwise the
        // entries are copied into a new one.
        if (map instanceof LinkedCaseInsensitiveMap) {
            return map;
        }
        LinkedCaseInsensitiveMap<Object> caseInsensitiveMap = new LinkedCaseInsensitiveMap<>();
        if (map != null && !map.isEmpty()) {
            caseInsensitiveMap.putAll(map);
        }
        return caseInsensitiveMap;
    }

    private static boolean isInnerService(HttpMethod httpMethod, String pathInfo) {
        return HttpMethod.GET == httpMethod && isInnerPath(pathInfo);
    }

    private static boolean isInnerPath(String pathInfo) {
        // The swagger path must match exactly, but MCP uses a prefix match, so
        // /open/mcp_service/list also counts.
        return "/open/swagger/info".equals(pathInfo) || pathInfo.startsWith("/open/mcp_service");
    }

    private static boolean needDebugging(Map<String, Object> head) {
        return head != null && D.x(head.get("X-Debug-Mode"));
    }

    /**
     * The chains are built once and shared by all calls, and in each the outermost wrapper sees
     * the call first. Web calls get every wrapper, micro-service calls get only debug, statistics
     * and exception conversion, and inner calls get only conversion, so inner responses never
     * carry X-Debug-Log.
     */
    private static final ApiInvocationHandler WEB_API_INVOCATION_HANDLER = new PreventDuplicationHandler(new DebugHandler(
            new CircuitBreakerHandler(new ThirdAppPermissionHandler(
                    new StatisticsHandler(new ConvertExceptionToResponseHandler(new DefaultHandler()))))));
    private static final ApiInvocationHandler MICRO_SERVICE_INVOCATION_HANDLER = new DebugHandler(
            new StatisticsHandler(new ConvertExceptionToResponseHandler(new DefaultHandler())));
    private static final ApiInvocationHandler INNER_SERVICE_INVOCATION_HANDLER = new ConvertExceptionToResponseHandler(new DefaultHandler());

}
