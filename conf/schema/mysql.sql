-- MySQL / MariaDB tables the program queries or writes (database `gather`), with only the columns
-- its SQL uses. Spark JDBC reads map INT to Int, BIGINT to Long, DOUBLE to Double, VARCHAR to String
-- and DATETIME to java.sql.Timestamp, which is what the code's getAs[...] calls expect. Ids are
-- uuid strings. flag = 1 marks a live row.

-- Monitors bound to a device: SourceUtils.getMonitorRDD (vehicle_id, access_network, flag);
-- SourceUtils.getMysqlMonitorRDD and MysqlSource.getConfigVehicleInfo also join on id and read monitor_type.
CREATE TABLE IF NOT EXISTS zw_m_config (
    id VARCHAR(36) NOT NULL,
    vehicle_id VARCHAR(36) NOT NULL,
    monitor_type INT,
    access_network INT,
    flag INT NOT NULL DEFAULT 1,
    PRIMARY KEY (id)
);

-- One row per HBase table written by HBaseSink.output: opt_date is the report day as yyyyMMdd,
-- insert_time the write time as yyyy-MM-dd HH:mm:ss (both set as strings).
CREATE TABLE IF NOT EXISTS hbase_insert_log (
    table_name VARCHAR(255) NOT NULL,
    opt_date VARCHAR(8) NOT NULL,
    insert_time DATETIME NOT NULL
);

-- Working-hours sensor bindings: WorkingReportTransform (Spark JDBC) and ZwkjSink (plain JDBC).
-- sensor_out_id is text: the transform reads it with getAs[String] and then toInt, ZwkjSink with
-- getInt; a numeric string ('80', '81') serves both.
CREATE TABLE IF NOT EXISTS zw_m_sensor_vehicle (
    vehicle_id VARCHAR(36) NOT NULL,
    sensor_id VARCHAR(36) NOT NULL,
    baud_rate_calculate_number INT,
    baud_rate_threshold DOUBLE,
    speed_threshold DOUBLE,
    sensor_out_id VARCHAR(8),
    flag INT NOT NULL DEFAULT 1
);

-- sensor_type 4 is the working-hours sensor; detection_mode is stored one higher than used.
CREATE TABLE IF NOT EXISTS zw_m_sensor_info (
    id VARCHAR(36) NOT NULL,
    sensor_type INT,
    detection_mode INT,
    PRIMARY KEY (id)
);

-- 809 platforms: PlatConnectStatsSource (create_data_time read as java.sql.Timestamp, must not be null).
CREATE TABLE IF NOT EXISTS zw_m_809_setting (
    id VARCHAR(36) NOT NULL,
    platform_name VARCHAR(255),
    create_data_time DATETIME,
    flag INT NOT NULL DEFAULT 1,
    PRIMARY KEY (id)
);

-- Administrative areas: AreaSource.getAreaInfo joins the three tables below.
CREATE TABLE IF NOT EXISTS zw_m_fence_info (
    shape VARCHAR(36) NOT NULL,
    type VARCHAR(64) NOT NULL
);

CREATE TABLE IF NOT EXISTS zw_m_administration (
    id VARCHAR(36) NOT NULL,
    name VARCHAR(255),
    flag INT NOT NULL DEFAULT 1,
    PRIMARY KEY (id)
);

-- Polygon vertices; longitude and latitude must be DOUBLE (read with getAs[Double]).
CREATE TABLE IF NOT EXISTS zw_m_polygon_content (
    polygon_id VARCHAR(36) NOT NULL,
    region_count INT NOT NULL,
    sort_order INT NOT NULL,
    longitude DOUBLE,
    latitude DOUBLE,
    flag INT NOT NULL DEFAULT 1
);

-- Per vehicle and day alarm / position summary, appended by MysqlSource and AreaSource
-- (columns in SqlSchema.dynamicMonitorSchema order; time, pos_first and pos_last in epoch seconds).
-- MysqlSource deletes a day's rows by time before a rerun when delete.history.data is set.
CREATE TABLE IF NOT EXISTS zw_s_orgnization_alarms (
    vid VARCHAR(36) NOT NULL,
    `time` BIGINT NOT NULL,
    oid VARCHAR(36) NOT NULL,
    pos_first BIGINT,
    pos_last BIGINT,
    device_status INT,
    msg_num INT,
    alarm_handled INT,
    alarm_all INT,
    alarm_speed INT,
    alarm_tired INT,
    alarm_line INT,
    alarm_dawn INT,
    alarm_camera INT,
    alarm_other INT,
    PRIMARY KEY (vid, `time`)
);

-- Read only by the unused getSensorData of MysqlSource and AreaSource.
CREATE TABLE IF NOT EXISTS organization_info (
    id VARCHAR(36) NOT NULL,
    organization_zone VARCHAR(64),
    PRIMARY KEY (id)
);

-- The tables below are read only by SourceUtils.getMysqlMonitorRDD and
-- MysqlSource.getConfigVehicleInfo, which nothing calls.
CREATE TABLE IF NOT EXISTS zw_m_vehicle_info (
    id VARCHAR(36) NOT NULL,
    brand VARCHAR(64),
    plate_color INT,
    vehicle_type VARCHAR(36),
    is_start INT,
    province VARCHAR(64),
    flag INT NOT NULL DEFAULT 1,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS zw_m_vehicle_type (
    id VARCHAR(36) NOT NULL,
    vehicle_type VARCHAR(64),
    vehicle_category VARCHAR(36),
    flag INT NOT NULL DEFAULT 1,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS zw_c_vehicle_group (
    vehicle_id VARCHAR(36) NOT NULL,
    flag INT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS zw_m_assignment_vehicle (
    vehicle_id VARCHAR(36) NOT NULL,
    assignment_id VARCHAR(36) NOT NULL,
    flag INT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS zw_m_assignment (
    id VARCHAR(36) NOT NULL,
    name VARCHAR(255),
    flag INT NOT NULL DEFAULT 1,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS zw_m_config_professionals (
    config_id VARCHAR(36) NOT NULL,
    professionals_id VARCHAR(36) NOT NULL,
    flag INT NOT NULL DEFAULT 1
);

CREATE TABLE IF NOT EXISTS zw_m_professionals_info (
    id VARCHAR(36) NOT NULL,
    name VARCHAR(255),
    flag INT NOT NULL DEFAULT 1,
    PRIMARY KEY (id)
);

-- Supervision (emergency alarm) records for XZFileStatsUtil.getSuperviseSource(startSecond,
-- endSecond, params), one row per SuperviseData(monitorId, orgId, result, alarmType).
-- The code names no store; alarm_time (epoch seconds) selects the report window.
-- result: 1 yellow, 2 red. alarm_type: 1 fatigue, 2 bad driving behaviour, 3 suspected accident vehicle.
CREATE TABLE IF NOT EXISTS zw_supervise_data (
    monitor_id VARCHAR(36) NOT NULL,
    org_id VARCHAR(36) NOT NULL,
    result INT,
    alarm_type INT,
    alarm_time BIGINT NOT NULL,
    KEY idx_zw_supervise_data_time (alarm_time)
);
