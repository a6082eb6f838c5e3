/*
 * Stand-in for the host platform: the start. It opens the database and creates the tables, loads
 * the product's preset records (open_preset_data.json: the engine's inner APIs GET /open/swagger/info
 * and /open/mcp_service/...) and an optional data file of records, sets the account context, starts
 * the REST API engine, registers the micro-services and serves HTTP on loopback:
 *   /kapi/v3/*                        the gateway: RestApiService.dispatch(..., true) through WebContext
 *   /kapi/v2/<app><mapping>/<method>  v2 controllers (@ApiController classes), query parameters by name
 *   POST /msvc/<service>/<method>     a registered micro-service method, body = JSON array of arguments
 *   POST /task/<class name>           runs a scheduled task (AbstractTask) with the JSON body as parameters
 * Settings (system properties): server.port (default 8080), data.file (JSON object: entity number ->
 * list of records, saved in that order), user.id (default 1) and the account settings of AccountUtils.
 */
package kd.bos.host;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.lang.Lang;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.api.OpenApiSwaggerController;
import kd.bos.open.v3.core.engine.WebContext;
import kd.bos.open.v3.core.service.RestApiService;
import kd.bos.open.v3.core.service.impl.McpServiceImpl;
import kd.bos.open.v3.core.service.impl.RestApiDemoServiceImpl;
import kd.bos.open.v3.core.service.impl.RestApiSdkServiceImpl;
import kd.bos.open.v3.core.service.impl.RestApiServiceImpl;
import kd.bos.open.v3.core.service.impl.SwaggerServiceImpl;
import kd.bos.open.v3.core.starter.RestApiStarter;
import kd.bos.open.v3.core.util.DynamicObjectUtil;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.servicehelper.RestApiSaveService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class HostServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Map<String, Object> SERVICES = new LinkedHashMap<>();
    private static final Map<String, Method> CONTROLLER_ROUTES = new LinkedHashMap<>();
    private static RequestContext bootContext;

    public static void main(String[] args) throws Exception {
        boot();
        serve(Integer.getInteger("server.port", 8080)).join();
    }

    /**
     * Everything but HTTP: database, data file, context, engine start and micro-services.
     */
    public static synchronized RequestContext boot() throws IOException {
        if (bootContext != null) {
            return enterContext(null);
        }
        Account account = AccountUtils.getAllAccountsOfCurrentEnv().get(0);
        bootContext = RequestContext.create(false);
        bootContext.setAccountId(account.getAccountId());
        bootContext.setTenantId(account.getTenantId());
        bootContext.setUserId(System.getProperty("user.id", "1"));
        bootContext.setLang(Lang.zh_CN);
        enterContext(null);
        DB.createTables();
        loadData(new String(HostServer.class.getResourceAsStream("/open_preset_data.json").readAllBytes(), "UTF-8"));
        String dataFile = System.getProperty("data.file");
        if (dataFile != null) {
            loadData(new String(Files.readAllBytes(Paths.get(dataFile)), "UTF-8"));
        }
        new RestApiStarter().start();
        register("RestApiService", new RestApiServiceImpl());
        register("SwaggerService", new SwaggerServiceImpl());
        register("McpService", new McpServiceImpl());
        register("RestApiSdkService", new RestApiSdkServiceImpl());
        register("RestApiDemoService", new RestApiDemoServiceImpl());
        register("RestApiSaveService", new RestApiSaveService());
        addController(OpenApiSwaggerController.class);
        return RequestContext.get();
    }

    /**
     * Saves the records of a data file, an object of entity number to records, with the engine's own
     * map-to-object conversion, through the save operation (so its plug-ins run).
     */
    public static void loadData(String json) throws IOException {
        Map<String, List<Map<String, Object>>> data = MAPPER.readValue(json,
                new TypeReference<LinkedHashMap<String, List<Map<String, Object>>>>() { });
        for (Map.Entry<String, List<Map<String, Object>>> entity : data.entrySet()) {
            for (Map<String, Object> record : entity.getValue()) {
                DynamicObject obj = DynamicObjectUtil.map2Object(entity.getKey(), record);
                OperationResult result = OperationServiceHelper.executeOperate("save", entity.getKey(),
                        new DynamicObject[]{obj}, OperateOption.create());
                if (!result.isSuccess()) {
                    throw new IllegalStateException(result.toString());
                }
            }
        }
    }

    public static void register(String name, Object service) {
        SERVICES.put(name, service);
        DispatchServiceHelper.register(name, service);
    }

    private static void addController(Class<?> controller) {
        String base = "/" + controller.getAnnotation(ApiController.class).value()
                + controller.getAnnotation(ApiMapping.class).value();
        for (Method method : controller.getMethods()) {
            ApiGetMapping get = method.getAnnotation(ApiGetMapping.class);
            if (get != null) {
                CONTROLLER_ROUTES.put(base + "/" + get.value(), method);
            }
        }
    }

    /** A copy of the start's context on the calling thread, with the caller's address. */
    private static RequestContext enterContext(String loginIp) {
        RequestContext ctx = RequestContext.create(false);
        ctx.setAccountId(bootContext.getAccountId());
        ctx.setTenantId(bootContext.getTenantId());
        ctx.setUserId(bootContext.getUserId());
        ctx.setLang(bootContext.getLang());
        ctx.setLoginIP(loginIp);
        RequestContextCreator.restoreForMQ(ctx);
        return ctx;
    }

    public static Server serve(int port) throws Exception {
        Server server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ServletContextHandler handler = new ServletContextHandler();
        handler.addServlet(new ServletHolder(new Route(HostServer::gateway)), "/kapi/v3/*");
        handler.addServlet(new ServletHolder(new Route(HostServer::controller)), "/kapi/v2/*");
        handler.addServlet(new ServletHolder(new Route(HostServer::microService)), "/msvc/*");
        handler.addServlet(new ServletHolder(new Route(HostServer::task)), "/task/*");
        server.setHandler(handler);
        server.start();
        return server;
    }

    private static void gateway(HttpServletRequest req, WebContext web) throws Exception {
        RestApiService service = (RestApiService) SERVICES.get("RestApiService");
        web.writeResponse(service.dispatch(HttpMethod.get(req.getMethod()), req.getPathInfo(),
                web.getQueryParams(), web.getRequestBody(), web.getRequestHeaders(), true));
    }

    private static void controller(HttpServletRequest req, WebContext web) throws Exception {
        Method method = CONTROLLER_ROUTES.get(req.getPathInfo());
        if (method == null || !"GET".equals(req.getMethod())) {
            web.writeResponse(new RestApiResponse<>(HttpStatusCode.NOT_FOUND, null));
            return;
        }
        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
            args[i] = MAPPER.convertValue(req.getParameter(parameters[i].getName()),
                    MAPPER.constructType(parameters[i].getParameterizedType()));
        }
        Object result = method.invoke(method.getDeclaringClass().getDeclaredConstructor().newInstance(), args);
        web.writeResponse(RestApiResponse.ok(MAPPER.convertValue(result, Object.class)));
    }

    private static void microService(HttpServletRequest req, WebContext web) throws Exception {
        String[] names = req.getPathInfo().substring(1).split("/");
        List<Object> values = body(web, List.class);
        Object[] args = values == null ? new Object[0] : values.toArray();
        Object service = SERVICES.get(names[0]);
        if (service != null) {
            for (Method method : service.getClass().getMethods()) {
                if (method.getName().equals(names[1]) && method.getParameterCount() == args.length) {
                    for (int i = 0; i < args.length; i++) {
                        args[i] = MAPPER.convertValue(args[i],
                                MAPPER.constructType(method.getGenericParameterTypes()[i]));
                    }
                    break;
                }
            }
        }
        Object result = DispatchServiceHelper.invokeBOSService(null, names[0], names[1], args);
        web.writeResponse(RestApiResponse.ok(MAPPER.convertValue(result, Object.class)));
    }

    private static void task(HttpServletRequest req, WebContext web) throws Exception {
        AbstractTask task = (AbstractTask) Class.forName(req.getPathInfo().substring(1))
                .getDeclaredConstructor().newInstance();
        Map<String, Object> params = body(web, Map.class);
        task.execute(RequestContext.get(), params == null ? new LinkedHashMap<>() : params);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("progress", task.getProgress());
        result.put("progress_desc", task.getProgressDesc());
        result.put("custom_data", task.getCustomData());
        web.writeResponse(RestApiResponse.ok(result));
    }

    @SuppressWarnings("unchecked")
    private static <T> T body(WebContext web, Class<T> type) {
        Object body = web.getRequestBody();
        return body == null ? null : type.cast(body instanceof List ? new ArrayList<>((List<Object>) body) : body);
    }

    private interface Handler {
        void handle(HttpServletRequest req, WebContext web) throws Exception;
    }

    /** One route: a fresh context per request, and any failure written as the engine's error body. */
    private static class Route extends HttpServlet {
        private static final long serialVersionUID = 1L;
        private final transient Handler handler;

        Route(Handler handler) {
            this.handler = handler;
        }

        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            enterContext(req.getRemoteAddr());
            WebContext web = new WebContext(req, resp);
            try {
                handler.handle(req, web);
            } catch (Throwable e) {
                web.writeException(e instanceof InvocationTargetException ? e.getCause() : e);
            } finally {
                RequestContextCreator.restoreForMQ(null);
            }
        }
    }
}
