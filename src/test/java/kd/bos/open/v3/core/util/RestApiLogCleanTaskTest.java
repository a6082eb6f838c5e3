/*
 * RestApiLogCleanTask over call log records saved through the log entity: keep_days removes only the
 * rows modified before the cut-off, in as many batches as it takes, and a missing keep_days keeps one day.
 */
package kd.bos.open.v3.core.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostServer;

class RestApiLogCleanTaskTest {

    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final long DAY = 86400000L;

    @BeforeAll
    static void boot() throws Exception {
        HostServer.boot();
    }

    /**
     * Backdates fmodifytime to now minus millis, so the row looks that old to the task.
     */
    private static void age(long id, long millis) {
        DB.execute(DBRoute.basedata, "UPDATE t_open_rest_api_log SET fmodifytime = ? WHERE fid = ?",
                new Object[]{new Timestamp(System.currentTimeMillis() - millis), id});
    }

    private static long count(long from, long to) {
        try (DataSet dataSet = DB.queryDataSet("t9", DBRoute.basedata,
                "SELECT COUNT(*) n FROM t_open_rest_api_log WHERE fid BETWEEN ? AND ?", new Object[]{from, to})) {
            return dataSet.next().getLong("n");
        }
    }

    private static void clean(Map<String, Object> params) {
        new RestApiLogCleanTask().execute(RequestContext.get(), params);
    }

    @Test
    void keepDaysRemovesOnlyOlderRows() throws Exception {
        // 900404 is never aged and keeps the modify time it got when loaded.
        HostServer.loadData("{\"open_rest_api_log_new\": [{\"id\": 900401, \"url\": \"/t9/a\"}, {\"id\": 900402, \"url\": \"/t9/b\"},"
                + " {\"id\": 900403, \"url\": \"/t9/c\"}, {\"id\": 900404, \"url\": \"/t9/d\"}]}");
        age(900401, 10 * DAY);
        age(900402, 6 * DAY);
        age(900403, 2 * DAY);
        List<Object[]> old = new ArrayList<>();
        // 501 rows (900500 to 901000 inclusive), each 8 days old, inserted straight into the
        // table.
        for (long id = 900500; id <= 901000; id++) {
            old.add(new Object[]{id, new Timestamp(System.currentTimeMillis() - 8 * DAY)});
        }
        DB.executeBatch(DBRoute.basedata, "INSERT INTO t_open_rest_api_log (fid, fmodifytime) VALUES (?, ?)", old);

        // With a 7-day cut-off, the 10- and 8-day-old rows go and the 6- and 2-day-old rows stay.
        clean(Collections.singletonMap("keep_days", 7));
        assertEquals("0/1/1/1/0", count(900401, 900401) + "/" + count(900402, 900402) + "/" + count(900403, 900403)
                + "/" + count(900404, 900404) + "/" + count(900500, 901000));
        // With no keep_days, the 6- and 2-day-old rows are now removed and only the fresh 900404
        // remains.
        clean(Collections.emptyMap());
        assertEquals("0/0/1", count(900402, 900402) + "/" + count(900403, 900403) + "/" + count(900404, 900404));
    }
}
