/*
 * Holds one row of t_open_rest_api_stat_sum. A row is built either empty, as a total across all
 * APIs and apps, or from one grouped query row. It is accumulated through the add methods and then
 * turned into the ten parameters of the insert. Each construction draws a fresh fid from
 * IDService.
 */
package kd.bos.open.v3.core.service.statistics;

import java.sql.Timestamp;
import java.sql.Types;

import kd.bos.algo.Row;
import kd.bos.db.SqlParameter;
import kd.bos.id.IDService;

/**
 * 统计数据summary
 */
public class ApiStatSumItem {
    private long fid;
    private Timestamp time;
    private String aggrType;
    private long restApiId;
    private long thirdAppId;
    private long totalCount;
    private long successCount;
    private long clientErrorCount;
    private long serverErrorCount;
    private long totalCost;

    /**
     * Totals row: restApiId and thirdAppId are 0, so the row is not tied to one API or app, and
     * the counters start at 0 and grow only through the add methods.
     */
    public ApiStatSumItem(Timestamp time, String aggrType) {
        this.fid = IDService.get().genLongId();
        this.time = time;
        this.aggrType = aggrType;
        this.restApiId = 0;
        this.thirdAppId = 0;
    }
    /**
     * Columns are read by alias. Both the snapshot query and the summary query alias their output
     * to frest_api, fthird_app and the f*_count/ftotal_cost names, so this one constructor builds
     * both hourly and daily detail rows.
     */
    public ApiStatSumItem(Timestamp time, String aggrType, Row row) {
        this.fid = IDService.get().genLongId();
        this.time = time;
        this.aggrType = aggrType;
        this.restApiId = row.getLong("frest_api");
        this.thirdAppId = row.getLong("fthird_app");

        this.totalCount = row.getLong("ftotal_count");
        this.successCount = row.getLong("fsuccess_count");
        this.clientErrorCount = row.getLong("fclient_error_count");
        this.serverErrorCount = row.getLong("fserver_error_count");
        this.totalCost = row.getLong("ftotal_cost");
    }

    /**
     * Plain long additions; StatisticsAggrTask.increaseCounter calls all five add methods to fold
     * one detail row into a total.
     */
    public void addTotalCount(long count) {
        this.totalCount += count;
    }

    public void addSuccessCount(long count) {
        this.successCount += count;
    }

    public void addClientErrorCount(long count) {
        this.clientErrorCount += count;
    }

    public void addServerErrorCount(long count) {
        this.serverErrorCount += count;
    }

    public void addTotalCost(long cost) {
        this.totalCost += cost;
    }

    /**
     * Entry order must match the positional placeholders of the summary insert, fid through
     * ftotal_cost.
     */
    public SqlParameter[] toSqlParameters() {
        SqlParameter[] sqlParameters = new SqlParameter[10];
        sqlParameters[0] = new SqlParameter(":fid", Types.BIGINT, this.fid);
        sqlParameters[1] = new SqlParameter(":ftime", Types.TIMESTAMP, this.time);
        sqlParameters[2] = new SqlParameter(":ftype", Types.VARCHAR, this.aggrType);
        sqlParameters[3] = new SqlParameter(":frest_api", Types.BIGINT, this.restApiId);
        sqlParameters[4] = new SqlParameter(":fthird_app", Types.BIGINT, this.thirdAppId);
        sqlParameters[5] = new SqlParameter(":ftotal_count", Types.BIGINT, this.totalCount);
        sqlParameters[6] = new SqlParameter(":fsuccess_count", Types.BIGINT, this.successCount);
        sqlParameters[7] = new SqlParameter(":fclient_error_count", Types.BIGINT, this.clientErrorCount);
        sqlParameters[8] = new SqlParameter(":fserver_error_count", Types.BIGINT, this.serverErrorCount);
        sqlParameters[9] = new SqlParameter(":ftotal_cost", Types.BIGINT, this.totalCost);
        return sqlParameters;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public long getClientErrorCount() {
        return clientErrorCount;
    }

    public long getServerErrorCount() {
        return serverErrorCount;
    }

    public long getTotalCost() {
        return totalCost;
    }

    public String getAggrType() {
        return aggrType;
    }
}
