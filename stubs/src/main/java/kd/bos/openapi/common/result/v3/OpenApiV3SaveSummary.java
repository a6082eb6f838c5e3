/*
 * Stand-in for the host platform: the counts of a v3 batch save: records in the batch and records
 * that failed.
 */
package kd.bos.openapi.common.result.v3;

public class OpenApiV3SaveSummary {

    private final int totalCount;
    private final int failCount;

    public OpenApiV3SaveSummary(int totalCount, int failCount) {
        this.totalCount = totalCount;
        this.failCount = failCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getFailCount() {
        return failCount;
    }
}
