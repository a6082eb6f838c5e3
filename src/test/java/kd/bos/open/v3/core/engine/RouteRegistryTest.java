/*
 * Routing of stored APIs: an enabled open_rest_api record saved through SaveServiceHelper is found
 * under its app's path with its path variables; a disabled one is not routed; an unknown path
 * answers 404 and a known path with another method 405.
 */
package kd.bos.open.v3.core.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostServer;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.common.http.HttpStatusCode;

/**
 * Two APIs of app34 are loaded once: an enabled one with two path variables and a disabled one.
 */
class RouteRegistryTest {

    @BeforeAll
    static void save() throws Exception {
        HostServer.boot();
        HostServer.loadData("""
            {"bos_devportal_bizapp": [{"id": "app34", "number": "app34", "name": "app34"}],
             "open_rest_api": [
              {"id": 301001, "number": "rr34_item", "app": {"id": "app34"}, "type": "udf_script", "enable": "1",
               "method": "GET", "resource_path": "/rr/items/{id}/lines/{line}", "udf_script_tag": "1"},
              {"id": 301002, "number": "rr34_off", "app": {"id": "app34"}, "type": "udf_script", "enable": "0",
               "method": "GET", "resource_path": "/rr/off", "udf_script_tag": "1"}]}""");
        // Cleared after loading so that no handler registered before this data is used by the
        // lookups below.
        RouteRegistry.clearHandlers();
    }

    @Test
    void savedEnabledApiIsRoutedWithPathVariables() {
        // "a%20b" comes back percent-decoded as "a b"; values stay strings here, since typing is
        // left to Request.formatPath.
        MatchHandler handler = RouteRegistry.findHandlerMapping("/app34/rr/items/42/lines/a%20b", HttpMethod.GET);
        assertEquals(Map.of("id", "42", "line", "a b"), handler.getPathVariables());
        assertEquals(301001L, handler.getRestApi().getResourcePk());
    }

    @Test
    void unknownOrDisabledPathIs404AndOtherMethodIs405() {
        assertStatus(HttpStatusCode.NOT_FOUND, "/app34/rr/nothing", HttpMethod.GET);
        // /rr/off is stored but disabled, so it answers like an unknown path.
        assertStatus(HttpStatusCode.NOT_FOUND, "/app34/rr/off", HttpMethod.GET);
        // The path matches a GET route, so POST gets 405 rather than 404.
        assertStatus(HttpStatusCode.METHOD_NOT_ALLOWED, "/app34/rr/items/42/lines/1", HttpMethod.POST);
    }

    private static void assertStatus(HttpStatusCode status, String path, HttpMethod method) {
        // A failed lookup throws a RestApiException that carries the status, rather than returning
        // null.
        RestApiException e = assertThrows(RestApiException.class, () -> RouteRegistry.findHandlerMapping(path, method));
        assertEquals(status, e.getHttpStatusCode());
    }
}
