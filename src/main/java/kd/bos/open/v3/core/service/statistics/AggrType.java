/*
 * Enumerates the four kinds of rows in the statistics summary table; each constant's desc string
 * is the value written to, and filtered on in, that table's ftype column.
 */
package kd.bos.open.v3.core.service.statistics;

/**
 * 统计聚合任务类型
 */
public enum AggrType {
    /**
     * 小时摘要
     */
    HOUR_DETAIL(1L, "hour_detail"),
    /**
     * 天摘要
     */
    DAY_DETAIL(2L, "day_detail"),
    /**
     * 按小时滚动汇总
     */
    HOUR_SUM(3L, "hour_sum"),
    /**
     * 按天滚动汇总
     */
    DAY_SUM(4L, "day_sum");

    private long id;

    private String desc;

    AggrType(long id, String desc) {
        this.id = id;
        this.desc = desc;
    }

    public final long getId() {
        return id;
    }

    public final String getDesc() {
        return desc;
    }
}
