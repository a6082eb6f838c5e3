/*
 * Loading stored APIs through RestApiUtil.get: a script API, the two kinds of v2 API and an entity
 * action of every operation each become their API class with request schemas from their entries,
 * the configured 200 response and the template responses of their status codes.
 */
package kd.bos.open.v3.core.model.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.host.HostServer;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.model.api.RestApiFromV2CustomApi;
import kd.bos.open.v3.core.model.api.ScriptApi;
import kd.bos.open.v3.core.model.api.op.Operation;
import kd.bos.open.v3.core.model.schema.ListSchema;
import kd.bos.open.v3.core.model.schema.ObjectSchema;
import kd.bos.open.v3.core.model.schema.Schema;
import kd.bos.open.v3.core.model.schema.SchemaType;

/**
 * Both tests read back, through RestApiUtil.get, the records that save writes once, so every id
 * asserted here must match that layout. The script and v2 APIs are 303011 to 303013, and each
 * entity action is 303100 plus its Operation ordinal.
 */
class RestApiLoadTest {

    /** Operation, API class and the status codes it answers besides 400 and 500. */
    private static final String OPERATIONS = """
        create_one CreateOpApi 201,409       create_batch CreateOpApi 201,207,409
        create_entry CreateEntryOpApi 201,404 create_batch_entry CreateEntryOpApi 201,404
        query_list QueryListApi 200,404,409  query_one QueryOneApi 200,404,409
        part_update PartUpdateApi 200        full_update FullUpdateApi 200
        part_update_batch PartUpdateBatchApi 200,207 full_update_batch FullUpdateBatchApi 200,207
        delete_one DeleteOpApi 200           delete_batch DeleteOpApi 200
        delete_one_entry DeleteEntryOpApi 200 delete_batch_entry DeleteEntryOpApi 200
        submit StatusUpdateOneApi 200  unsubmit StatusUpdateOneApi 200  audit StatusUpdateOneApi 200
        unaudit StatusUpdateOneApi 200 enable StatusUpdateOneApi 200    disable StatusUpdateOneApi 200
        submit_batch StatusUpdateBatchApi 200  unsubmit_batch StatusUpdateBatchApi 200
        audit_batch StatusUpdateBatchApi 200   unaudit_batch StatusUpdateBatchApi 200
        enable_batch StatusUpdateBatchApi 200  disable_batch StatusUpdateBatchApi 200""";

    /**
     * Entries shared by several APIs: a path parameter id of type long, and a response body whose
     * root child rows is an array of objects holding a datetime at. Argument 1 is the id of rows
     * and argument 2 the id of at, and at's pid points back to rows to nest it. Each API passes
     * its own id pair, so no two records share an entry id. For example, ordinal 2 gets 303504 and
     * 303505.
     */
    private static final String ENTRIES = """
        "open_rest_req_paths": [{"req_path_name": "id", "req_path_type": "long"}],
        "open_rest_resp_body": [{"id": %1$d, "pid": 0, "resp_body_name": "rows", "resp_body_type": "object", "resp_body_is_array": true},
          {"id": %2$d, "pid": %1$d, "resp_body_name": "at", "resp_body_type": "datetime"}]""";

    /**
     * Builds one entity_action record per Operation and stores them, together with the v2 sources
     * and the three other APIs, in one loadData call before any test runs.
     */
    @BeforeAll
    static void save() throws Exception {
        HostServer.boot();
        // Each record is appended with a trailing comma, so the udf record that follows %s in the
        // array continues the list without a separator check.
        StringBuilder apis = new StringBuilder();
        // For each operation the id is 303100 plus the ordinal. The method is GET for names
        // starting with query and POST otherwise, and the request root type is array for names
        // containing batch and object otherwise. So query_one gives GET/object and
        // delete_batch_entry gives POST/array.
        for (Operation op : Operation.values()) {
            // %d takes argument 1. The explicit %2$s positions let op.name() fill the number,
            // operation_number and resource_path.
            apis.append(String.format("""
                {"id": %d, "number": "ld34_%2$s", "type": "entity_action", "operation_number": "%2$s", "enable": "0",
                 "method": "%3$s", "resource_path": "/ld/%2$s", "app": {"id": "app34"}, "bizobject": {"id": "bos_org"},
                 "req_body_root_type": "%4$s", %5$s},
                """, 303100 + op.ordinal(), op.name(), op.name().startsWith("query") ? "GET" : "POST",
                    op.name().contains("batch") ? "array" : "object", String.format(ENTRIES, 303500 + op.ordinal() * 2, 303501 + op.ordinal() * 2)));
        }
        // The three %s are filled in order: the comma-terminated entity actions, the ENTRIES of
        // the udf script (303400/303401), and the ENTRIES of the v2 Java API (303402/303403). The
        // v2 script record gets no ENTRIES. It declares only the integer body field a, and points
        // by v2api id at openapi_scriptapi 303002, whose script is params.a + 1.
        HostServer.loadData("""
            {"bos_devportal_bizapp": [{"id": "app34", "number": "app34", "name": "app34"}],
             "bos_entityobject": [{"id": "bos_org", "number": "bos_org"}],
             "openapi_customapi": [{"id": 303001, "number": "ld34_java", "urlformat": "/app34/ld/java", "apiservicetype": "2", "classname": "a.B"}],
             "openapi_scriptapi": [{"id": 303002, "number": "ld34_script", "urlformat": "/app34/ld/script", "apiservicetype": "3", "script": "params.a + 1"}],
             "open_rest_api": [%s
              {"id": 303011, "number": "ld34_udf", "type": "udf_script", "method": "GET", "resource_path": "/ld/udf",
               "enable": "0", "udf_script_tag": "1", %s},
              {"id": 303012, "number": "ld34_java", "type": "v2_custom_java", "method": "POST", "resource_path": "/ld/java",
               "enable": "0", "v2api_type": "openapi_customapi", "v2api": {"id": 303001}, %s},
              {"id": 303013, "number": "ld34_script", "type": "v2_custom_script", "method": "POST", "resource_path": "/ld/script",
               "enable": "0", "v2api_type": "openapi_scriptapi", "v2api": {"id": 303002},
               "open_rest_req_body": [{"id": 303404, "pid": 0, "req_body_name": "a", "req_body_type": "integer"}]}]}"""
                .formatted(apis, String.format(ENTRIES, 303400, 303401), String.format(ENTRIES, 303402, 303403)));
    }

    @Test
    void scriptAndV2ApisLoadWithTheirSchemas() {
        AbstractRestApi udf = RestApiUtil.get(303011L);
        assertInstanceOf(ScriptApi.class, udf);
        assertSchemas(udf);
        // The udf record gives path and response entries but no request-body entries, and the
        // loaded API has no body schema.
        assertNull(udf.getRequest().getBody());
        // The 400 response carries the template error example, a map whose keys are the five
        // checked below.
        Map<?, ?> error = (Map<?, ?>) udf.getResponses().get(400).getBody().getSchema().getExample();
        assertEquals(Set.of("error_class", "error_code", "error_message", "timestamp", "stack_trace"), error.keySet());

        // The v2 Java API uses the same ENTRIES, so it passes the same path and response checks.
        assertSchemas(assertInstanceOf(RestApiFromV2CustomApi.class, RestApiUtil.get(303012L)));
        RestApiFromV2CustomApi script = assertInstanceOf(RestApiFromV2CustomApi.class, RestApiUtil.get(303013L));
        // The body schema is built from the record's single body entry a, typed integer.
        Schema a = ((ObjectSchema) script.getRequest().getBody().getSchema()).getChildSchemas().get("a");
        assertEquals(SchemaType.INTEGER, a.getType());
        // The map holding a gives it as the string "4", and the answer is 5, not "41". The value
        // reaches params.a + 1 as the integer that the schema of a declares.
        assertEquals(5, script.handle("/ld/script", Map.of(), Map.of(), Map.of("a", "4"), Map.of()).getBody());
    }

    @Test
    void entityActionOfEachOperationLoadsIntoItsClass() {
        // Splitting on any whitespace turns the table into name, class, codes triples, whatever
        // the line layout.
        String[] table = OPERATIONS.trim().split("\\s+");
        // A missing or extra row for any Operation changes the length and fails here.
        assertEquals(Operation.values().length * 3, table.length);
        for (int i = 0; i < table.length; i += 3) {
            // getByName maps the table name back to its enum, so the id is the one save gave that
            // operation.
            AbstractRestApi api = RestApiUtil.get(303100L + Operation.getByName(table[i]).ordinal());
            // The operation name is the failure message, so a mismatch names the operation that
            // loaded into the wrong class.
            assertEquals(table[i + 1], api.getClass().getSimpleName(), table[i]);
            // The expected codes are 400 and 500 plus the listed ones. For example, create_batch
            // gives {201, 207, 400, 409, 500}.
            Set<String> codes = new TreeSet<>(List.of("400", "500"));
            codes.addAll(List.of(table[i + 2].split(",")));
            // Response keys are integers, so they are mapped to strings and sorted, to compare
            // with the expected TreeSet.
            assertEquals(codes, new TreeSet<>(api.getResponses().keySet().stream().map(String::valueOf).toList()), table[i]);
            assertSchemas(api);
        }
        // 303100 and 303101 are the records of ordinals 0 and 1. Their 201 response is a template,
        // whose id field is a string for the first and array<string> for the second.
        Schema id = ((ObjectSchema) RestApiUtil.get(303100L).getResponses().get(201).getBody().getSchema()).getChildSchemas().get("id");
        assertEquals(SchemaType.STRING, id.getType());
        Schema ids = ((ObjectSchema) RestApiUtil.get(303101L).getResponses().get(201).getBody().getSchema()).getChildSchemas().get("id");
        assertEquals("array<string>", ids.getTypeName());
    }

    /**
     * Checks that the path parameter id from ENTRIES loaded as long and, when the API has a 200
     * response, that the configured body nests at under rows.
     */
    private static void assertSchemas(AbstractRestApi api) {
        assertEquals(SchemaType.LONG, api.getRequest().getPath().get("id").getType());
        // APIs that answer no 200, such as those whose success code is 201, get only the path
        // check.
        if (!api.getResponses().containsKey(200)) {
            return;
        }
        ObjectSchema body = (ObjectSchema) api.getResponses().get(200).getBody().getSchema();
        // rows has resp_body_is_array true, so it loads as a ListSchema whose element is the
        // object holding at.
        ListSchema rows = (ListSchema) body.getChildSchemas().get("rows");
        // The full name joins parent and child with a dot. rows.at shows the pid link was
        // resolved.
        assertEquals("rows.at", ((ObjectSchema) rows.getElementSchema()).getChildSchemas().get("at").getFullName());
    }
}
