/*
 * Shared fixture of the entity-action API tests: business object entity_action_bill of app7
 * (src/test/resources/metadata), two orgs, stored bills and API records built in memory (not
 * routed). Calls begin behind the licence check, with the values that handle would pass on.
 */
package kd.bos.open.v3.core.model.api.op;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.HostServer;
import kd.bos.open.v3.common.exception.RestApiException;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.model.api.Request;
import kd.bos.open.v3.core.model.cache.RestApiFactory;
import kd.bos.open.v3.core.util.DynamicObjectUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

final class EntityActionFixture {

    static final String BILL = "entity_action_bill";
    /**
     * Guards loadData so that the shared rows are loaded once per JVM, although every test class's
     * boot calls this method.
     */
    private static boolean loaded;
    /**
     * Counter behind id(); each bill or given id is taken from it, so bills stored by different
     * tests never share an id.
     */
    private static long nextId = 700500;

    /**
     * Has the same shape as the APIs' innerHandle, so tests can pass method references such as
     * create::innerHandle.
     */
    interface Inner {
        RestApiResponse<Object> run(Map<String, Object> path, Map<String, Object> query, Object body, Map<String, Object> head);
    }

    private EntityActionFixture() {
    }

    /**
     * Synchronized together with the loaded check, so two test classes booting at once cannot load
     * the rows twice.
     */
    static synchronized void boot() throws Exception {
        HostServer.boot();
        if (!loaded) {
            // Tests refer to these two orgs both by id (700001, 700002) and by number (EAORG1,
            // EAORG2).
            HostServer.loadData("{\"bos_devportal_bizapp\": [{\"id\": \"app7\", \"number\": \"app7\"}],"
                    + "\"bos_entityobject\": [{\"id\": \"entity_action_bill\", \"number\": \"entity_action_bill\"}],"
                    + "\"bos_org\": [{\"id\": 700001, \"number\": \"EAORG1\"}, {\"id\": 700002, \"number\": \"EAORG2\"}]}");
            loaded = true;
        }
    }

    static synchronized long id() {
        return nextId++;
    }

    /** Stores a bill of org 1 with one entry row (and one sub-entry row) per item. */
    static long bill(String number, int qty, String... items) {
        long id = id();
        List<Object> rows = new ArrayList<>();
        for (String item : items) {
            // Each item gives one entry row with one sub-entry whose note is the item plus "-n";
            // for example, bill("X", 1, "a", "b") stores rows a and b with notes a-n and b-n.
            rows.add(map("item", item, "subs", list(map("note", item + "-n"))));
        }
        // The bill is built from a plain map and saved directly, so it skips the APIs under test,
        // and its org is always 700001.
        SaveServiceHelper.save(new DynamicObject[]{DynamicObjectUtil.map2Object(BILL,
                map("id", id, "number", number, "qty", qty, "org", map("id", 700001L), "entries", rows))});
        return id;
    }

    static DynamicObject load(long id) {
        return BusinessDataServiceHelper.loadSingle(id, BILL);
    }

    /**
     * An API record of the operation (path id and entries_id, query parameters of the list query),
     * plus the fields given; plugin selects the operation plug-in path.
     */
    static AbstractRestApi api(String op, boolean plugin, Object... extra) {
        // Ops starting with "query" are GET and the rest POST. The body root is an array for
        // create_batch, create_batch_entry and the *update_batch ops, and an object otherwise;
        // delete_batch therefore takes {id: [...]}. With plugin set,
        // only_use_operation_plugin=true is the single op parameter.
        Map<String, Object> cfg = map("number", "entity_action_" + op, "app", map("id", "app7"), "bizobject", map("id", BILL),
                "type", "entity_action", "operation_number", op, "entry_key", "entries", "resource_path", "/ea/" + op,
                "method", op.startsWith("query") ? "GET" : "POST", "enable", "1",
                "req_body_root_type", op.startsWith("create_batch") || op.endsWith("update_batch") ? "array" : "object",
                "open_rest_req_paths", list(map("req_path_name", "id", "req_path_type", "long"),
                        map("req_path_name", "entries_id", "req_path_type", "long")),
                "open_rest_req_querys", list(param("offset", "integer"), param("limit", "integer"),
                        param("with_total", "boolean"), param("number", "string"), param("minqty", "integer"), param("item", "string")),
                "open_rest_op_parameters", plugin
                        ? list(map("op_param_name", "only_use_operation_plugin", "op_param_value", "true")) : list());
        // The extra pairs go in last, so they replace defaults of the same key; the loose batch
        // test swaps in its own open_rest_op_parameters this way.
        cfg.putAll(map(extra));
        // The factory picks the API subclass from the record's type and operation, and callers
        // cast the result to the class they expect.
        return new RestApiFactory().create(DynamicObjectUtil.map2Object("open_rest_api", cfg));
    }

    private static Map<String, Object> param(String name, String type) {
        return map("req_query_name", name, "req_query_type", type);
    }

    static RestApiResponse<Object> call(AbstractRestApi api, Inner inner, Map<String, Object> path, Object body) {
        // Shorthand for a call with no query parameters.
        return call(api, inner, path, map(), body);
    }

    /** Runs innerHandle with the path, query, body and headers formatted as handle formats them. */
    static RestApiResponse<Object> call(AbstractRestApi api, Inner inner, Map<String, Object> path,
                                        Map<String, Object> query, Object body) {
        Request request = api.getRequest();
        // Each part passes through the API's own Request formatting, so values such as qty "5"
        // reach innerHandle converted as the record configures; the headers start empty.
        return inner.run(request.formatPath(path), request.formatQueryParam(query), request.formatBody(body),
                request.formatHeaders(new HashMap<>()));
    }

    static HttpStatusCode refused(Runnable call) {
        // Fails the test when the call throws nothing or throws another exception type; otherwise
        // it returns the status carried by the RestApiException.
        return assertThrows(RestApiException.class, call::run).getHttpStatusCode();
    }

    @SuppressWarnings("unchecked")
    static <T> T body(RestApiResponse<Object> response, String key) {
        // The cast to T is unchecked and the caller's target picks T, so a mismatched value type
        // shows up as a ClassCastException at the caller.
        return (T) ((Map<String, Object>) response.getBody()).get(key);
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        // Reads alternating key and value, so keys must be Strings; an odd count throws at
        // keyValues[i + 1], a repeated key keeps its last value, and null values are kept.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    static List<Object> list(Object... items) {
        // Copies into an ArrayList so the result can still grow, which a bare Arrays.asList view
        // cannot.
        return new ArrayList<>(Arrays.asList(items));
    }
}
