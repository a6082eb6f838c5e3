/*
 * The gateway rules of the dispatch: 404 and 405 with the JSON error body, the licence refusal of
 * entity-action APIs, the debug log header, the payload limit, and routing of an API enabled while
 * the program runs.
 */
package kd.bos.open.v3.core.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.host.HostServer;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.servicehelper.operation.OperationServiceHelper;

class RestApiServiceImplTest {

    /**
     * One shared instance serves every test here; the dispatch tests call it directly without
     * HTTP, and only the payload test goes through a real server.
     */
    private static final RestApiServiceImpl SERVICE = new RestApiServiceImpl();

    @BeforeAll
    static void boot() throws Exception {
        HostServer.boot();
        // The data holds one app, app5, and one entity, bos_org. It has two GET entity_action APIs
        // on that entity: /orgs is enabled and /later is disabled. They are reached as /app5/orgs
        // and /app5/later.
        HostServer.loadData("{\"bos_devportal_bizapp\": [{\"id\": \"app5\", \"number\": \"app5\"}],"
                + "\"bos_entityobject\": [{\"id\": \"bos_org\", \"number\": \"bos_org\"}],"
                + "\"open_rest_api\": ["
                + api(500001, "/orgs", "1") + "," + api(500002, "/later", "0") + "]}");
    }

    /**
     * Builds the JSON of one open_rest_api record. The number is "t5_" plus the id, so api(500001,
     * "/orgs", "1") gives t5_500001, and the enable flag is written as a string.
     */
    private static String api(long id, String path, String enable) {
        return "{\"id\": " + id + ", \"number\": \"t5_" + id + "\", \"app\": {\"id\": \"app5\"}, \"type\": \"entity_action\","
                + "\"bizobject\": {\"id\": \"bos_org\"}, \"operation_number\": \"query_list\", \"method\": \"GET\","
                + "\"resource_path\": \"" + path + "\", \"enable\": \"" + enable + "\"}";
    }

    @SuppressWarnings("unchecked")
    private static RestApiResponse<Object> get(String path, Map<String, Object> head) {
        // Sends an empty query map and a null body; head may be null, meaning no request headers.
        return SERVICE.dispatch(HttpMethod.GET, path, Collections.emptyMap(), null, head, true);
    }

    @Test
    void unknownPathAndWrongMethodAnswerWithTheErrorBody() {
        // No resource path of app5 matches "/none", so the path itself is unknown.
        RestApiResponse<Object> notFound = get("/app5/none", null);
        assertEquals(HttpStatusCode.NOT_FOUND, notFound.getStatus());
        // The error body must have exactly these four keys, no more and no fewer.
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("error_class", "error_code", "error_message", "timestamp")),
                ((Map<String, Object>) notFound.getBody()).keySet());
        // The path exists but only for GET, so POST gives 405 rather than 404.
        RestApiResponse<Object> wrongMethod = SERVICE.dispatch(HttpMethod.POST, "/app5/orgs", null, null, null, true);
        assertEquals(HttpStatusCode.METHOD_NOT_ALLOWED, wrongMethod.getStatus());
    }

    @Test
    void entityActionAnswersWithTheLicenceRefusalAndDebugLog() {
        // The API is found and enabled, yet the call is refused with 403.
        RestApiResponse<Object> plain = get("/app5/orgs", null);
        assertEquals(HttpStatusCode.FORBIDDEN, plain.getStatus());
        assertEquals("kd.bos.openapi.common.exception.OpenApiException",
                ((Map<String, Object>) plain.getBody()).get("error_class"));
        // Without the x-debug-mode request header, the response carries no X-Debug-Log header;
        // with it set to "true", the header is present.
        assertNull(plain.getHeaders().get("X-Debug-Log"));
        RestApiResponse<Object> debug = get("/app5/orgs", Collections.singletonMap("x-debug-mode", "true"));
        assertNotNull(debug.getHeaders().get("X-Debug-Log"));
    }

    @Test
    void apiEnabledWhileRunningRoutesWithoutRestart() {
        // While the record is disabled, its path answers like an unknown one.
        assertEquals(HttpStatusCode.NOT_FOUND, get("/app5/later", null).getStatus());
        // Enables record 500002 through the operation service in the running host.
        assertTrue(OperationServiceHelper.executeOperate("enable", "open_rest_api", new Object[]{500002L},
                OperateOption.create()).isSuccess());
        // The same path now reaches the API and gets the entity-action 403 instead of 404. Routing
        // picked up the change without a new boot.
        assertEquals(HttpStatusCode.FORBIDDEN, get("/app5/later", null).getStatus());
    }

    @Test
    void bodyPastThePayloadLimitAnswers413() throws Exception {
        // The limit is set before the server starts and is cleared in finally so it does not leak
        // into other tests.
        System.setProperty("open_rest_max_payload_size", "64");
        // Port 0 lets the system choose a free port; the chosen port is read back from the first
        // connector.
        Server server = HostServer.serve(0);
        try {
            int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
            HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/kapi/v3/app5/orgs").openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            // The body is 10 + 200 + 2 = 212 bytes, well past 64. The method is POST on a GET-only
            // path, yet the answer is 413 and not 405, so the size check comes before method
            // matching.
            conn.getOutputStream().write(("{\"text\": \"" + "x".repeat(200) + "\"}").getBytes(StandardCharsets.UTF_8));
            assertEquals(413, conn.getResponseCode());
        } finally {
            System.clearProperty("open_rest_max_payload_size");
            server.stop();
        }
    }
}
