-- Tables of the open v3 plug-in that only raw SQL reads and writes (no entity metadata describes them).

-- Call-count snapshots written by StatisticsUtil every few minutes, rolled up by StatisticsAggrTask.
CREATE TABLE IF NOT EXISTS t_open_rest_api_stat_snap (
    fid BIGINT NOT NULL PRIMARY KEY,
    fcreatetime TIMESTAMP,
    frest_api BIGINT DEFAULT 0,
    fappid BIGINT DEFAULT 0,
    ftotal_count INT DEFAULT 0,
    fsuccess_count INT DEFAULT 0,
    fclient_error_count INT DEFAULT 0,
    fserver_error_count INT DEFAULT 0,
    ftotal_cost BIGINT DEFAULT 0,
    finstance_id VARCHAR(100)
);
CREATE INDEX IF NOT EXISTS idx_open_rest_api_stat_snap_ct ON t_open_rest_api_stat_snap (fcreatetime);

-- Hourly and daily call statistics (ftype: hour_detail, hour_sum, day_detail, day_sum).
CREATE TABLE IF NOT EXISTS t_open_rest_api_stat_sum (
    fid BIGINT NOT NULL PRIMARY KEY,
    ftime TIMESTAMP,
    ftype VARCHAR(20),
    frest_api BIGINT DEFAULT 0,
    fthird_app BIGINT DEFAULT 0,
    ftotal_count BIGINT DEFAULT 0,
    fsuccess_count BIGINT DEFAULT 0,
    fclient_error_count BIGINT DEFAULT 0,
    fserver_error_count BIGINT DEFAULT 0,
    ftotal_cost BIGINT DEFAULT 0
);
CREATE INDEX IF NOT EXISTS idx_open_rest_api_stat_sum_tt ON t_open_rest_api_stat_sum (ftype, ftime);
