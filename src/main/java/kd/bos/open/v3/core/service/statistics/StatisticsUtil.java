/*
 * Keeps in-memory call counters per account and per API-and-app pair, and writes them every so
 * often as rows of t_open_rest_api_stat_snap. record uses the current RequestContext to find or
 * create an ApiStat in the nested STATISTICS map, then passes it the response status and the start
 * and end times. A task scheduled when the class loads calls saveSnapshot every 360 seconds. For
 * each account in the environment that has counters, saveSnapshot switches to that account's
 * request context, reads the counters through their AndReset getters into batch parameters,
 * inserts them in a new transaction and then restores the previous context.
 */
package kd.bos.open.v3.core.service.statistics;

import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.id.IDService;
import kd.bos.instance.Instance;
import kd.bos.isc.util.dt.D;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.v3.common.http.RestApiResponse;
import kd.bos.open.v3.core.model.api.AbstractRestApi;
import kd.bos.open.v3.core.util.ContextUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.thread.ThreadLifeCycleManager;

public class StatisticsUtil {

    private static Log logger = LogFactory.getLog(StatisticsUtil.class);

    //<accountId,<restApiId$appId,statValue>>
    private static Map<String, Map<String, ApiStat>> STATISTICS = new ConcurrentHashMap<>();

    /**
     * Ten positional placeholders in column order; innerBuildParams must fill its parameter array
     * in exactly this order.
     */
    private static final String INSERT_SQL =
            "INSERT INTO t_open_rest_api_stat_snap (fid,fcreatetime,frest_api,fappid,ftotal_count,fsuccess_count,fclient_error_count,fserver_error_count,ftotal_cost,finstance_id) " +
            " VALUES (?, ?, ?, ?, ?, ?, ?, ? ,?,?) ";

    static {
        // Runs once when the class is first loaded; any Throwable is only logged at info level, so
        // loading still succeeds and record keeps counting even if the periodic save was never
        // scheduled.
        try {
            startTask();
        } catch (Throwable e) {
            logger.info("rest_api_stat_snapshot task start error occurred :", e);
        }
    }

    private static void startTask() {
        ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        // The body catches Exception so a failed run is logged instead of escaping, because an
        // exception thrown out of a scheduleAtFixedRate task stops all later runs.
        Runnable runnable = ThreadLifeCycleManager.wrapRunnable(() -> {
            try {
                saveSnapshot();
            } catch (Exception ex) {
                logger.error("rest_api_stat_snapshot task error occurred :" + ex.getMessage(), ex);
            }
        });

        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.setName("rest_api_stat_snapshot");

        // The setting stat.snapshot.interval (seconds) may shorten it for a try; the default is 360.
        int interval = Integer.getInteger("stat.snapshot.interval", 360);
        // The first run comes one interval after start and then one every interval.
        scheduledExecutorService.scheduleAtFixedRate(thread, interval, interval, TimeUnit.SECONDS);
        logger.info(String.format("rest_api_stat_snapshot task start successfully. InstanceId:%s, CollectInterval:%d (s" +
                "econds)", Instance.getInstanceId(), interval));
    }

    public static Map<String, ApiStat> getStatisticsByAccountId(String accountId) {
        // Creates the account's inner map on first use; computeIfAbsent on a ConcurrentHashMap
        // makes concurrent first calls share one map.
        return STATISTICS.computeIfAbsent(accountId, k -> new ConcurrentHashMap<>());
    }

    private static String getKey(long restApiId, String appId) {
        // For example restApiId 1001 and appId "app1" give "1001$app1"; a null appId gives
        // "1001$null".
        return restApiId + "$" + appId;
    }

    public static ApiStat getStatisticsByApi(AbstractRestApi restApi) {
        // Needs a current RequestContext: the account id selects the inner map and the third-party
        // app id completes the key, so one API called by two apps gets two separate ApiStat
        // entries.
        RequestContext ctx = RequestContext.get();
        Map<String, ApiStat> statistics = getStatisticsByAccountId(ctx.getAccountId());
        return statistics.computeIfAbsent(getKey(restApi.getResourcePk(), ctx.getApi3rdAppId()),
                k -> new ApiStat(restApi.getResourcePk(), ctx.getApi3rdAppId()));
    }

    public static void record(AbstractRestApi restApi, RestApiResponse<Object> response, long startTime, long endTime) {
        // Calls with no API or no response are not counted.
        if(restApi == null || response == null) {
            return;
        }
        ApiStat apiStat = getStatisticsByApi(restApi);
        apiStat.update(response.getStatus(), startTime, endTime);
    }


    public static void saveSnapshot() {
        // Only accounts returned for the current environment are visited; counters stored under
        // any other account id stay in memory and are never written.
        List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
        for (Account account : accounts) {
            Map<String, ApiStat> apiStatMap = STATISTICS.get(account.getAccountId());
            if (apiStatMap == null || apiStatMap.isEmpty()) {
                continue;
            }
            saveAccountSnapshot(account, apiStatMap);
        }
    }

    private static void saveAccountSnapshot(Account account, Map<String, ApiStat> apiStatMap) {
        // The caller's context is saved so it can be put back after the insert runs under the
        // account's own context; if creating the new context fails, restoreForMQ was never called
        // and nothing needs restoring.
        RequestContext current = RequestContext.get();
        RequestContext newCtx = null;
        try {
            newCtx = ContextUtil.createRequestContext(account.getAccountId(), account.getTenantId());
            RequestContextCreator.restoreForMQ(newCtx);
            innerSaveSnapshot(account, apiStatMap);
        } finally {
            if (newCtx != null) {
                RequestContextCreator.restoreForMQ(current);
            }
        }
    }

    private static void innerSaveSnapshot(Account account, Map<String, ApiStat> apiStatMap) {
        List<Object[]> sqlData = buildParams(apiStatMap.values());
        if (sqlData.isEmpty()) {
            return;
        }
        // A new transaction lets this batch commit or roll back on its own; the failure is marked
        // for rollback and logged but not rethrown, so saveSnapshot goes on to the next account.
        try(TXHandle tx = TX.requiresNew();) // start a transaction temporarily
        {
            try {
                DB.executeBatch(DBRoute.basedata, INSERT_SQL, sqlData);
            } catch (Throwable ex) {
                tx.markRollback();
                logger.error("save account(" + account.getAccountNumber() + " / " + account.getAccountId() + ") snapshot error", ex);
            }
        }
    }

    private static List<Object[]> buildParams(Collection<ApiStat> apiStats) {
        List<Object[]> sqlData = new ArrayList<>(apiStats.size());
        // One timestamp and one instance id are shared by every row of the batch.
        Timestamp now = new Timestamp(System.currentTimeMillis());
        String instanceId = StringUtil.trim(Instance.getInstanceId(), 100);
        for (ApiStat apiStat : apiStats) {
            // All three counters are read before deciding whether to write; for example 5
            // successes, 2 client errors and 0 server errors give totalCount 7 and a row, while a
            // sum of 0 builds no row and getTotalCostAndReset is not called for that entry.
            int successCount = apiStat.getSuccessCountAndReset();
            int clientErrorCount = apiStat.getClientErrorCountAndReset();
            int serverErrorCount = apiStat.getServerErrorCountAndReset();
            int totalCount = successCount + clientErrorCount + serverErrorCount;
            if (totalCount > 0) {//若指定周期内没有接口被调用，不生成记录
               innerBuildParams(sqlData, now, instanceId, apiStat, successCount, clientErrorCount, serverErrorCount, totalCount);
            }
        }
        return sqlData;
    }

    private static void innerBuildParams(List<Object[]> sqlData, Timestamp now, String instanceId, ApiStat apiStat, int successCount, int clientErrorCount, int serverErrorCount, int totalCount) {
        // Each row gets a fresh id from IDService; the parameters bind by position, so indexes 0
        // to 9 must follow the column order of INSERT_SQL.
        long id = IDService.get().genLongId();
        SqlParameter[] params = new SqlParameter[10];
        params[0] = new SqlParameter(":fid", Types.BIGINT, id);
        params[1] = new SqlParameter(":fcreatetime", Types.TIMESTAMP, now);
        params[2] = new SqlParameter(":frest_api", Types.BIGINT, apiStat.getRestApiId());
        params[3] = new SqlParameter(":fappid", Types.BIGINT, D.l(apiStat.getAppId()));
        params[4] = new SqlParameter(":ftotal_count", Types.INTEGER, totalCount);
        params[5] = new SqlParameter(":fsuccess_count", Types.INTEGER, successCount);
        params[6] = new SqlParameter(":fclient_error_count", Types.INTEGER, clientErrorCount);
        params[7] = new SqlParameter(":fserver_error_count", Types.INTEGER, serverErrorCount);
        params[8] = new SqlParameter(":ftotal_cost", Types.BIGINT, apiStat.getTotalCostAndReset());
        params[9] = new SqlParameter(":finstance_id", Types.VARCHAR, instanceId);
        sqlData.add(params);
    }

    public static void clear() {
        // Drops every account's map, so ApiStat objects that callers already hold can no longer be
        // reached by saveSnapshot.
        STATISTICS.clear();
    }

}
