/*
 * The v2 controller's swagger document: the v2 APIs whose urlformat equals the trimmed url, each
 * method at that path with its headers, query parameters or body and response, and the
 * PARAM_MISSING and NOT_FOUND results.
 */
package kd.bos.open.v3.core.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostServer;
import kd.bos.openapi.common.result.CustomApiResult;

@SuppressWarnings("unchecked")
class OpenApiSwaggerControllerTest {

    private static final OpenApiSwaggerController CONTROLLER = new OpenApiSwaggerController();

    @BeforeAll
    static void boot() throws Exception {
        HostServer.boot();
        HostServer.loadData("""
            {"bos_devportal_bizapp": [{"id": "app8", "number": "app8", "name": "App 8"}],
             "openapi_apilist": [
              {"id": 800030, "number": "v2q8", "name": "V2 query 8", "urlformat": "/v2/app8/h8/doc", "httpmethod": "0",
               "apiservicetype": "0", "operation": "query", "appid": {"id": "app8"},
               "headerentryentity": [{"headername": "X-Tenant", "headervalue": "t1"}],
               "bodyentryentity": [{"id": 800131, "pid": 0, "paramname": "code", "paramtype": "String", "must": true}],
               "respentryentity": [{"id": 800132, "pid": 0, "respparamname": "total", "respparamtype": "Integer"}]},
              {"id": 800031, "number": "v2s8", "name": "V2 save 8", "urlformat": "/v2/app8/h8/doc", "httpmethod": "1",
               "apiservicetype": "2", "appid": {"id": "app8"},
               "bodyentryentity": [{"id": 800133, "pid": 0, "paramname": "item", "paramtype": "Object", "must": true},
                                   {"id": 800134, "pid": 800133, "paramname": "qty", "paramtype": "Integer", "must": true},
                                   {"id": 800135, "pid": 0, "paramname": "$key$", "paramtype": "String"}],
               "respentryentity": [{"id": 800136, "pid": 0, "respparamname": "ok", "respparamtype": "Boolean"}]}]}""");
    }

    private static Map<String, Object> at(Object map, String... keys) {
        Object value = map;
        for (String key : keys) {
            value = ((Map<String, Object>) value).get(key);
        }
        return (Map<String, Object>) value;
    }

    @Test
    void documentOfTheV2ApisAtTheTrimmedUrl() {
        CustomApiResult<Map<String, Object>> result = CONTROLLER.getV2ApiSwaggerDoc(" /v2/app8/h8/doc ");
        assertTrue(result.isStatus());
        Map<String, Object> path = at(result.getData(), "paths", "/v2/app8/h8/doc");
        assertEquals(Set.of("get", "post"), path.keySet());
        // GET: the header row, the body rows as query parameters and the paging of an operation query.
        List<Map<String, Object>> params = (List<Map<String, Object>>) at(path, "get").get("parameters");
        assertEquals(List.of("X-Tenant@header", "code@query", "pageSize@query", "pageNo@query"),
                params.stream().map(p -> p.get("name") + "@" + p.get("in")).collect(Collectors.toList()));
        assertEquals(Set.of("filter", "lastPage", "pageNo", "pageSize", "rows", "totalCount"), at(path, "get", "responses",
                "200", "content", "application/json", "schema", "properties", "data", "properties").keySet());
        // POST of a custom function: nested body without the reserved rows, response rows as the root.
        Map<String, Object> body = at(path, "post", "requestBody", "content", "application/json", "schema");
        assertEquals(Set.of("item"), at(body, "properties").keySet());
        assertEquals(List.of("qty"), at(body, "properties", "item").get("required"));
        assertEquals(Set.of("ok"), at(path, "post", "responses", "200", "content", "application/json", "schema",
                "properties").keySet());
    }

    @Test
    void blankOrUnknownUrlAnswersWithItsErrorCode() {
        for (String url : new String[]{null, " "}) {
            CustomApiResult<Map<String, Object>> blank = CONTROLLER.getV2ApiSwaggerDoc(url);
            assertFalse(blank.isStatus());
            assertEquals(List.of("PARAM_MISSING", "url不能为空"), List.of(blank.getErrorCode(), blank.getMessage()));
        }
        CustomApiResult<Map<String, Object>> none = CONTROLLER.getV2ApiSwaggerDoc("/v2/app8/h8");
        assertEquals(List.of("NOT_FOUND", "未找到与该url匹配的v2 API"), List.of(none.getErrorCode(), none.getMessage()));
    }
}
