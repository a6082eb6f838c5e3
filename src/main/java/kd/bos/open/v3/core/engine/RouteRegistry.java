/*
 * Routes REST paths to API ids, using one trie per account held in a static map keyed by account
 * id. A tree is built on first use from enabled open_rest_api rows, each inserted segment by
 * segment under its HTTP method. A lookup splits the request path the same way, walks the trie,
 * collects path-variable values and picks the id registered for the method. Clearing removes the
 * current account's tree and broadcasts the same removal to other nodes, so the next lookup
 * rebuilds it; class loading schedules a background build for every account.
 */
package kd.bos.open.v3.core.engine;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.isc.util.dt.D;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.broadcast.BroadcastService;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.open.v3.core.util.ContextUtil;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.ThreadPools;

/**
 * 描述：Trie树实例注册表
 * 每个账套一颗Trie树路由实例
 */
public class RouteRegistry {

    private static Log logger = LogFactory.getLog(RouteRegistry.class);

    /**
     * 路由注册表 & 路由缓存
     * key=accountId 账套ID
     */
    private static final Map<String, TrieNode> registry = new ConcurrentHashMap<>();

    static {
        // An initialization failure is only logged, so the class still loads and trees can still
        // be built lazily per request.
        try {
            initEngine();
        }catch (Throwable error){
            logger.error("init-rest-api-engine-failed", error);
        }
    }

    /**
     * 广播 路由重置
     */
    public static void notifyReset(){
        RequestContext ctx = RequestContext.get();
        // Receivers invoke clearHandlersByMQ on this class by name, with the tenant id and account
        // id as arguments.
        BroadcastService.broadcastMessage(RouteRegistry.class.getName(),"clearHandlersByMQ",new String[]{ctx.getTenantId(), ctx.getAccountId()});
    }

    /**
     * 查找路由
     */
    public static MatchHandler findHandlerMapping(String path, HttpMethod httpMethod) {
        // Example: if "a/b/{id}" is registered for GET and the third trie node is a variable named
        // id, then GET "/a/b/42" yields segments [a, b, 42] and path variables {id=42}.
        List<String> segments = splitPath(path);

        Map<String, Object> pathVariables = new LinkedHashMap<>(segments.size());
        TrieNode current = findMatchNode(httpMethod, path, segments, pathVariables);

        return constructMatchHandler(path, httpMethod, current, pathVariables);
    }

    /**
     * mq注销路由同步
     */
    public static void clearHandlersByMQ(String tenant,String account){
        // Only the account id selects the entry to drop; the tree is rebuilt on the next lookup
        // for that account.
        registry.remove(account);
    }

    /**
     * 注销当前账套路由并广播
     */
    public static void clearHandlers(){
        RequestContext ctx = RequestContext.get();
        registry.remove(ctx.getAccountId());
        notifyReset();
    }

    /**
     * 路由树全量打印
     */
    public static void printRouteRegistryTree(){
        RequestContext ctx = RequestContext.get();
        String accountId = ctx.getAccountId();
        TrieNode root = registry.get(accountId);
        logger.info("{} 's rest api registry tree : \n {}",accountId,root == null ? null : root.toTreeString(""));
    }

    /**
     * 查询建树
     */
    private static void initTrieTree(String accountId, TrieNode root) {
        //只加载启用的API
        QFilter qFilter = new QFilter("enable", "=", "1");
        // Loads id, isv, app number, resource path and method for each enabled API. Any failure is
        // wrapped in a 500 RestApiException naming the account, which also keeps computeIfAbsent
        // from storing a half-built tree.
        try (DataSet dataSet = ORM.create().queryDataSet(
            "open_v3_rest_api",
            "open_rest_api",
            "id,isv,app.number,resource_path,method", new QFilter[]{qFilter})) {
            for (Row row : dataSet) {
                // The registered path comes from RestApiUtil.getRelativePath over isv, app number
                // and resource path, and is then split exactly as request paths are.
                innerRegister(getRelativePath(row), HttpMethod.get(row.getString("method")), row.getLong("id"), root);
            }
        } catch (Throwable initFailure) {
            String tip = ResManager.loadKDString("账套【%1$s】初始化路由注册树时发生异常：",
                "RouteRegistry_3", "bos-open-v3-core");
            throw new RestApiException(String.format(tip, accountId), initFailure, HttpStatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Walks down one child per segment, creating missing ones for this method, and records the API
     * id for the method at the last node. Paths that share a prefix share nodes.
     */
    private static void innerRegister(String path, HttpMethod httpMethod, long restApiId, TrieNode current) {
        List<String> segments = splitPath(path);
        for (String segment : segments) {
            current = current.ensureChild(httpMethod, segment);
        }
        // 到达终端
        current.addHandlerMapping(httpMethod, restApiId);
    }

    private static String getRelativePath(Row row) {
        return RestApiUtil.getRelativePath(row.getString("isv"), row.getString("app.number"), row.getString("resource_path"));
    }

    /**
     * Any segment without a child ends the lookup with 404. A path with no segments, such as "/",
     * returns the root itself.
     */
    private static TrieNode findMatchNode(HttpMethod httpMethod, String path, List<String> segments, Map<String, Object> pathVariables) {
        TrieNode current = getRootNode();
        for (String segment : segments) {
            current = current.getChild(segment);
            if (current == null) {
                String tip = ResManager.loadKDString("路径为【%1$s】的API可能被禁用了或不存在。",
                    "RouteRegistry_2", "bos-open-v3-core");
                throw new RestApiException(String.format(tip, path), HttpStatusCode.NOT_FOUND);
            }
            // When a variable node is matched, the literal request segment becomes that variable's
            // value for this method.
            if (current.isVariableNode()) {
                extractPathValue(path, httpMethod, pathVariables, current, segment);
            }
        }
        return current;
    }

    /**
     * If the variable node has no name for this method, the result is 405 rather than 404. A
     * repeated variable name overwrites the earlier value in the map.
     */
    private static void extractPathValue(String path, HttpMethod httpMethod, Map<String, Object> pathVariables, TrieNode current, String segment) {
        String varName = current.getVarName(httpMethod);
        if (varName == null) {
            String tip = ResManager.loadKDString("路径为【%1$s】的API可能被禁用了或不支持【%2$s】请求方法。",
                "RouteRegistry_1", "bos-open-v3-core");
            throw new RestApiException(String.format(tip, path, httpMethod), HttpStatusCode.METHOD_NOT_ALLOWED);
        } else {
            pathVariables.put(varName, segment);
        }
    }

    private static MatchHandler constructMatchHandler(String path, HttpMethod httpMethod, TrieNode current, Map<String, Object> pathVariables) {
        // Even when the path fully matches, a method with no registered id gives 405, for example
        // GET on a path registered only for POST.
        Long restApiId = current.getRestApiIdByHttpMethod(httpMethod);
        if (restApiId != null) {
            return new MatchHandler(restApiId, pathVariables);
        } else {
            String tip = ResManager.loadKDString("路径为【%1$s】的API可能被禁用了或不支持【%2$s】请求方法。",
                "RouteRegistry_1", "bos-open-v3-core");
            throw new RestApiException(String.format(tip, path, httpMethod), HttpStatusCode.METHOD_NOT_ALLOWED);
        }
    }

    /**
     * The account comes from the current thread's RequestContext, so callers must have set the
     * right context first. The root is a literal "/" node, filled from the database on first
     * access.
     */
    public static TrieNode getRootNode(){
        RequestContext ctx = RequestContext.get();
        String accountId = ctx.getAccountId();
        return registry.computeIfAbsent(accountId, key -> {
            TrieNode root = TrieNode.newLiteralNode(null, "/");
            initTrieTree(accountId, root);
            return root;
        });
    }

    /**
     * 按 / 分割路径，忽略空段并对各段进行解码
     */
    private static List<String> splitPath(String path) {
        // Example: "/a//b%20c" splits into "", "a", "", "b%20c". Each part is kept only if D.s
        // returns non-null, and a kept part is then decoded.
        String[] parts = path.split("/");
        List<String> segments = new ArrayList<>();
        for (String s : parts) {
            String part = D.s(s);
            if (part != null) {
                segments.add(decode(part));
            }
        }
        return segments;
    }

    /**
     * Decoding happens after splitting, so "%2F" becomes "/" inside one segment instead of acting
     * as a separator. A "+" stays a plus, so "a+b%21" becomes "a+b!" and "a+b" stays unchanged.
     */
    private static String decode(String value) {
        // 仅对含有 % 的段进行 URL 解码
        if (value.contains("%")) {
            return innerDecode(value);
        }
        return value;
    }

    private static String innerDecode(String value) {
        try {
            return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by the JVM; the checked exception is wrapped as a 500 only
            // to satisfy the compiler.
            throw new RestApiException(e, HttpStatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * 启动时开始注册路由
     */
    private static void initEngine() {
        // Route registration runs first and the limit-data sync and queue service start only after
        // it, all in the same background task named "init rest api engine".
        ThreadPools.executeOnce("init rest api engine", () -> {
            initRegisterRoute();
            OpenApiDataServiceFactory.getOpenApiLimitService().syncDataToMc();
            OpenApiDataServiceFactory.getOpenQueueMgrService().startService();
        });
    }

    /**
     * 注册路由
     */
    private static void initRegisterRoute() {
        // initAccount replaces the thread's context for each account; the finally block puts the
        // caller's context back when there was one.
        RequestContext current = RequestContext.get();
        try {
            List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
            for (Account account : accounts) {
                initAccount(account);
            }
        } finally {
            if (current != null) {
                RequestContextCreator.restoreForMQ(current);
            }
        }
    }

    private static void initAccount(Account account) {
        // Switching the thread context makes getRootNode build the tree for this account. A
        // failure is logged and swallowed, so the loop moves on to the remaining accounts.
        RequestContext newCtx = ContextUtil.createRequestContext(account.getAccountId(), account.getTenantId());
        RequestContextCreator.restoreForMQ(newCtx);
        logger.info("start init rest api engine : " + newCtx.getAccountId() + "@" + newCtx.getTenantId());
        try {
            // 初始化
            getRootNode();
            logger.info("end init rest api engine : " + newCtx.getAccountId() + "@" + newCtx.getTenantId());
        } catch (Throwable e) {
            logger.info("init rest api engine : " + newCtx.getAccountId() + "@" + newCtx.getTenantId() + " error:", e);
        }
    }

}
