/*
 * Deletes rows older than a retention window from each table listed in logTables, and it runs as a
 * scheduled task. execute reads keep_days and converts it into a cutoff timestamp. For each table,
 * removeLogs calls deleteLog, which opens one connection and passes it to loopDeleteLog. That
 * method then calls deleteTop500 repeatedly, and each call selects up to DELETE_BATCH_SIZE fid
 * values below the cutoff, deletes those rows and commits. Tables in needDelMultiTable also lose
 * their matching rows in the table named with an "_l" suffix.
 */
package kd.bos.open.v3.core.util;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.exception.KDException;
import kd.bos.isc.util.db.DataRow;
import kd.bos.isc.util.db.DbUtil;
import kd.bos.isc.util.dt.D;
import kd.bos.isc.util.err.DatabaseError;
import kd.bos.isc.util.io.ObjectReader;
import kd.bos.isc.util.misc.Pair;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;

public class RestApiLogCleanTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(RestApiLogCleanTask.class);

    //清理日志表（仅限日志表，且有日期列）,key:表名，value:[日志时间字段，日志表]
    private static Map<String, Pair<String, String>> logTables = new LinkedHashMap<>();
    //包含多语表的主表
    private static Set<String> needDelMultiTable = new HashSet<>();
    //单次删除批量，防止删除长事务
    private static int DELETE_BATCH_SIZE = 500;

    static {
        logTables.put("t_open_rest_api_log", new Pair("fmodifytime", "open_rest_api_log_new"));
    }

    //参数：keep_days

    public void execute(RequestContext ctx, Map<String, Object> params) throws KDException {
        logger.info(String.format("执行OpenRestApi日志定时自动清理，当前时间：%s", LocalDateTime.now().toString()));
        // A missing or small value never yields a cutoff under one day, because any result below 1
        // is raised to 1.
        int keepDays = Math.max(D.i(params.get("keep_days")), 1);

        removeLogs(keepDays);
    }

    private void removeLogs(int keepDays) {
        long now = System.currentTimeMillis();//创建时间比较
        // The L suffix makes the multiplication use long arithmetic, so large day counts cannot
        // overflow int. For example, 7 days gives now minus 604,800,000 ms.
        Timestamp value = new Timestamp(now - keepDays * 86400000L);
        int type = Types.TIMESTAMP;
        try {
            for (Map.Entry<String, Pair<String, String>> entry : logTables.entrySet()) {
                String table = entry.getKey();
                String field = entry.getValue().getA();
                logger.info("开始清理表" + table + "--" + keepDays + "天前的日志");
                // Each table uses its own connection and its own count, and tables are processed
                // in insertion order.
                int count = this.deleteLog(value, type, table, field, needDelMultiTable.contains(table));
                logger.info("成功清理表" + table + "日志" + count + "条;");
            }
            logger.info("OpenRestApi日志清理完成.");
        } catch (Exception e) {
            logger.warn("OpenRestApi日志清理发生异常", e);
        }
    }

    private int deleteLog(Object value, int type, String tableName, String indexField, boolean containMultiLang) {
        Connection cn = TX.getConnection("basedata", false);
        try {
            return this.loopDeleteLog(cn, tableName, indexField, containMultiLang, value, type);
        } finally {
            // Closing happens in finally, so the connection is released even when a batch fails.
            DbUtil.close(cn);
        }
    }

    /**
     * 循环清理数据表日志
     *
     * @param cn            connection
     * @param tableName     表名
     * @param indexField    索引字段
     * @param containMultiLang 是否含有多语表
     * @param value         表日志字段上限值，早于该值的日志被清理
     * @param type          表日志字段类型
     * @return              清理的个数
     */
    private int loopDeleteLog(Connection cn, String tableName, String indexField,
                              boolean containMultiLang, Object value, int type) {
        List<Object> values = Collections.singletonList(value);
        List<Integer> types = Collections.singletonList(type);
        int sum = 0;
        int temp;
        //日志量太大，需要多次
        do {
            String sql = "SELECT top " + DELETE_BATCH_SIZE + " fid FROM " + tableName + " WHERE " + indexField + " < ? ";
            // The id query and each delete share the same connection, and every batch commits on
            // its own.
            temp = this.deleteTop500(cn, tableName, sql, containMultiLang, values, types);
            sum += temp;
        } while (temp >= DELETE_BATCH_SIZE);
        return sum;
    }

    /**
     * Selects one batch of ids and builds a shared IN clause from them. It deletes the "_l" rows
     * before the main rows and then commits, returning the number of main-table rows deleted.
     */
    private int deleteTop500(Connection cn, String tableName, String sql, boolean containMultiLang, List<Object> values, List<Integer> types) {
        ObjectReader<DataRow> reader = DbUtil.executeQuery(cn, sql, values, types);
        try {
            List<Object> ids = new ArrayList<>(DELETE_BATCH_SIZE);
            List<Integer> idTypes = new ArrayList<>(DELETE_BATCH_SIZE);
            StringBuilder whereSql = this.generateWhereSql(idTypes, reader, ids);
            // An empty selection returns 0 without any delete, which ends the caller's loop.
            if (ids.isEmpty()) {
                return 0;
            }
            String removeSql = null;
            if (containMultiLang) {
                // The "_l" delete reuses the same ids and placeholders, and its row count is not
                // added to the total.
                removeSql = this.generateRemoveSql(tableName + "_l", whereSql);
                DbUtil.executeUpdate(cn, removeSql, ids, idTypes);
            }
            removeSql = this.generateRemoveSql(tableName, whereSql);
            int count = DbUtil.executeUpdate(cn, removeSql, ids, idTypes);
            // Committing after each batch keeps transactions short, and nothing is committed when
            // auto-commit is already on.
            this.commit(cn);
            return count;
        } finally {
            DbUtil.close(reader);
        }
    }

    private void commit(Connection cn) {
        try {
            if (cn != null && !cn.getAutoCommit()) {
                cn.commit();
            }
        } catch (SQLException e) {
            throw DatabaseError.TRANS_COMMIT_FAILURE.wrap(e);
        }
    }

    private String generateRemoveSql(String tableName, StringBuilder whereSql) {
        StringBuilder sql = new StringBuilder();
        sql.append("DELETE FROM ").append(tableName).append(whereSql);
        return sql.toString();
    }

    private StringBuilder generateWhereSql(List<Integer> types, ObjectReader<DataRow> reader, List<Object> ids) {
        StringBuilder where = new StringBuilder(" WHERE fid in(");
        // The rows fill ids and types in the same order as the placeholders. Three rows give "
        // WHERE fid in(?,?,?)" with three BIGINT types.
        for (DataRow row = reader.read(); row != null; row = reader.read()) {
            if (!ids.isEmpty()) {
                where.append(',');
            }

            ids.add(row.get("fid"));
            where.append('?');
            types.add(Types.BIGINT);
        }
        where.append(')');
        return where;
    }
}
