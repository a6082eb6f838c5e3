/*
 * Request formatting of a stored API: path, query, header and body values become their field types,
 * absent values take their defaults (a <% %> default is evaluated over the query), and a missing
 * required value, a wrong type or a constraint breach is refused with 400 naming the field.
 */
package kd.bos.open.v3.core.model.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostServer;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * One POST API with path, query, header and body definitions, loaded once; each format method is
 * tested alone.
 */
class RequestTest {

    private static Request request;

    @BeforeAll
    static void save() throws Exception {
        HostServer.boot();
        HostServer.loadData("""
            {"bos_devportal_bizapp": [{"id": "app34", "number": "app34", "name": "app34"}],
             "open_rest_api": [{"id": 304001, "number": "rq34", "app": {"id": "app34"}, "type": "udf_script",
              "enable": "0", "method": "POST", "resource_path": "/rq/{id}", "udf_script_tag": "1",
              "open_rest_req_paths": [{"req_path_name": "id", "req_path_type": "long", "req_path_required": true}],
              "open_rest_req_querys": [
               {"req_query_name": "n", "req_query_type": "integer", "req_query_default": "5", "req_query_ext": "{\\"maximum\\": 9}"},
               {"req_query_name": "twice", "req_query_type": "integer", "req_query_default": "<% n * 2 %>"},
               {"req_query_name": "tags", "req_query_type": "string", "req_query_is_array": true}],
              "open_rest_req_head": [{"req_head_name": "k", "req_head_type": "long", "req_head_required": true},
               {"req_head_name": "d", "req_head_type": "date"}],
              "open_rest_req_body": [
               {"id": 304011, "pid": 0, "req_body_name": "s", "req_body_type": "string", "req_body_ext": "{\\"min_length\\": 2, \\"max_length\\": 4}"},
               {"id": 304012, "pid": 0, "req_body_name": "t", "req_body_type": "datetime"},
               {"id": 304013, "pid": 0, "req_body_name": "m", "req_body_type": "decimal"},
               {"id": 304014, "pid": 0, "req_body_name": "flag", "req_body_type": "boolean", "req_body_default": "true"},
               {"id": 304015, "pid": 0, "req_body_name": "rows", "req_body_type": "object", "req_body_is_array": true},
               {"id": 304016, "pid": 304015, "req_body_name": "qty", "req_body_type": "integer", "req_body_required": true},
               {"id": 304017, "pid": 304015, "req_body_name": "note", "req_body_type": "string", "req_body_default": "x"},
               {"id": 304018, "pid": 0, "req_body_name": "ml", "req_body_type": "multi_language"}]}]}""");
        // The Request comes from the cached API; the API being disabled does not stop it from
        // being built.
        request = RestApiUtil.get(304001L).getRequest();
    }

    @Test
    void formatsEachPartToItsTypeAndFillsDefaults() {
        // Type long turns "42" into a Long.
        assertEquals(Map.of("id", 42L), request.formatPath(Map.of("id", "42")));
        // n=3 is within maximum 9; twice is absent, so its default <% n * 2 %> is evaluated over
        // the formatted query, giving 6; a single tags value becomes a list because tags is an
        // array field.
        assertEquals(Map.of("n", 3, "twice", 6, "tags", List.of("a")), request.formatQueryParam(new HashMap<>(Map.of("n", "3", "tags", "a"))));
        // n is absent and takes default 5; a supplied twice of "1" is used instead of the
        // expression; tags "*" is kept as a plain string.
        assertEquals(Map.of("n", 5, "twice", 1, "tags", "*"), request.formatQueryParam(Map.of("twice", "1", "tags", "*")));
        // A date becomes a Timestamp at UTC midnight, and a header the API does not define is
        // dropped.
        assertEquals(Map.of("k", 7L, "d", Timestamp.from(Instant.parse("2024-02-29T00:00:00Z"))),
                request.formatHeaders(Map.of("k", "7", "d", "2024-02-29", "other", "dropped")));

        // s is within its length bounds of 2 to 4; m keeps its scale as 12.50; flag is absent and
        // gets its default true; each row is formatted, qty to 3 and note to its default "x"; the
        // multi_language map passes as given.
        Map<String, Object> body = Map.of("s", "abc", "t", "2024-02-29T13:45:10.123Z", "m", "12.50",
                "rows", List.of(Map.of("qty", "3")), "ml", Map.of("zh_CN", "x"));
        Map<String, Object> formatted = Map.of("s", "abc", "t", Timestamp.from(Instant.parse("2024-02-29T13:45:10.123Z")),
                "m", new BigDecimal("12.50"), "flag", true, "rows", List.of(Map.of("qty", 3, "note", "x")), "ml", Map.of("zh_CN", "x"));
        assertEquals(formatted, request.formatBody(body));

        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(304001L, "open_rest_api");
        // Setting the root type to array, without saving, makes formatBody expect a list and
        // format each element.
        cfg.set("req_body_root_type", "array");
        assertEquals(List.of(formatted), new Request(HttpMethod.POST, cfg).formatBody(List.of(body)));
        // For a GET request formatBody returns null even when a body is given.
        assertNull(new Request(HttpMethod.GET, cfg).formatBody(body));
    }

    @Test
    void refusesMissingWrongTypeAndConstraintBreachWith400NamingTheField() {
        // id is a required path value and is missing.
        assertRefused("id", () -> request.formatPath(Map.of()));
        assertRefused("k", () -> request.formatHeaders(Map.of("k", "x")));
        // 12 is above the maximum of 9 set in req_query_ext.
        assertRefused("n", () -> request.formatQueryParam(Map.of("n", "12")));
        // A length of 1 is below min_length 2.
        assertRefused("s", () -> request.formatBody(Map.of("s", "a")));
        assertRefused("t", () -> request.formatBody(Map.of("t", "yesterday")));
        // The missing required qty inside rows is named by its dotted path.
        assertRefused("rows.qty", () -> request.formatBody(Map.of("rows", List.of(Map.of("note", "y")))));
        // An element that is not an object is refused under the array field's name.
        assertRefused("rows", () -> request.formatBody(Map.of("rows", List.of(5))));
    }

    private static void assertRefused(String field, Executable format) {
        // Any RuntimeException is turned into a response through buildResponse, and its error
        // message must name the field inside 【】.
        RestApiResponse<Object> response = RestApiUtil.buildResponse(assertThrows(RuntimeException.class, format));
        assertEquals(HttpStatusCode.BAD_REQUEST, response.getStatus());
        String message = (String) ((Map<?, ?>) response.getBody()).get("error_message");
        assertTrue(message.contains("【" + field + "】"), message);
    }
}
