/*
 * Counts in memory how the calls to one REST API from one app turned out. Each update adds the
 * call's elapsed time and sorts its HTTP status into success, client error or server error. It
 * bumps both this instance's atomic counters and shared static monitoring counters labelled with
 * the caller's account id. The getXAndReset methods read and zero a counter in one step, so a
 * collector can drain per-interval totals while calls keep arriving.
 */
package kd.bos.open.v3.core.service.statistics;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.monitor.sdk.KDCounter;
import kd.bos.open.v3.common.http.HttpStatusCode;

/**
 * 实时API统计
 */
@SuppressWarnings("unused")
public class ApiStat {
    private long restApiId;
    private String appId;
    private AtomicInteger clientErrorCount = new AtomicInteger(0);
    private AtomicInteger serverErrorCount = new AtomicInteger(0);
    private AtomicInteger successCount = new AtomicInteger(0);
    private AtomicLong totalCost = new AtomicLong(0L);

    /**
     * The monitoring counters declare a single label, account_id, and update supplies exactly one
     * value for it.
     */
    private final static String[] labels = new String[1];
    static {
        labels[0]="account_id";
    }

    /** 调用成功次数*/
    public final static KDCounter successCountKDCounter = KDCounter.build("rest_api_success_count", "rest_api_success_count",labels);

    /** 调用客户端失败次数 例如404错误或者401签名错误*/
    public final static KDCounter clientErrorCountKDCounter = KDCounter.build("rest_api_client_error_count", "rest_api_client_error_count",labels);

    /** 服务端出错，例如500*/
    public final static KDCounter serverErrorCountKDCounter = KDCounter.build("rest_api_server_error_count", "rest_api_server_error_count",labels);


    public ApiStat(long restApiId, String appId) {
        this.restApiId = restApiId;
        this.appId = appId;
    }

    public void incCounterByStatus(HttpStatusCode httpStatusCode) {
        this.incCounterByStatus(httpStatusCode, new String[]{RequestContext.get().getAccountId()});
    }

    /**
     * getAndSet hands back the count since the last drain and zeroes it atomically, so a
     * concurrent increment lands in this interval or the next and is never lost.
     */
    public int getSuccessCountAndReset() {
        return this.successCount.getAndSet(0);
    }

    public int getClientErrorCountAndReset() {
        return this.clientErrorCount.getAndSet(0);
    }

    public int getServerErrorCountAndReset() {
        return this.serverErrorCount.getAndSet(0);
    }

    public long getTotalCostAndReset() {
        return this.totalCost.getAndSet(0L);
    }

    public long getRestApiId() {
        return restApiId;
    }

    public String getAppId() {
        return appId;
    }

    public void update(HttpStatusCode status, long startTime, long endTime) {

        // Cost is endTime minus startTime in whatever unit the caller uses; for example, 1200 and
        // 1450 add 250 to totalCost.
        long delta = endTime - startTime;
        this.totalCost.addAndGet(delta);
        // The label value comes from the current thread's RequestContext, so update must run where
        // a request context is set.
        String[] labelValues = new String[]{RequestContext.get().getAccountId()};
        this.incCounterByStatus(status, labelValues);
    }

    /**
     * Only the first matching class is counted; a 3xx or any other status changes no counter,
     * although update has already added its cost.
     */
    private void incCounterByStatus(HttpStatusCode httpStatusCode, String[] labelValues) {
        if (httpStatusCode.is2xxSuccessful()) {
            this.successCount.incrementAndGet();
            successCountKDCounter.labels(labelValues).inc();
        } else if (httpStatusCode.is4xxClientError()) {
            this.clientErrorCount.incrementAndGet();
            clientErrorCountKDCounter.labels(labelValues).inc();
        } else if (httpStatusCode.is5xxServerError()) {
            this.serverErrorCount.incrementAndGet();
            serverErrorCountKDCounter.labels(labelValues).inc();
        }
    }
}
