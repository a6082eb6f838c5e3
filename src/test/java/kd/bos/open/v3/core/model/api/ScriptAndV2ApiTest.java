/*
 * Script APIs (udf_script) and APIs made from v2 custom APIs, through the dispatch: a script's value,
 * $status and $head, <% %> expressions, the request digest of the call log, invokeMicroService2 with
 * and without a proxy user, the script error answers, and the v2 result turned into 200 or 400.
 */
package kd.bos.open.v3.core.model.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.host.HostServer;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.service.impl.RestApiServiceImpl;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

class ScriptAndV2ApiTest {

    private static final RestApiServiceImpl SERVICE = new RestApiServiceImpl();

    /** A micro-service that answers with its argument and the user it runs as. */
    public static class WhoService {
        public String who(String tag) {
            return tag + ":" + RequestContext.get().getUserId();
        }
    }

    /** A v2 Java custom API: adds one to n, fails without n. */
    public static class PlusOneApi {
        public Object invoke(Map<String, Object> params, Map<String, String> headers) {
            Object n = params.get("n");
            return n == null ? CustomApiResult.fail("NO_N", "n is missing")
                    : CustomApiResult.success(Collections.singletonMap("n", ((Number) n).intValue() + 1));
        }
    }

    @BeforeAll
    static void boot() throws Exception {
        HostServer.boot();
        HostServer.register("T6WhoService", new WhoService());
        HostServer.loadData(("{'bos_devportal_bizapp': [{'id': 'app6', 'number': 'app6'}],"
                + "'bos_user': [{'id': 600101, 'number': 't6u1', 'name': 'T6', 'username': 't6user', 'phone': '13600000601'}],"
                + "'openapi_scriptapi': [{'id': 600301, 'urlformat': '/t6/v2/echo', 'apiservicetype': '3',"
                + "  'script': 'if (params.x == \\u0027bad\\u0027) throw new Error(\\u0027bad x\\u0027); ({echo: params.x, org: headers[\\u0027X-BD-CTRL-ORGIDS\\u0027]})'}],"
                + "'openapi_customapi': [{'id': 600302, 'urlformat': '/t6/v2/plus', 'apiservicetype': '2',"
                + "  'classname': '" + PlusOneApi.class.getName() + "'}],"
                + "'open_rest_api': ["
                + api(600001, "/t6/calc/{name}", "POST", "udf_script", "$status = 201; $head = {'X-T6': 'yes'};"
                        + " ({greeting: 'hi ' + $path_params.name, sum: $query_params.a + $query_params.d + $body_params.b})",
                        ", 'req_digest': 'name=${$path_params.name} b=${$body_params.b}',"
                        + " 'open_rest_req_paths': [{'req_path_name': 'name', 'req_path_type': 'string'}],"
                        + " 'open_rest_req_querys': [{'req_query_name': 'a', 'req_query_type': 'integer'},"
                        + "   {'req_query_name': 'd', 'req_query_type': 'integer', 'req_query_default': '<% a * 10 %>'}],"
                        + " 'open_rest_req_body': [{'req_body_name': 'b', 'req_body_type': 'integer'}],"
                        + " 'open_rest_op_parameters': [{'op_param_name': 'e', 'op_param_value': '<% 6 * 7 %>'},"
                        + "   {'op_param_name': 'p', 'op_param_value': 'plain'}]") + ","
                + api(600002, "/t6/who", "GET", "udf_script",
                        "invokeMicroService2('bos', 'app6', 'T6WhoService', 'who', 'x', $query_params.u)", QUERY_U) + ","
                + api(600003, "/t6/fail", "GET", "udf_script", "$query_params.u == 'throw' ? (function () { throw new Error('t6 broke'); })()"
                        + " : $query_params.u == 'stub' ? HttpGet('http://127.0.0.1/') : $query_params.u == 'args' ? invokeMicroService2('bos')"
                        + " : ($head = 'x')", QUERY_U) + ","
                + api(600004, "/t6/v2get", "GET", "v2_custom_script", null,
                        ", 'v2api_type': 'openapi_scriptapi', 'v2api': {'id': 600301},"
                        + " 'open_rest_req_querys': [{'req_query_name': 'x', 'req_query_type': 'string'}]") + ","
                + api(600005, "/t6/v2post", "POST", "v2_custom_java", null,
                        ", 'v2api_type': 'openapi_customapi', 'v2api': {'id': 600302},"
                        + " 'open_rest_req_body': [{'req_body_name': 'n', 'req_body_type': 'integer'}]") + "]}").replace('\'', '"'));
    }

    private static final String QUERY_U = ", 'open_rest_req_querys': [{'req_query_name': 'u', 'req_query_type': 'string'}]";

    private static String api(long id, String path, String method, String type, String script, String more) {
        return "{'id': " + id + ", 'number': 't6_" + id + "', 'app': {'id': 'app6'}, 'type': '" + type + "', 'enable': '1',"
                + " 'method': '" + method + "', 'resource_path': '" + path + "'"
                + (script == null ? "" : ", 'udf_script_tag': '" + script.replace("'", "\\u0027") + "'") + more + "}";
    }

    private static RestApiResponse<Object> call(HttpMethod method, String path, Map<String, Object> query, Object body) {
        // the gateway hands read-only query and header maps
        return SERVICE.dispatch(method, path, Collections.unmodifiableMap(query), body,
                Collections.unmodifiableMap(new HashMap<>()), true);
    }

    private static Map<String, Object> query(String name, Object value) {
        return Collections.singletonMap(name, value);
    }

    @SuppressWarnings("unchecked")
    private static String message(RestApiResponse<Object> response) {
        return String.valueOf(((Map<String, Object>) response.getBody()).get("error_message"));
    }

    @Test
    void scriptApiComputesFromPathQueryAndBodyWithItsStatusHeadAndDigest() {
        RestApiResponse<Object> r = call(HttpMethod.POST, "/app6/t6/calc/bob", query("a", "2"), Collections.singletonMap("b", 5));
        assertEquals(HttpStatusCode.CREATED, r.getStatus());
        assertEquals("yes", r.getHeaders().get("X-T6"));
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("greeting", "hi bob");
        expected.put("sum", 27);
        assertEquals(expected, r.getBody());
        assertEquals("name=bob b=5", QueryServiceHelper.queryOne("open_rest_api_log_new", "request_params",
                new QFilter("api_number", "=", "t6_600001").toArray()).getString("request_params"));
    }

    @Test
    void opParametersAreEvaluatedAsScript() {
        Map<String, String> params = new ScriptApi(BusinessDataServiceHelper.loadSingle(600001L, "open_rest_api")).getOpParameters();
        assertEquals("42", params.get("e"));
        assertEquals("plain", params.get("p"));
    }

    @Test
    void invokeMicroService2RunsAsTheProxyUserAndRestoresTheCaller() {
        String caller = RequestContext.get().getUserId();
        assertEquals("x:" + caller, call(HttpMethod.GET, "/app6/t6/who", new HashMap<>(), null).getBody());
        assertEquals("x:600101", call(HttpMethod.GET, "/app6/t6/who", query("u", "t6user"), null).getBody());
        assertEquals("x:600101", call(HttpMethod.GET, "/app6/t6/who", query("u", "13600000601"), null).getBody());
        assertEquals(caller, RequestContext.get().getUserId());
        RestApiResponse<Object> unknown = call(HttpMethod.GET, "/app6/t6/who", query("u", "nobody6"), null);
        assertEquals(HttpStatusCode.BAD_REQUEST, unknown.getStatus());
        assertTrue(message(unknown).contains("nobody6"));
        assertEquals(caller, RequestContext.get().getUserId());
    }

    @Test
    void scriptFailuresAnswer500WithTheErrorBody() {
        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("throw", "t6 broke");
        expected.put("stub", "Unsupported function : HttpGet");
        expected.put("args", "cloudId, appId, serviceName, method");
        expected.put("head", "$head");
        for (Map.Entry<String, String> e : expected.entrySet()) {
            RestApiResponse<Object> r = call(HttpMethod.GET, "/app6/t6/fail", query("u", e.getKey()), null);
            assertEquals(HttpStatusCode.INTERNAL_SERVER_ERROR, r.getStatus(), e.getKey());
            assertTrue(message(r).contains(e.getValue()), message(r));
        }
    }

    @Test
    void v2CustomApisAnswerTheirResultOr400() {
        // the feature header is handed on to the v2 API though the API defines no such header
        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("echo", "hi");
        expected.put("org", "7");
        assertEquals(expected, SERVICE.dispatch(HttpMethod.GET, "/app6/t6/v2get", query("x", "hi"), null,
                new HashMap<>(Collections.singletonMap("X-BD-CTRL-ORGIDS", "7")), true).getBody());
        RestApiResponse<Object> bad = call(HttpMethod.GET, "/app6/t6/v2get", query("x", "bad"), null);
        assertEquals(HttpStatusCode.BAD_REQUEST, bad.getStatus());
        assertTrue(message(bad).contains("bad x"));
        assertEquals(Collections.singletonMap("n", 4), call(HttpMethod.POST, "/app6/t6/v2post", new HashMap<>(),
                new HashMap<>(Collections.singletonMap("n", 3))).getBody());
        RestApiResponse<Object> failed = call(HttpMethod.POST, "/app6/t6/v2post", new HashMap<>(), new HashMap<>());
        assertEquals(HttpStatusCode.BAD_REQUEST, failed.getStatus());
        assertEquals("NO_N", ((Map<?, ?>) failed.getBody()).get("error_code"));
    }
}
