/*
 * StatisticsAggrTask over snapshot and summary rows: snapshots of past hours roll up into hour_detail
 * and hour_sum rows and yesterday's hour rows into day_detail and day_sum rows with matching sums; the
 * current hour waits, snapshots older than four hours are dropped unread, and expired rows are purged.
 */
package kd.bos.open.v3.core.service.statistics;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collections;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.HostServer;

class StatisticsAggrTaskTest {

    @BeforeAll
    static void boot() throws Exception {
        HostServer.boot();
    }

    /**
     * Inserts one snapshot with app id 0; ftotal_count is success + client + server, so snap(…, 2,
     * 1, 0, 30) stores a total of 3.
     */
    private static void snap(long id, LocalDateTime time, long api, int success, int client, int server, long cost) {
        DB.execute(DBRoute.basedata, "INSERT INTO t_open_rest_api_stat_snap (fid, fcreatetime, frest_api, fappid, ftotal_count,"
                + " fsuccess_count, fclient_error_count, fserver_error_count, ftotal_cost) VALUES (?, ?, ?, 0, ?, ?, ?, ?, ?)",
                new Object[]{id, Timestamp.valueOf(time), api, success + client + server, success, client, server, cost});
    }

    /**
     * Inserts one summary row whose success count equals its total; the error columns are left
     * unset.
     */
    private static void sum(long id, LocalDateTime time, String type, long api, long total, long cost) {
        DB.execute(DBRoute.basedata, "INSERT INTO t_open_rest_api_stat_sum (fid, ftime, ftype, frest_api, fthird_app, ftotal_count,"
                + " fsuccess_count, ftotal_cost) VALUES (?, ?, ?, ?, 0, ?, ?, ?)",
                new Object[]{id, Timestamp.valueOf(time), type, api, total, total, cost});
    }

    /** "total/success/client/server/cost" summed over the rows of one type and time (and api, 0 for all). */
    private static String totals(String type, LocalDateTime time, long api) {
        // Passing api 0 makes the first OR branch true, so the rows of every API for that type and
        // time are summed; api is bound twice for the two placeholders.
        String sql = "SELECT SUM(ftotal_count) t, SUM(fsuccess_count) s, SUM(fclient_error_count) c,"
                + " SUM(fserver_error_count) e, SUM(ftotal_cost) cost FROM t_open_rest_api_stat_sum"
                + " WHERE ftype = ? AND ftime = ? AND (? = 0 OR frest_api = ?)";
        try (DataSet dataSet = DB.queryDataSet("t9", DBRoute.basedata, sql, new Object[]{type, Timestamp.valueOf(time), api, api})) {
            // An aggregate query always yields one row; with no matching rows each SUM is null,
            // and getLong turns that into the text "null".
            Row r = dataSet.next();
            return r.getLong("t") + "/" + r.getLong("s") + "/" + r.getLong("c") + "/" + r.getLong("e") + "/" + r.getLong("cost");
        }
    }

    /** The values of column v, in order. */
    private static String values(String sql, long from, long to) {
        StringBuilder values = new StringBuilder();
        try (DataSet dataSet = DB.queryDataSet("t9", DBRoute.basedata, sql, new Object[]{from, to})) {
            dataSet.forEach(row -> values.append(row.getLong("v")).append(' '));
        }
        // Gives "" when no row matches.
        return values.toString().trim();
    }

    private static void runTask() {
        new StatisticsAggrTask().execute(RequestContext.get(), Collections.emptyMap());
    }

    @Test
    void snapshotsRollUpIntoHourAndDayRowsWithMatchingSums() {
        LocalDateTime now = LocalDateTime.now();
        // Requiring hour 1 or later keeps the previous hour on today's date. Requiring minute
        // below 58 keeps the hour from rolling over during the test; otherwise the test is
        // skipped.
        Assumptions.assumeTrue(now.getHour() >= 1 && now.getMinute() < 58, "the last hour must be today's and stay the last");
        // For example, at 14:30 hour is 13:00, and yesterday is the previous day at 00:00.
        LocalDateTime hour = now.truncatedTo(ChronoUnit.HOURS).minusHours(1);
        LocalDateTime yesterday = now.toLocalDate().atStartOfDay().minusDays(1);
        snap(900201, hour.plusMinutes(5), 900211, 2, 1, 0, 30);
        snap(900202, hour.plusMinutes(40), 900211, 0, 0, 1, 50);
        snap(900203, hour.plusMinutes(41), 900212, 1, 0, 0, 5);
        // Five hours old, so beyond the four-hour window.
        snap(900204, now.minusHours(5), 900213, 1, 0, 0, 7);
        // Still in the current hour, so it must not be rolled up yet.
        snap(900205, now, 900214, 1, 0, 0, 9);
        sum(900206, yesterday.plusHours(10), "hour_detail", 900211, 3, 11);
        sum(900207, yesterday.plusHours(15), "hour_detail", 900211, 4, 12);
        runTask();

        // Traced through the two 900211 snapshots: totals 3 + 1 = 4, success 2 + 0, client 1 + 0,
        // server 0 + 1, cost 30 + 50 = 80.
        assertEquals("4/2/1/1/80", totals("hour_detail", hour, 900211));
        assertEquals("1/1/0/0/5", totals("hour_detail", hour, 900212));
        // Passing api 0 sums every hour_detail row of the hour, which must equal the hour_sum
        // total.
        assertEquals(totals("hour_detail", hour, 0), totals("hour_sum", hour, 0));
        // 3 + 4 = 7, with success also 7 because sum() stores success equal to total; cost 11 + 12
        // = 23.
        assertEquals("7/7/0/0/23", totals("day_detail", yesterday, 900211));
        assertEquals(totals("day_detail", yesterday, 0), totals("day_sum", yesterday, 0));
        // The old snapshot is dropped without a row, the current hour's waits, yesterday's hours are gone.
        assertEquals("", values("SELECT frest_api v FROM t_open_rest_api_stat_sum WHERE frest_api BETWEEN ? AND ?", 900213, 900214));
        // 900201–900203 were rolled up and removed, 900204 was dropped, and only 900205 from the
        // current hour remains.
        assertEquals("900205", values("SELECT fid v FROM t_open_rest_api_stat_snap WHERE fid BETWEEN ? AND ?", 900201, 900205));
        assertEquals("", values("SELECT fid v FROM t_open_rest_api_stat_sum WHERE fid BETWEEN ? AND ?", 900206, 900207));
    }

    @Test
    void expiredRowsArePurgedByTheirKeepTimes() {
        LocalDateTime today = LocalDate.now().atStartOfDay();
        // Day_detail rows 31 days old go and 29 days old stay, so their keep time lies between the
        // two.
        sum(900301, today.minusDays(31), "day_detail", 900311, 1, 1);
        sum(900302, today.minusDays(29), "day_detail", 900311, 1, 1);
        // Hour_sum rows 366 days old go and 364 days old stay.
        sum(900303, today.minusDays(366), "hour_sum", 0, 1, 1);
        sum(900304, today.minusDays(364), "hour_sum", 0, 1, 1);
        // A 400-day-old day_sum row is still kept.
        sum(900305, today.minusDays(400), "day_sum", 0, 1, 1);
        runTask();
        assertEquals("900302 900304 900305",
                values("SELECT fid v FROM t_open_rest_api_stat_sum WHERE fid BETWEEN ? AND ? ORDER BY fid", 900301, 900305));
    }
}
