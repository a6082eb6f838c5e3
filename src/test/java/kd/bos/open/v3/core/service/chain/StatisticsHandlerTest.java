/*
 * Calls through the dispatch, which StatisticsHandler joins to the call statistics and the call log:
 * the saved snapshot counts each call by status with its cost, and each call leaves a log record with
 * masked secret headers and its digests, except for an API whose log level is "none". A count by
 * status alone is labelled with the account, and a log record is also built without an API.
 */
package kd.bos.open.v3.core.service.chain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.context.RequestContext;
import kd.bos.host.HostServer;
import kd.bos.open.v3.common.http.HttpMethod;
import kd.bos.open.v3.common.http.HttpStatusCode;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.ApiLog;
import kd.bos.open.v3.core.service.impl.RestApiServiceImpl;
import kd.bos.open.v3.core.service.statistics.ApiStat;
import kd.bos.open.v3.core.service.statistics.StatisticsUtil;

class StatisticsHandlerTest {

    private static final RestApiServiceImpl SERVICE = new RestApiServiceImpl();

    @BeforeAll
    static void callApis() throws Exception {
        HostServer.boot();
        HostServer.loadData(("{'bos_devportal_bizapp': [{'id': 'app9', 'number': 'app9'}], 'open_rest_api': ["
                + api(900101, "/t9/ok", "GET", "detail", "'ok'", "") + ","
                + api(900102, "/t9/bad", "POST", "default", "$status = 400; 'bad'", ", 'req_digest': 'x=${$body_params.x}'") + ","
                + api(900103, "/t9/err", "GET", "default", "$status = 503; 'down'", "") + ","
                + api(900104, "/t9/quiet", "GET", "none", "'shh'", "") + "]}").replace('\'', '"'));
        Map<String, Object> head = new HashMap<>();
        head.put("access_token", "t9secret");
        head.put("Cookie", "t9cookie");
        for (int i = 0; i < 2; i++) {
            SERVICE.dispatch(HttpMethod.GET, "/app9/t9/ok", null, null, head, true);
        }
        SERVICE.dispatch(HttpMethod.POST, "/app9/t9/bad", null, Collections.singletonMap("x", 1), null, true);
        SERVICE.dispatch(HttpMethod.GET, "/app9/t9/err", null, null, null, true);
        SERVICE.dispatch(HttpMethod.GET, "/app9/t9/quiet", null, null, null, true);
        StatisticsUtil.saveSnapshot();
    }

    private static String api(long id, String path, String method, String logLevel, String script, String more) {
        return "{'id': " + id + ", 'number': 't9_" + id + "', 'app': {'id': 'app9'}, 'type': 'udf_script', 'enable': '1',"
                + " 'resource_path': '" + path + "', 'method': '" + method + "', 'loglevel': '" + logLevel + "',"
                + " 'udf_script_tag': '" + script.replace("'", "\\u0027") + "'" + more + "}";
    }

    private static Map<Long, Row> rows(String sql) {
        Map<Long, Row> rows = new HashMap<>();
        try (DataSet dataSet = DB.queryDataSet("t9", DBRoute.basedata, sql, new Object[]{900100, 900199})) {
            for (Row row : dataSet) {
                rows.put(row.getLong("api"), row);
            }
        }
        return rows;
    }

    @Test
    void snapshotCountsCallsByStatusWithTheirCost() {
        Map<Long, Row> snap = rows("SELECT frest_api api, SUM(ftotal_count) t, SUM(fsuccess_count) s, SUM(fclient_error_count) c,"
                + " SUM(fserver_error_count) e, SUM(ftotal_cost) cost FROM t_open_rest_api_stat_snap"
                + " WHERE frest_api BETWEEN ? AND ? GROUP BY frest_api");
        Map<Long, Row> logs = rows("SELECT fapi api, SUM(ftimecost) cost FROM t_open_rest_api_log WHERE fapi BETWEEN ? AND ? GROUP BY fapi");
        long[][] expected = {{900101, 2, 2, 0, 0}, {900102, 1, 0, 1, 0}, {900103, 1, 0, 0, 1}, {900104, 1, 1, 0, 0}};
        for (long[] e : expected) {
            Row row = snap.get(e[0]);
            assertEquals(e[1] + "/" + e[2] + "/" + e[3] + "/" + e[4],
                    row.getLong("t") + "/" + row.getLong("s") + "/" + row.getLong("c") + "/" + row.getLong("e"), "api " + e[0]);
            if (e[0] != 900104) {
                assertEquals(logs.get(e[0]).getLong("cost"), row.getLong("cost"), "cost of api " + e[0]);
            }
        }
        String account = RequestContext.get().getAccountId();
        long labelled = ApiStat.successCountKDCounter.labels(account).get();
        new ApiStat(900105L, null).incCounterByStatus(HttpStatusCode.OK);
        assertEquals(labelled + 1, ApiStat.successCountKDCounter.labels(account).get());
    }

    @Test
    void eachCallIsLoggedWithMaskedHeadersUnlessLevelNone() {
        Map<Long, Row> counts = rows("SELECT fapi api, COUNT(*) n FROM t_open_rest_api_log WHERE fapi BETWEEN ? AND ? GROUP BY fapi");
        assertEquals(2L, counts.get(900101L).getLong("n"));
        assertEquals(1L, counts.get(900102L).getLong("n"));
        assertEquals(1L, counts.get(900103L).getLong("n"));
        assertFalse(counts.containsKey(900104L));
        Map<Long, Row> logs = rows("SELECT fapi api, fstatus, fhttp_status, frequest_params, frequest_params_tag, fresponse_body"
                + " FROM t_open_rest_api_log WHERE fapi BETWEEN ? AND ?");
        String request = logs.get(900101L).getString("frequest_params_tag");
        assertTrue(request.contains("\"access_token\":\"*****\"") && request.contains("\"Cookie\":\"*****\""), request);
        assertFalse(request.contains("t9secret") || request.contains("t9cookie"), request);
        assertEquals(request.substring(0, 100), logs.get(900101L).getString("frequest_params"));
        assertEquals("\"ok\"", logs.get(900101L).getString("fresponse_body"));
        Row bad = logs.get(900102L);
        assertEquals("false/400/x=1", bad.getString("fstatus") + "/" + bad.getLong("fhttp_status") + "/" + bad.getString("frequest_params"));
        ApiLog withoutApi = new ApiLog("detail", 1L);
        withoutApi.end(RestApiResponse.ok("ok"), 2L);
        assertEquals("\"ok\"", withoutApi.toDynamicObject().getString("response_body"));
    }
}
