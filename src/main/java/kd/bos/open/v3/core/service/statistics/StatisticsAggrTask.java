/*
 * Scheduled job that rolls raw API-call snapshots up into hourly rows, rolls hourly rows into
 * daily rows, and then purges old data. It holds a per-account distributed lock so that only one
 * run per account works at a time. Each hour window and each day window is saved in its own new
 * transaction: the per-API detail rows and one total row are inserted, and the source rows they
 * came from are deleted. The order is fixed. Hour aggregation runs first so the day step sees the
 * freshly written hour details, and purging runs last.
 */
package kd.bos.open.v3.core.service.statistics;

import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public class StatisticsAggrTask extends AbstractTask {
    private static Log logger = LogFactory.getLog(StatisticsAggrTask.class);


    /** 按时间段聚合实时快照数据*/
    private static final String SELECT_AGGR_SNAPSHOTS_SQL = "SELECT frest_api AS frest_api, fappid AS fthird_app, SUM(ftotal_count) AS ftotal_count, SUM(fsuccess_count) AS fsuccess_count, SUM(fclient_error_count) AS fclient_error_count, SUM(fserver_error_count) AS fserver_error_count, SUM(ftotal_cost) AS ftotal_cost FROM t_open_rest_api_stat_snap WHERE fcreatetime >= ? AND fcreatetime < ? GROUP BY frest_api,fappid;";
    /** 按天聚合*/
    private static final String SELECT_STAT_AGGR_SUM_SQL = "select fthird_app, frest_api,"
            + "SUM(ftotal_count)  AS ftotal_count, SUM(fsuccess_count) AS fsuccess_count, "
            + " SUM(fclient_error_count) AS fclient_error_count, "
            + " SUM(fserver_error_count) AS fserver_error_count, "
            + " SUM(ftotal_cost) AS ftotal_cost from t_open_rest_api_stat_sum where ftype = ? "
            + " and ftime >= ? "
            + " and ftime < ? group by fthird_app, frest_api;";
    /** 插入summary表*/
    private static final String INSERT_STAT_AGGR_SUM_SQL = "INSERT INTO t_open_rest_api_stat_sum (fid, ftime, ftype, frest_api, fthird_app, ftotal_count,"
            + "fsuccess_count, fclient_error_count, fserver_error_count,ftotal_cost) "
            + "VALUES ( ?,?, ?, ?, ?, ?, ?, ?, ?, ?);";


    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("OpenAPIv3_StatisticsAggrTask_Start");
        String lockKey = "OpenAPIv3_StatisticsAggrTask_" + requestContext.getAccountId();
        // The lock key includes the account id, so runs for different accounts do not block each
        // other. If tryLock(10000) fails, this run does nothing except log, and try-with-resources
        // releases the lock afterwards.
        try (DLock lock = DLock.create(lockKey).fastMode()) {
            if (lock.tryLock(10000)) {
                this.aggrApiStat();
                logger.info("OpenAPIv3_StatisticsAggrTask_END");
            } else {
                logger.info("cannot get dlock:" + lockKey);
            }
        }
    }

    private void aggrApiStat() {
        // One timestamp is shared by all three steps so they cut at the same boundaries. For
        // example, a start at 14:37 gives hour windows ending at 14:00, day windows ending at
        // today's 00:00, and snapshot purging before 10:37.
        LocalDateTime taskStartTime = LocalDateTime.now();
        aggrStatisticsByHour(taskStartTime);
        aggrStatisticsByDay(taskStartTime);
        deleteExpiredApiStat(taskStartTime);
    }

    private void aggrStatisticsByDay(LocalDateTime taskStartTime) {
        // Day windows run from the start of the day of the oldest hour_detail row up to, but not
        // including, today. For example, an oldest row at 09:00 yesterday gives one window, from
        // yesterday 00:00 to today 00:00.
        LocalDateTime minHourDetailTime = this.getMinHourDetailTime();
        // With no hour_detail rows there is nothing to roll up and no window runs.
        if (minHourDetailTime == null) {
            return;
        }
        LocalDateTime from = minHourDetailTime.toLocalDate().atStartOfDay();
        LocalDateTime to = taskStartTime.toLocalDate().atStartOfDay();

        for (LocalDateTime startDay = from; startDay.isBefore(to); startDay = startDay.plusDays(1)) {
            LocalDateTime endDay = startDay.plusDays(1);
            this.innerAggregateHourDetailsByDay(startDay, endDay);
        }
    }

    private void innerAggregateSnapshotsByHour(LocalDateTime startHour, LocalDateTime endHour) {
        logger.info("OpenAPIv3_StatisticsAggrTask_aggrStatisticsByHour_Start range: {} - {}", startHour, endHour);
        Timestamp startTimeStamp = Timestamp.valueOf(startHour);
        Timestamp endTimestamp = Timestamp.valueOf(endHour);
        // The hour total is stamped with the window start and filled while buildHourDetailList
        // walks the grouped rows.
        ApiStatSumItem hourSum = new ApiStatSumItem(startTimeStamp, AggrType.HOUR_SUM.getDesc());
        List<Object[]> hourDetailList = buildHourDetailList(startTimeStamp, endTimestamp, hourSum);
        saveHourAggrData(startTimeStamp, endTimestamp, hourSum, hourDetailList);
        logger.info("OpenAPIv3_StatisticsAggrTask_aggrStatisticsByHour_End range: {} - {},records:{}", startHour, endHour, hourDetailList.size());
    }

    private static void saveHourAggrData(Timestamp startTimeStamp, Timestamp endTimestamp, ApiStatSumItem hourSum, List<Object[]> hourDetailList) {
        // A fresh transaction per window means a failure rolls back only this hour. The exception
        // is logged, not rethrown, so the loop moves on to the next hour.
        try (TXHandle me = TX.requiresNew()) {
            try {
                // A window with no snapshot rows gets neither detail rows nor an hour_sum row.
                if (!hourDetailList.isEmpty()) {
                    DB.executeBatch(DBRoute.basedata, INSERT_STAT_AGGR_SUM_SQL, hourDetailList);

                    DB.execute(DBRoute.basedata,
                            INSERT_STAT_AGGR_SUM_SQL, hourSum.toSqlParameters());
                }
                // This deletes only the snapshots of this window, so a failed earlier window keeps
                // its snapshots for the next run. Because the delete shares the transaction with the
                // inserts, a window either writes its rows and removes its sources or does
                // neither, so snapshots are not counted twice.
                DB.execute(DBRoute.basedata, DELETE_SNAPSHOTS_BY_TIME_RANGE_SQL, new Object[]{startTimeStamp, endTimestamp});
            } catch (Exception e) {
                me.markRollback();
                logger.error("OpenAPIv3_StatisticsAggrTask_aggrStatisticsByHour error:", e);
            }
        }
    }

    private void innerAggregateHourDetailsByDay(LocalDateTime startDay, LocalDateTime endDay) {
        logger.info("OpenAPIv3_StatisticsAggrTask_aggrStatisticsByDay_Start range: {} - {}", startDay, endDay);
        Timestamp startTimeStamp = Timestamp.valueOf(startDay);
        Timestamp endTimestamp = Timestamp.valueOf(endDay);
        ApiStatSumItem daySum = new ApiStatSumItem(startTimeStamp, AggrType.DAY_SUM.getDesc());
        List<Object[]> dayDetailList = buildDayDetailList(startTimeStamp, endTimestamp, daySum);
        saveDayAggrData(startTimeStamp, endTimestamp, daySum, dayDetailList);
        logger.info("OpenAPIv3_StatisticsAggrTask_aggrStatisticsByDay_End range: {} - {},records:{}", startDay, endDay, dayDetailList.size());
    }

    private static void saveDayAggrData(Timestamp startTimeStamp, Timestamp endTimestamp, ApiStatSumItem daySum, List<Object[]> dayDetailList) {
        // Same transaction rules as the hourly save: per-day isolation, rollback on failure, and
        // the loop continues.
        try (TXHandle me = TX.requiresNew()) {
            try {
                if (!dayDetailList.isEmpty()) {
                    DB.executeBatch(DBRoute.basedata, INSERT_STAT_AGGR_SUM_SQL, dayDetailList);
                    DB.execute(DBRoute.basedata,
                            INSERT_STAT_AGGR_SUM_SQL, daySum.toSqlParameters());
                }
                // Deletes hour_detail rows before the window end inside the same transaction, so a
                // later run does not aggregate them again; it is rolled back together with the
                // inserts on failure.
                DB.execute(DBRoute.basedata, DELETE_EXPIRED_AGGR_SUM_SQL, new Object[]{AggrType.HOUR_DETAIL.getDesc(), endTimestamp});
            } catch (Exception e) {
                me.markRollback();
                logger.error("OpenAPIv3_StatisticsAggrTask_aggrStatisticsByDay error:", e);
            }
        }
    }

    private static List<Object[]> buildDayDetailList(Timestamp startTimeStamp, Timestamp endTimestamp, ApiStatSumItem daySum) {
        List<Object[]> dayDetailList = new ArrayList<>();
        // Reads only hour_detail rows. Each grouped row becomes a day_detail row stamped at the
        // day start, and its counts are added into daySum.
        try (DataSet dataSet = DB.queryDataSet("openv3.aggrByDay", DBRoute.basedata, SELECT_STAT_AGGR_SUM_SQL, new Object[]{AggrType.HOUR_DETAIL.getDesc(), startTimeStamp, endTimestamp})) {

            for (Row row : dataSet) {
                ApiStatSumItem dayDetail = new ApiStatSumItem(startTimeStamp, AggrType.DAY_DETAIL.getDesc(), row);
                dayDetailList.add(dayDetail.toSqlParameters());
                increaseCounter(daySum, dayDetail);
            }
        }
        return dayDetailList;
    }

    private LocalDateTime getMinHourDetailTime() {
        // MIN over no matching rows yields NULL, which maps to null here just like an empty result
        // set.
        return DB.query(DBRoute.basedata,  "SELECT min(ftime) FROM t_open_rest_api_stat_sum where ftype='hour_detail'", rs -> {
            if (rs.next()) {
                Timestamp minHourDetailTime = rs.getTimestamp(1);
                if (minHourDetailTime == null) {
                    return null;
                }
                return minHourDetailTime.toLocalDateTime();
            }
            return null;
        });
    }

    private void aggrStatisticsByHour(LocalDateTime taskStartTime) {
        LocalDateTime from = findSnapshotStartTime(taskStartTime);
        // Hour windows stop at the start of the current hour, so the partial hour is left for a
        // later run. For example, from 10:00 with a start at 14:37 gives windows 10–11, 11–12,
        // 12–13 and 13–14.
        LocalDateTime to = taskStartTime.withMinute(0).withSecond(0).withNano(0);

        for (LocalDateTime startHour = from; startHour.isBefore(to); startHour = startHour.plusHours(1)) {
            LocalDateTime endHour = startHour.plusHours(1);
            this.innerAggregateSnapshotsByHour(startHour, endHour);
        }
    }

    private LocalDateTime findSnapshotStartTime(LocalDateTime taskStartTime) {
        // The start is the later of four hours back and the oldest snapshot, truncated to the
        // hour. At 14:37, an oldest snapshot at 12:05 gives 12:00, and none or an older one gives
        // 10:00. Older snapshots are not aggregated; the purge at the end of the run deletes them.
        LocalDateTime lastAggrTime = taskStartTime.minusHours(4);
        LocalDateTime minSnapshotTime = this.getMinSnapshotTime();
        if (minSnapshotTime != null && minSnapshotTime.isAfter(lastAggrTime)) {
            lastAggrTime = minSnapshotTime;
        }
        return lastAggrTime.withMinute(0).withSecond(0).withNano(0);
    }

    private LocalDateTime getMinSnapshotTime() {
        return DB.query(DBRoute.basedata, "SELECT min(fcreatetime) FROM t_open_rest_api_stat_snap", rs -> {
            if (rs.next()) {
                Timestamp minSnapshotTime = rs.getTimestamp(1);
                if (minSnapshotTime == null) {
                    return null;
                }
                return minSnapshotTime.toLocalDateTime();
            }
            return null;
        });
    }

    private static List<Object[]> buildHourDetailList(Timestamp startTimeStamp, Timestamp endTimestamp, ApiStatSumItem aggrSum) {
        List<Object[]> hourDetailList = new ArrayList<>();
        // Each grouped snapshot row becomes an hour_detail row stamped at the window start, and
        // its counts are folded into aggrSum.
        try (DataSet dataSet = DB.queryDataSet("openv3.aggrByHour" , DBRoute.basedata, SELECT_AGGR_SNAPSHOTS_SQL, new Object[]{startTimeStamp, endTimestamp})) {
            for (Row row : dataSet) {
                ApiStatSumItem hourDetail = new ApiStatSumItem(startTimeStamp, AggrType.HOUR_DETAIL.getDesc(), row);
                hourDetailList.add(hourDetail.toSqlParameters());
                increaseCounter(aggrSum, hourDetail);
            }
        }
        return hourDetailList;
    }

    /**
     * 将明细的各项计数累加到汇总项
     * @param sumItem 目标
     * @param detailItem 明细
     */
    private static void increaseCounter(ApiStatSumItem sumItem, ApiStatSumItem detailItem) {
        sumItem.addTotalCount(detailItem.getTotalCount());
        sumItem.addSuccessCount(detailItem.getSuccessCount());
        sumItem.addClientErrorCount(detailItem.getClientErrorCount());
        sumItem.addServerErrorCount(detailItem.getServerErrorCount());
        sumItem.addTotalCost(detailItem.getTotalCost());
    }


    /**
     * Purges with cutoffs relative to today's start and the task start. Snapshots are kept for
     * four hours, hour_detail rows for today only, day_detail rows for 30 days and hour_sum rows
     * for 365 days; this method deletes no day_sum rows.
     */
    private void deleteExpiredApiStat(LocalDateTime taskStartTime) {

        //保留4小时的辅助表
        deleteExpiredSnapshot(Timestamp.valueOf(taskStartTime.minusHours(4)));

        //保留一天的小时表
        LocalDateTime dayBegin = taskStartTime.toLocalDate().atStartOfDay();
        deleteExpiredHourDetail(Timestamp.valueOf(dayBegin));

        //保留30天的天明细表
        deleteExpiredDayDetail(Timestamp.valueOf(dayBegin.minusDays(30)));

        //保留365天的小时汇总
        deleteExpiredHourSum(Timestamp.valueOf(dayBegin.minusDays(365)));
    }

    private void deleteExpiredHourSum(Timestamp timestamp) {
        // The parameters must be in the order type, then time, to fill the two positional
        // placeholders of DELETE_EXPIRED_AGGR_SUM_SQL; the two helpers below follow the same
        // pattern.
        SqlParameter sqlParameter1 = new SqlParameter(":ftype", Types.VARCHAR, AggrType.HOUR_SUM.getDesc());
        SqlParameter sqlParameter2 = new SqlParameter(":ftime", Types.TIMESTAMP, timestamp);
        DB.execute(DBRoute.basedata, DELETE_EXPIRED_AGGR_SUM_SQL, new SqlParameter[]{sqlParameter1, sqlParameter2});
    }

    private void deleteExpiredDayDetail(Timestamp timestamp) {
        SqlParameter sqlParameter1 = new SqlParameter(":ftype", Types.VARCHAR, AggrType.DAY_DETAIL.getDesc());
        SqlParameter sqlParameter2 = new SqlParameter(":ftime", Types.TIMESTAMP, timestamp);
        DB.execute(DBRoute.basedata, DELETE_EXPIRED_AGGR_SUM_SQL, new SqlParameter[]{sqlParameter1, sqlParameter2});
    }

    private static void deleteExpiredHourDetail(Timestamp timestamp) {
        SqlParameter sqlParameter1 = new SqlParameter(":ftype", Types.VARCHAR, AggrType.HOUR_DETAIL.getDesc());
        SqlParameter sqlParameter2 = new SqlParameter(":ftime", Types.TIMESTAMP, timestamp);
        DB.execute(DBRoute.basedata, DELETE_EXPIRED_AGGR_SUM_SQL, new SqlParameter[]{sqlParameter1, sqlParameter2});
    }

    private static final String DELETE_EXPIRED_SNAPSHOTS_SQL = "DELETE FROM t_open_rest_api_stat_snap WHERE fcreatetime < ?;";
    private static final String DELETE_SNAPSHOTS_BY_TIME_RANGE_SQL = "DELETE FROM t_open_rest_api_stat_snap WHERE fcreatetime >= ? and fcreatetime < ?;";
    private static final String DELETE_EXPIRED_AGGR_SUM_SQL = "DELETE FROM t_open_rest_api_stat_sum WHERE ftype = ? and ftime < ?;";
    private static final String DELETE_AGGR_SUM_BY_TIME_RANGE_SQL = "DELETE FROM t_open_rest_api_stat_sum WHERE ftype = ? and ftime >= ? and ftime < ?;";


    private static void deleteExpiredSnapshot(Timestamp timestamp) {
        // Called once at the end of a run with the four-hour cutoff.
        SqlParameter sqlParameter = new SqlParameter(":fcreatetime", Types.TIMESTAMP, timestamp);
        DB.execute(DBRoute.basedata, DELETE_EXPIRED_SNAPSHOTS_SQL, new SqlParameter[]{sqlParameter});
    }
    private static void deleteAggrSumByTypeAndTimeRange(String type, Timestamp startTimeStamp, Timestamp endTimestamp) {
        DB.execute(DBRoute.basedata, DELETE_AGGR_SUM_BY_TIME_RANGE_SQL, new Object[]{type, startTimeStamp, endTimestamp});
    }

}
