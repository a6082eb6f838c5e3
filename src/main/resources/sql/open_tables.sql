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

-- Staged main resources of a DTS import file (fid: the import job, fentryid: one resource).
CREATE TABLE IF NOT EXISTS t_open_dts_imp_mrs (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fseq INT DEFAULT 0,
    foperation VARCHAR(20),
    fname VARCHAR(255),
    fnumber VARCHAR(255),
    fres_time TIMESTAMP,
    flocal_time TIMESTAMP,
    fstate VARCHAR(50),
    fcontent CLOB,
    fres_pk VARCHAR(100),
    ftype VARCHAR(255),
    ffile VARCHAR(500),
    fsource_trace_tag VARCHAR(12000)
);
CREATE INDEX IF NOT EXISTS idx_open_dts_imp_mrs_fid ON t_open_dts_imp_mrs (fid);

-- Staged dependency resources of a DTS import file, same columns.
CREATE TABLE IF NOT EXISTS t_open_dts_imp_rrs (
    fid BIGINT NOT NULL,
    fentryid BIGINT NOT NULL PRIMARY KEY,
    fseq INT DEFAULT 0,
    foperation VARCHAR(20),
    fname VARCHAR(255),
    fnumber VARCHAR(255),
    fres_time TIMESTAMP,
    flocal_time TIMESTAMP,
    fstate VARCHAR(50),
    fcontent CLOB,
    fres_pk VARCHAR(100),
    ftype VARCHAR(255),
    ffile VARCHAR(500),
    fsource_trace_tag VARCHAR(12000)
);
CREATE INDEX IF NOT EXISTS idx_open_dts_imp_rrs_fid ON t_open_dts_imp_rrs (fid);
