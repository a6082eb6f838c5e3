/*
 * Export and import of API definitions: an export of app10's group and script API,
 * deleted and imported again by each path (file task, parse + staged-row task, resource-cloud
 * list) gives back the records; a malformed line fails alone; the version check, the refusal to
 * overwrite an enabled API and the merge of an extended standard API.
 */
package kd.bos.open.v3.core.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.host.HostServer;
import kd.bos.isc.service.dts.bean.ImportStatus;
import kd.bos.isc.util.db.DataRow;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.core.dts.task.OpenDtsImportTask;
import kd.bos.open.v3.core.dts.task.RestApiImportTask;
import kd.bos.open.v3.core.dts.task.RestApiPraseTask;
import kd.bos.open.v3.core.model.cache.RestApiUtil;
import kd.bos.open.v3.core.service.impl.RestApiServiceImpl;
import kd.bos.open.v3.core.util.DynamicObjectUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Each test starts from the freshly loaded RECORDS and their export. After an import it compares
 * the records with the snapshots taken before, and the fixed ids are deleted first so rows left by
 * one test cannot show up in another.
 */
class RestApiDtsTest {

    /**
     * Fixed primary keys: the group, the exported script API, the standard API used in the
     * extension merge, and the job id that keys the staged rows of the parse path.
     */
    private static final long GROUP = 1000001L, API = 1000010L, EXT = 1000020L, JOB = 1000100L;
    /**
     * Seed data is one custom group and one enabled udf_script API of app10 in that group, with
     * one query parameter; assertRecordsBack later expects the API disabled after any import.
     */
    private static final String RECORDS = "{\"open_customgroup\": [{\"id\": 1000001, \"number\": \"g10\", \"name\": \"Group ten\"}],"
            + "\"open_rest_api\": [{\"id\": 1000010, \"number\": \"t10_a\", \"name\": \"A\", \"app\": {\"id\": \"app10\"},"
            + "\"group\": {\"id\": 1000001}, \"type\": \"udf_script\", \"method\": \"GET\", \"resource_path\": \"/hello10\","
            + "\"version\": \"5.0\", \"enable\": \"1\", \"udf_script_tag\": \"'hi'\","
            + "\"open_rest_req_querys\": [{\"req_query_name\": \"q\", \"req_query_type\": \"string\"}]}]}";

    /**
     * Snapshot of the group taken by state() before any import runs.
     */
    private Map<String, Object> group;
    private Map<String, Object> api;
    /**
     * Export text of the API; tests split it on newlines, where the first line is the referenced
     * group and the second the API, as the isRef check in the cloud test shows.
     */
    private String export;

    @BeforeAll
    static void boot() throws Exception {
        HostServer.boot();
        // app10 must exist, since the seeded API points at it through its app field.
        HostServer.loadData("{\"bos_devportal_bizapp\": [{\"id\": \"app10\", \"number\": \"app10\"}]}");
    }

    /** Fresh originals, their state and their export. */
    @BeforeEach
    void originals() throws Exception {
        // Removes what an earlier test left under these ids, including the EXT record and a
        // changed path, so each test starts from RECORDS alone.
        delete();
        HostServer.loadData(RECORDS);
        group = state(GROUP, "open_customgroup");
        api = state(API, "open_rest_api");
        StringWriter writer = new StringWriter();
        // The export is taken from the stored API, so it reflects what loadData actually saved.
        RestApiExport.doExport(Collections.singletonList(BusinessDataServiceHelper.loadSingle(API, "open_rest_api")), writer);
        export = writer.toString();
    }

    private static void delete() {
        OperationServiceHelper.executeOperate("delete", "open_rest_api", new Object[]{API, EXT}, OperateOption.create());
        OperationServiceHelper.executeOperate("delete", "open_customgroup", new Object[]{GROUP}, OperateOption.create());
    }

    /** The record as a map, without the times an import sets anew (and the API's enable, checked apart). */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> state(long id, String entity) {
        Map<String, Object> map = DynamicObjectUtil.object2Map(BusinessDataServiceHelper.loadSingle(id, entity));
        // Both times are dropped for every entity, but enable only for open_rest_api, because the
        // API's enable is checked on its own by assertRecordsBack.
        map.keySet().removeAll(Arrays.asList("createtime", "modifytime", "open_customgroup".equals(entity) ? "" : "enable"));
        // The API's nested group reference carries its own times; they are stripped too so a
        // re-created group still compares equal.
        if (map.get("group") instanceof Map) {
            ((Map<String, Object>) map.get("group")).keySet().removeAll(Arrays.asList("createtime", "modifytime"));
        }
        return map;
    }

    private void assertRecordsBack() {
        assertEquals(group, state(GROUP, "open_customgroup"));
        assertEquals(api, state(API, "open_rest_api"));
        // Whatever enable value the export held, an imported API must be left disabled.
        assertEquals("0", BusinessDataServiceHelper.loadSingle(API, "open_rest_api").getString("enable"));
    }

    private static HttpStatusCode call() {
        // The route is the app number followed by resource_path; only the status is returned, so
        // callers can tell an unrouted (404) API from a routed one.
        return new RestApiServiceImpl().dispatch(HttpMethod.GET, "/app10/hello10", Collections.emptyMap(), null, null, true).getStatus();
    }

    private static void operate(String op) {
        // Fails the test at once if the operation does not succeed, so later assertions never run
        // against a half-applied state.
        assertTrue(OperationServiceHelper.executeOperate(op, "open_rest_api", new Object[]{API}, OperateOption.create()).isSuccess());
    }

    private static RestApiImportTask fileImport(String text) {
        return fileImport(text, "open_rest_api");
    }

    private static RestApiImportTask fileImport(String text, String mainEntity) {
        // The import task reads files by URL, so the text is first put into the temporary file
        // cache and its URL handed on.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl("apis10.txt", new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        Map<String, Object> params = new HashMap<>();
        params.put("total", 1);
        params.put("fileUrls", Collections.singletonList(url));
        params.put("fileNames", Collections.singletonList("apis10.txt"));
        // The main entity tells the task which resource the file's main lines must be; a mismatch
        // refuses the whole file, as the first assertion of the file test shows.
        params.put("externInfo", Collections.singletonMap(RestApiImportService.IMPORT_MAIN_ENTITY_NUMBER, mainEntity));
        RestApiImportTask task = new RestApiImportTask();
        // Runs synchronously; results are then read from the task's custom data and progress.
        task.execute(null, params);
        return task;
    }

    @Test
    void fileImportGivesBackTheRecordsRoutesOnceEnabledAndFailsAMalformedLineAlone() {
        // Deleted so the import itself has to create both the group and the API.
        delete();
        // A file whose main resource is not the one asked for is refused whole.
        assertEquals("true", fileImport(export, "open_customgroup").getCustomData().get("buildFaild"));
        // Nothing was created, not even the group line, which shows the refusal covers the whole
        // file.
        assertFalse(QueryServiceHelper.exists("open_customgroup", GROUP));
        // A line that lost its data part (no separator) in front of the API line.
        String[] lines = export.split("\n");
        // The header JSON of an API line on its own, with no separator and no data part after it.
        String bad = "{\"entityName\":\"open_rest_api\",\"entityTitle\":\"RESTful API\",\"id\":1000011,\"number\":\"t10_bad\",\"isRef\":false}";
        // The bad line sits between the group line and the API line, so a pass shows one failing
        // line does not stop the lines after it.
        RestApiImportTask task = fileImport(lines[0] + "\n" + bad + "\n" + lines[1] + "\n");
        assertRecordsBack();
        Map<String, Object> result = task.getCustomData();
        // The summary counts only API lines, one good and one bad; the referenced group is not
        // counted.
        assertEquals("成功API：1个，失败API：1个，忽略API：0个 ", result.get("buildResult"));
        assertEquals("[RESTful API]t10_bad：传入的字符串不合法，未包含集成特殊分隔符\n", result.get("buildJobResultDesc"));
        assertEquals(100, task.getProgress());
        // The import stored the API disabled, so it is not routed until the enable operation
        // below.
        assertEquals(HttpStatusCode.NOT_FOUND, call());
        operate("enable");
        assertEquals(HttpStatusCode.OK, call());
    }

    @Test
    void reimportOverwritesButRefusesAnEnabledApi() {
        // The stored API is changed in its path and query rows while disabled, then enabled, so
        // the reimport meets an enabled API that differs from the export.
        operate("disable");
        DynamicObject changed = BusinessDataServiceHelper.loadSingle(API, "open_rest_api");
        changed.set("resource_path", "/changed10");
        changed.getDynamicObjectCollection("open_rest_req_querys").clear();
        OperationServiceHelper.executeOperate("save", "open_rest_api", new DynamicObject[]{changed}, OperateOption.create());
        operate("enable");
        assertEquals("[RESTful API]t10_a：t10_a 已启用，请先禁用\n", fileImport(export).getCustomData().get("buildJobResultDesc"));
        // The refused import left the changed path in place.
        assertEquals("/changed10", BusinessDataServiceHelper.loadSingle(API, "open_rest_api").getString("resource_path"));
        operate("disable");
        // Once disabled, the same export overwrites the API, bringing back the exported path and
        // query rows that assertRecordsBack checks.
        assertEquals("成功API：1个，失败API：0个，忽略API：0个 ", fileImport(export).getCustomData().get("buildResult"));
        assertRecordsBack();
    }

    /**
     * Reads the state and trace tag of the rows staged for JOB in the given table; the connection
     * is closed in finally even when the query fails.
     */
    private static List<DataRow> staged(String table) {
        Connection cn = TX.getConnection(DBRoute.basedata.getRouteKey(), true);
        try {
            return DbUtil.executeList(cn, "SELECT FSTATE, FSOURCE_TRACE_TAG FROM " + table + " WHERE FID = ?",
                    Collections.singletonList(JOB), Collections.singletonList(Types.BIGINT));
        } finally {
            DbUtil.close(cn);
        }
    }

    @Test
    void parsedFileImportsFromTheStagedRowsAndWritesTheirStateBack() throws Exception {
        // The file is written where the URL's path parameter, /apis10.txt, is looked up: the
        // file.dir property or a default under the temp directory.
        Path dir = Paths.get(System.getProperty("file.dir", Paths.get(System.getProperty("java.io.tmpdir"), "openv3-files").toString()));
        Files.createDirectories(dir);
        Files.write(dir.resolve("apis10.txt"), export.getBytes(StandardCharsets.UTF_8));
        // Deleted only after the file is written, so the import has to recreate both records.
        delete();
        Map<String, Object> params = new HashMap<>();
        params.put("files", Collections.singletonList(Map.of("name", "apis10", "type", "txt", "url", "/file?path=%2Fapis10.txt")));
        // The job id keys the staged rows; the import task below is given only this id and works
        // from those rows.
        params.put("id", String.valueOf(JOB));
        params.put("externInfo", Collections.singletonMap("API_VERSION", "V3"));
        RestApiPraseTask parse = new RestApiPraseTask();
        parse.execute(null, params);
        // Two lines were parsed: one main resource (the API) and one referenced resource (the
        // group).
        assertEquals("共解析API：2个，主资源：1个，引用资源：1个。", parse.getCustomData().get("buildPraseResult"));
        assertEquals(100, parse.getProgress());
        // Parsing only stages the main row as READY; no record is written yet.
        assertEquals("READY", staged("t_open_dts_imp_mrs").get(0).get("fstate"));

        Map<String, Object> job = new HashMap<>(Collections.singletonMap("id", String.valueOf(JOB)));
        OpenDtsImportTask<?> task = new OpenDtsImportTask<>();
        task.execute(null, job);
        assertEquals(100, task.getProgress());
        assertEquals("成功API：1个，失败API：0个，忽略API：0个 ", task.getCustomData().get("buildResult"));
        // Both staged rows are written back as SUCCESS after the import.
        assertEquals("SUCCESS", staged("t_open_dts_imp_rrs").get(0).get("fstate"));
        assertEquals("SUCCESS", staged("t_open_dts_imp_mrs").get(0).get("fstate"));
        assertRecordsBack();
        operate("enable");
        assertEquals(HttpStatusCode.OK, call());

        // Again, with the API enabled: the existing group is skipped, the API refused.
        new OpenDtsImportTask<>().execute(null, job);
        assertEquals("IGNORED", staged("t_open_dts_imp_rrs").get(0).get("fstate"));
        DataRow main = staged("t_open_dts_imp_mrs").get(0);
        // The failure reason is written into the main row's trace tag.
        assertEquals(Arrays.asList("FAILED", "t10_a 已启用，请先禁用"), Arrays.asList(main.get("fstate"), main.get("fsource_trace_tag")));
    }

    @Test
    void cloudLinesImportWhenTheLocalVersionIsNotOlder() throws Exception {
        delete();
        List<String> lines = Arrays.asList(export.split("\n"));
        // Only the API line's version is raised to 5.1; the group line is unchanged.
        List<String> newer = Arrays.asList(lines.get(0), lines.get(1).replace("\"version\":\"5.0\"", "\"version\":\"5.1\""));
        System.setProperty("platform.version", "5.0.1.2");
        try {
            // doImport returns one response per line, in line order.
            List<RestApiImportResponse> refused = RestApiImport.doImport(newer, new HashMap<>());
            assertEquals(Arrays.asList(ImportStatus.SUCCESS, ImportStatus.FAILED),
                    refused.stream().map(RestApiImportResponse::getStatus).collect(Collectors.toList()));
            assertTrue(refused.get(1).getMessage().contains("小于云端API适用"));
            List<RestApiImportResponse> done = RestApiImport.doImport(lines, new HashMap<>());
            // The first line is the referenced group, the second the API.
            assertEquals(Arrays.asList(true, false), done.stream().map(RestApiImportResponse::isRef).collect(Collectors.toList()));
        } finally {
            System.clearProperty("platform.version");
        }
        // The second, unmodified import restored the records.
        assertRecordsBack();
    }

    @Test
    void standardApiMergesIntoItsExtendedCopyKeepingTheExtendedRows() throws Exception {
        // A standard API of ISV_KINGDEE with query rows q (desc "new") and q2; its export below is
        // the incoming standard version.
        HostServer.loadData("{\"open_rest_api\": [{\"id\": 1000020, \"number\": \"t10_ext\", \"app\": {\"id\": \"app10\"},"
                + "\"isv\": \"" + RestApiUtil.ISV_KINGDEE + "\", \"type\": \"entity_action\", \"method\": \"GET\", \"resource_path\": \"/ext10\", \"enable\": \"0\","
                + "\"open_rest_req_querys\": [{\"req_query_name\": \"q\", \"req_query_desc\": \"new\"}, {\"req_query_name\": \"q2\"}]}]}");
        StringWriter writer = new StringWriter();
        RestApiExport.doExport(Collections.singletonList(BusinessDataServiceHelper.loadSingle(EXT, "open_rest_api")), writer);
        // The local copy extended by this ISV: an older q and an added, extended query parameter.
        DynamicObject local = BusinessDataServiceHelper.loadSingle(EXT, "open_rest_api");
        local.set("is_extended", true);
        local.getDynamicObjectCollection("open_rest_req_querys").remove(1);
        local.getDynamicObjectCollection("open_rest_req_querys").get(0).set("req_query_desc", "old");
        DynamicObject ext = local.getDynamicObjectCollection("open_rest_req_querys").addNew();
        ext.set("req_query_name", "ext_q");
        ext.set("req_query_isv", "dev");
        ext.set("req_query_extended", true);
        OperationServiceHelper.executeOperate("save", "open_rest_api", new DynamicObject[]{local}, OperateOption.create());

        assertEquals("成功API：1个，失败API：0个，忽略API：0个 ", fileImport(writer.toString()).getCustomData().get("buildResult"));
        Map<String, String> rows = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(EXT, "open_rest_api").getDynamicObjectCollection("open_rest_req_querys")) {
            rows.put(row.getString("req_query_name"), row.getString("req_query_desc"));
        }
        // After the merge, q takes the incoming desc "new", q2 comes back from the export, and the
        // extended ext_q row is kept with no desc.
        Map<String, String> expected = new HashMap<>();
        expected.put("q", "new");
        expected.put("q2", null);
        expected.put("ext_q", null);
        assertEquals(expected, rows);
    }
}
