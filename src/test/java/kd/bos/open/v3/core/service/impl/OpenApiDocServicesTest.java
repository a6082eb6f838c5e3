/*
 * The document services on records of app8: SwaggerService.getInfo (the paths, parameters, bodies and
 * responses of each API, the group/bizcloud/ids selection, the system-API filter and the argument
 * errors), McpService, RestApiService.saveByV2CustomApi, RestApiDemoService.testV3Ex, and the
 * engine's preset inner APIs /open/swagger/info and /open/mcp_service/... through the gateway.
 */
package kd.bos.open.v3.core.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostServer;
import kd.bos.open.v3.common.exception.InvalidRequestException;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.engine.RouteRegistry;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * The casts of generic document maps and lists throughout, including in at, are unchecked. The
 * shared records put app8 in cloud8 and put 800010, 800011 and the system API 800012 in group
 * 800001, while 800013 is in no group.
 */
@SuppressWarnings("unchecked")
class OpenApiDocServicesTest {

    /**
     * The services are called directly as plain objects. REST also serves as the gateway through
     * dispatch.
     */
    private static final SwaggerServiceImpl SWAGGER = new SwaggerServiceImpl();
    private static final McpServiceImpl MCP = new McpServiceImpl();
    private static final RestApiServiceImpl REST = new RestApiServiceImpl();

    @BeforeAll
    static void boot() throws Exception {
        HostServer.boot();
        // 800012 is marked is_sys_api to test the system filter. 800013 calls testV3Ex with status
        // 409 through invokeMicroService2. The MCP server 800021 is disabled, and 800022 and
        // 800023 share one number to provoke the duplicate error. The v2 sources 800040 (a script)
        // and 800041 (a Java class) are turned into REST APIs by saveByV2CustomApi in the tests,
        // not loaded as such.
        HostServer.loadData("""
            {"bos_devportal_bizcloud": [{"id": "cloud8", "number": "cloud8", "name": "Cloud 8"}],
             "bos_devportal_bizapp": [{"id": "app8", "number": "app8", "name": "App 8", "bizcloud": {"id": "cloud8"}}],
             "bos_entityobject": [{"id": "bos_org", "number": "bos_org"}],
             "open_customgroup": [{"id": 800001, "number": "grp8"}],
             "open_rest_api": [
              {"id": 800010, "number": "h8_item", "name": "Item 8", "description": "an item", "app": {"id": "app8"},
               "group": {"id": 800001}, "resource_path": "/h8/items/{code}", "method": "POST", "type": "udf_script",
               "udf_script_tag": "({greeting: 'hi ' + $path_params.code})",
               "open_rest_req_paths": [{"req_path_name": "code", "req_path_type": "string", "req_path_required": true}],
               "open_rest_req_querys": [{"req_query_name": "times", "req_query_type": "integer", "req_query_example": "2"}],
               "open_rest_req_head": [{"req_head_name": "X-Tenant", "req_head_type": "string"}],
               "open_rest_req_body": [{"id": 800101, "pid": 0, "req_body_name": "item", "req_body_type": "object", "req_body_required": true},
                                      {"id": 800102, "pid": 800101, "req_body_name": "qty", "req_body_type": "integer"}],
               "open_rest_resp_body": [{"id": 800103, "pid": 0, "resp_body_name": "greeting", "resp_body_type": "string"}]},
              {"id": 800011, "number": "h8_create", "app": {"id": "app8"}, "group": {"id": 800001}, "type": "entity_action",
               "bizobject": {"id": "bos_org"}, "operation_number": "create_one", "method": "POST", "resource_path": "/h8/orgs"},
              {"id": 800012, "number": "h8_sys", "app": {"id": "app8"}, "group": {"id": 800001}, "is_sys_api": "1",
               "resource_path": "/h8/sys", "method": "GET", "type": "udf_script", "udf_script_tag": "1"},
              {"id": 800013, "number": "h8_err", "app": {"id": "app8"}, "resource_path": "/h8/err", "method": "GET",
               "type": "udf_script",
               "udf_script_tag": "invokeMicroService2('bos', 'open', 'RestApiDemoService', 'testV3Ex', [409, 'taken 8', 'H8_CONFLICT'])"}],
             "open_mcp_server": [
              {"id": 800020, "number": "mcp8", "name": "MCP 8", "remark": "tools", "enable": "1",
               "open_mcp_tools": [{"rest_api": {"id": 800010}}, {"rest_api": {"id": 800013}}]},
              {"id": 800021, "number": "mcp8off", "name": "MCP off", "enable": "0", "open_mcp_tools": []},
              {"id": 800022, "number": "mcp8dup", "enable": "1"}, {"id": 800023, "number": "mcp8dup", "enable": "1"}],
             "openapi_scriptapi": [
              {"id": 800040, "number": "h8sum", "name": "Sum 8", "urlformat": "/v2/app8/h8/sum", "httpmethod": "1",
               "apiservicetype": "3", "appid": {"id": "app8"}, "script": "({sum: params.a.x + params.b})",
               "bodyentryentity": [{"id": 800141, "pid": 0, "paramname": "a", "paramtype": "Object", "must": true},
                                   {"id": 800142, "pid": 800141, "paramname": "x", "paramtype": "Integer", "must": true},
                                   {"id": 800143, "pid": 0, "paramname": "b", "paramtype": "Integer", "example": "2"}],
               "respentryentity": [{"id": 800144, "pid": 0, "respparamname": "sum", "respparamtype": "Integer"}]}],
             "openapi_customapi": [
              {"id": 800041, "number": "h8jget", "name": "Java get 8", "urlformat": "/v2/app8/h8/jget", "httpmethod": "0",
               "apiservicetype": "2", "appid": {"id": "app8"}, "classname": "none",
               "headerentryentity": [{"headername": "accessToken"}, {"headername": "X-Tenant", "headervalue": "t1"}],
               "bodyentryentity": [{"id": 800151, "pid": 0, "paramname": "ids", "paramtype": "List<Long>", "is_req_mul_value": true}],
               "respentryentity": [{"id": 800152, "pid": 0, "respparamname": "status", "respparamtype": "Boolean"},
                                   {"id": 800153, "pid": 0, "respparamname": "errorCode", "respparamtype": "String"},
                                   {"id": 800154, "pid": 0, "respparamname": "message", "respparamtype": "String"},
                                   {"id": 800155, "pid": 0, "respparamname": "data", "respparamtype": "Object", "is_resp_mul_value": true},
                                   {"id": 800156, "pid": 800155, "respparamname": "name", "respparamtype": "String"}]}]}""");
        RouteRegistry.clearHandlers();
    }

    /**
     * Walks nested maps key by key and casts the result. With no keys it only casts the argument,
     * as at(body) does. A missing last key gives null, and a missing intermediate key throws
     * NullPointerException on the next get.
     */
    private static Map<String, Object> at(Object map, String... keys) {
        Object value = map;
        for (String key : keys) {
            value = ((Map<String, Object>) value).get(key);
        }
        return (Map<String, Object>) value;
    }

    /**
     * Sends a GET through the full dispatch with no body and empty headers.
     */
    private static RestApiResponse<Object> get(String path, Map<String, Object> query) {
        return REST.dispatch(HttpMethod.GET, path, query, null, Collections.emptyMap(), true);
    }

    @Test
    void documentOfAGroupComesOutOfEachApiRecord() {
        // Group 800001 holds three APIs, but the system API 800012 is filtered out, so two paths
        // remain. Each path is the app number followed by the API's resource path.
        Map<String, Object> doc = SWAGGER.getInfo(800001L, null, "group");
        assertEquals(Set.of("/app8/h8/items/{code}", "/app8/h8/orgs"), at(doc, "paths").keySet());
        Map<String, Object> op = at(doc, "paths", "/app8/h8/items/{code}", "post");
        assertEquals("Item 8", op.get("summary"));
        List<Map<String, Object>> params = (List<Map<String, Object>>) op.get("parameters");
        // List equality also checks the order in which parameters come out: path, then header,
        // then query.
        assertEquals(List.of("code@path", "X-Tenant@header", "times@query"),
                params.stream().map(p -> p.get("name") + "@" + p.get("in")).collect(Collectors.toList()));
        Map<String, Object> body = at(op, "requestBody", "content", "application/json", "schema");
        // Only item is required, because only its entry sets req_body_required. qty carries no
        // flag.
        assertEquals(List.of("item"), body.get("required"));
        assertEquals("integer", at(body, "properties", "item", "properties", "qty").get("type"));
        assertEquals("string", at(op, "responses", "200", "content", "application/json", "schema", "properties", "greeting").get("type"));
        // Error responses and the entity action's created response refer to HttpStatusUtil's templates.
        assertEquals("#/components/responses/400", at(op, "responses", "400").get("$ref"));
        // The entity action's 201 refers to a template named after its operation, and the
        // templates are listed under components.
        assertEquals("#/components/responses/create_one_201",
                at(doc, "paths", "/app8/h8/orgs", "post", "responses", "201").get("$ref"));
        assertTrue(at(doc, "components", "responses").keySet().containsAll(Set.of("400", "500", "create_one_201")));
    }

    @Test
    void selectionByBizcloudOrIdsAndTheSystemApiFilter() {
        // The cloud is selected by its id string, unlike the group's numeric id. Its paths include
        // 800013, which is in no group, and still exclude the system API.
        Map<String, Object> cloud = SWAGGER.getInfo("cloud8", null, "bizcloud");
        Set<String> cloudPaths = at(cloud, "paths").keySet();
        assertTrue(cloudPaths.containsAll(Set.of("/app8/h8/items/{code}", "/app8/h8/err")) && !cloudPaths.contains("/app8/h8/sys"));
        assertEquals("app8", ((List<Map<String, Object>>) cloud.get("tags")).get(0).get("name"));
        // Given ids win over the group and skip the filter.
        assertEquals(Set.of("/app8/h8/sys"), at(SWAGGER.getInfo(1L, List.of(800012L), "group"), "paths").keySet());
        // The is_view_sysapi property lifts the system filter. It is cleared in finally so later
        // calls in the same JVM see the filter again.
        System.setProperty("is_view_sysapi", "true");
        try {
            assertTrue(at(SWAGGER.getInfo(800001L, null, "group"), "paths").containsKey("/app8/h8/sys"));
        } finally {
            System.clearProperty("is_view_sysapi");
        }
    }

    @Test
    void argumentErrorsAnswerWithTheirMessages() {
        // A null groupId with type group is rejected before any lookup.
        assertEquals("groupId 不能为空",
                assertThrows(InvalidRequestException.class, () -> SWAGGER.getInfo(null, null, "group")).getMessage());
        assertEquals("type 不能为空",
                assertThrows(InvalidRequestException.class, () -> SWAGGER.getInfo(800001L, null, "")).getMessage());
        // The type is matched case-sensitively: Group gets the same message as an empty type.
        assertEquals("type 不能为空",
                assertThrows(InvalidRequestException.class, () -> SWAGGER.getInfo(800001L, null, "Group")).getMessage());
    }

    @Test
    void mcpServersAreTheEnabledRecordsWithTheDocumentOfTheirTools() {
        // The list holds enabled servers only.
        List<Object> numbers = MCP.findList().stream().map(m -> m.get("number")).collect(Collectors.toList());
        assertTrue(numbers.contains("mcp8") && !numbers.contains("mcp8off"));
        Map<String, Object> server = MCP.find("mcp8");
        // desc is taken from the record's remark.
        assertEquals(List.of("mcp8", "MCP 8", "tools"), List.of(server.get("number"), server.get("name"), server.get("desc")));
        // The server's document is titled with the server number, and its paths are those of its
        // tools 800010 and 800013.
        assertEquals("mcp8", at(server, "doc", "info").get("title"));
        assertEquals(Set.of("/app8/h8/items/{code}", "/app8/h8/err"), at(server, "doc", "paths").keySet());
        // Lookup by number skips a disabled server, while findById returns it.
        assertNull(MCP.find("mcp8off"));
        assertEquals("mcp8off", MCP.findById(800021L).get("number"));
        // Two enabled records with one number make find fail with 400 and a message naming the
        // number.
        RestApiException dup = assertThrows(RestApiException.class, () -> MCP.find("mcp8dup"));
        assertEquals(HttpStatusCode.BAD_REQUEST, dup.getHttpStatusCode());
        assertEquals("根据编码mcp8dup找到了多个MCP服务配置，请检查。", dup.getMessage());
    }

    @Test
    void demoExceptionBecomesTheErrorResponseAlsoThroughAScript() {
        // testV3Ex throws a RestApiException with the given status. A code that is not an HTTP
        // status, such as 999, throws IllegalArgumentException naming it.
        RestApiException direct = assertThrows(RestApiException.class,
                () -> new RestApiDemoServiceImpl().testV3Ex(409, "taken 8", "H8_CONFLICT"));
        assertEquals(HttpStatusCode.CONFLICT, direct.getHttpStatusCode());
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> new RestApiDemoServiceImpl().testV3Ex(999, "odd", "E1")).getMessage().contains("999"));
        // The script raises the same exception through invokeMicroService2, and the gateway turns
        // it into a 409 response whose body carries error_code and error_message.
        RestApiResponse<Object> viaScript = get("/app8/h8/err", Collections.emptyMap());
        assertEquals(HttpStatusCode.CONFLICT, viaScript.getStatus());
        assertEquals("H8_CONFLICT", at(viaScript.getBody()).get("error_code"));
        assertEquals("taken 8", at(viaScript.getBody()).get("error_message"));
    }

    @Test
    void v2CustomApiBecomesARestApiThatRoutesOnceEnabled() {
        // Saving the same source again yields the same record id.
        long id = REST.saveByV2CustomApi(800040L, "openapi_scriptapi");
        assertEquals(id, REST.saveByV2CustomApi(800040L, "openapi_scriptapi"));
        DynamicObject api = BusinessDataServiceHelper.loadSingle(id, "open_rest_api");
        // The source's number, not its urlformat, gives the resource path. The record is saved
        // disabled.
        assertEquals(List.of("v2_custom_script", "POST", "/h8sum", "0"),
                List.of(api.getString("type"), api.getString("method"), api.getString("resource_path"), api.getString("enable")));
        // Enabled through the enable operation so that the dispatch below routes to it.
        assertTrue(OperationServiceHelper.executeOperate("enable", "open_rest_api", new Object[]{id},
                OperateOption.create()).isSuccess());
        String path = RestApiUtil.getRelativePath(api);
        RestApiResponse<Object> sum = REST.dispatch(HttpMethod.POST, path, Collections.emptyMap(),
                Map.of("a", Map.of("x", 3), "b", 4), Collections.emptyMap(), true);
        assertEquals(Map.of("sum", 7), sum.getBody());
        // Without a, which the source marks as must, the request is rejected with 400.
        assertEquals(HttpStatusCode.BAD_REQUEST, REST.dispatch(HttpMethod.POST, path, Collections.emptyMap(),
                Map.of("b", 4), Collections.emptyMap(), true).getStatus());
    }

    @Test
    void getV2ApiTakesQueryAndHeadersAndUnwrapsTheDataOfItsResult() {
        // Builds the REST API from the Java source 800041, whose httpmethod is 0 unlike the
        // script's 1.
        DynamicObject api = BusinessDataServiceHelper.loadSingle(REST.saveByV2CustomApi(800041L, "openapi_customapi"), "open_rest_api");
        assertEquals("v2_custom_java", api.getString("type"));
        // accessToken is dropped from the headers and X-Tenant kept.
        assertEquals(List.of("X-Tenant"), api.getDynamicObjectCollection("open_rest_req_head").stream()
                .map(h -> h.getString("req_head_name")).collect(Collectors.toList()));
        // The List<Long> body field with is_req_mul_value becomes an array query parameter of type
        // long.
        DynamicObject ids = api.getDynamicObjectCollection("open_rest_req_querys").get(0);
        assertEquals(List.of("ids", "long", true), List.of(ids.getString("req_query_name"),
                ids.getString("req_query_type"), ids.getBoolean("req_query_is_array")));
        // data is multi-valued, so the root is an array. Only data's child name remains as a
        // response field, and status, errorCode, message and the data wrapper are dropped.
        assertEquals("array", api.getString("resp_body_root_type"));
        assertEquals(List.of("name"), api.getDynamicObjectCollection("open_rest_resp_body").stream()
                .map(r -> r.getString("resp_body_name")).collect(Collectors.toList()));
    }

    @Test
    void innerApisAnswerThroughTheGateway() {
        // The inner API takes groupId and type as query strings and returns the same paths as the
        // direct call.
        RestApiResponse<Object> doc = get("/open/swagger/info", Map.of("groupId", "800001", "type", "group"));
        assertEquals(Set.of("/app8/h8/items/{code}", "/app8/h8/orgs"), at(doc.getBody(), "paths").keySet());
        // Without groupId the argument error becomes a 400 whose error_message is the service's
        // message.
        RestApiResponse<Object> missing = get("/open/swagger/info", Map.of("type", "group"));
        assertEquals(HttpStatusCode.BAD_REQUEST, missing.getStatus());
        assertEquals("groupId 不能为空", at(missing.getBody()).get("error_message"));
        // The MCP list, lookup by number and lookup by id are each reached by path.
        assertTrue(((List<Map<String, Object>>) get("/open/mcp_service/list", Collections.emptyMap()).getBody())
                .stream().anyMatch(m -> "mcp8".equals(m.get("number"))));
        assertEquals("MCP 8", at(get("/open/mcp_service/mcp8", Collections.emptyMap()).getBody()).get("name"));
        assertEquals("mcp8", at(get("/open/mcp_service/id/800020", Collections.emptyMap()).getBody()).get("number"));
    }
}
