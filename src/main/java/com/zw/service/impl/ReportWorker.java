/*
 * Base class for report workers that read one vehicle's raw records for a gather window from HBase
 * and hand them to a concrete report. A worker is built with shared connections, the vehicle
 * config map, a cache map and the GatherMeta that describes the window. scan pulls the positional
 * and alarm-handle rows whose keys are the vehicle id bytes followed by a time, and stores them in
 * the cache under the vehicle id. handlePositionals converts the cached positional rows and passes
 * them to a PositionalReport. readConfigFromRedis is a static helper that builds the vehicle
 * config map from Redis database 10.
 */
package com.zw.service.impl;

import com.zw.platform.domain.basicinfo.MonitorInfo;
import com.zw.platform.util.common.UuidUtils;
import com.zw.platform.util.common.VehicleUtil;
import com.zw.service.api.Worker;
import com.zw.service.conf.ConfKeys;
import com.zw.service.entity.GatherMeta;
import com.zw.service.entity.PeopleScheduledInfo;
import com.zw.service.entity.PhType;
import com.zw.service.entity.Positional;
import com.zw.service.source.newapi.PositionalHbaseSourceNewAPIBatch;
import com.zw.service.util.PhTypeUtil;
import com.zw.service.util.RedisUtil;
import com.zw.util.HbaseHelper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.joda.time.DateTime;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Response;

public abstract class ReportWorker implements Worker {

    // 企业名称,用于给hbase表名
    protected String nameSpace = null;
    // 当前获取到的车辆id
    protected String currentVcid = null;
    // 给hbase库使用的Hbase链接
    protected HbaseHelper hbaseHelper = null;
    // 给phoenix库使用的JDBC链接
    protected Connection phoenixConn = null;
    // 日志对象
    private static Logger log = LoggerFactory.getLogger(ReportWorker.class);
    // 聚集项数据
    protected GatherMeta gatherMeta = null;
    // 车辆配置信息 key车辆id，value配置信息
    protected Map<String, MonitorInfo> redisConfig = new HashMap<String, MonitorInfo>();
    // 缓存车辆原始数据 key车辆id，value原始数据
    protected Map<String, Map<String, List<Result>>> cachingData = new HashMap<String, Map<String, List<Result>>>();
    // 扫描时是否缓存数据块
    private Boolean cache = false;
    // 扫描每个vcid批次提取条数
    private Integer scanBatchSize = 1000;
    // 数据输出表名
    protected String sinkTableName = null;
    // 位置数据行转换
    private static final PositionalHbaseSourceNewAPIBatch POSITIONAL_LOADER = new PositionalHbaseSourceNewAPIBatch();

    /**
     * ZwkjSink按批次创建报表worker时传入的连接、车辆配置、共享缓存和聚集项
     */
    protected ReportWorker(HbaseHelper hbaseHelper, Connection phoenixConn, Map<String, MonitorInfo> redisConfig,
            Map<String, Map<String, List<Result>>> cachingData, GatherMeta gatherMeta) {
        // Every field set here comes from the caller and replaces the empty maps from the field
        // initializers. gatherMeta must be non-null because the namespace is read from it
        // immediately.
        this.hbaseHelper = hbaseHelper;
        this.phoenixConn = phoenixConn;
        this.redisConfig = redisConfig;
        this.cachingData = cachingData;
        this.gatherMeta = gatherMeta;
        this.nameSpace = gatherMeta.nameSpace();
    }

    /**
     * 一辆车当天位置数据的统计及写入
     */
    protected interface PositionalReport {
        /**
         * Called at most once per vehicle by handlePositionals, and only with a non-empty list;
         * monitorInfo is null when the vehicle has no entry in redisConfig.
         */
        void write(UUID vcId, List<Positional> positionals, MonitorInfo monitorInfo) throws Exception;
    }

    /**
     * 车辆当天有位置数据(按行键即时间排序)时交给report统计，没有时不写；出现异常时该车记为失败
     */
    protected boolean handlePositionals(String vcId, byte[] vcIdBytes, PositionalReport report) {
        // Any exception is logged with the vehicle id and turned into false rather than thrown.
        // This includes a vcId that is not in UUID form and a data map with no positional entry.
        try {
            List<Positional> positionals = new ArrayList<Positional>();
            // beforeEach reads through the cache, so a later call for the same vehicle reuses the
            // rows already loaded. Each Result is converted in row-key order by the single static
            // loader shared by all instances.
            for (Result result : beforeEach(vcIdBytes, gatherMeta).get(ConfKeys.ORIGINAL_HBASE_TABLE_POSITIONAL)) {
                positionals.add(POSITIONAL_LOADER.loadPositionalData(result));
            }
            // A vehicle with no rows in the window returns true without calling the report, so it
            // counts as handled with nothing written.
            if (!positionals.isEmpty()) {
                report.write(UUID.fromString(vcId), positionals, redisConfig.get(vcId));
            }
            return true;
        } catch (Exception e) {
            log.error(getClass().getSimpleName() + "统计异常，vehicle：" + vcId, e);
            return false;
        }
    }

    /**
     * 统计日当地零点
     */
    protected DateTime day() {
        // startTime is in seconds, and multiplying by 1000L in long arithmetic gives epoch
        // milliseconds; for example, 86400 becomes 86,400,000. The DateTime uses the JVM default
        // time zone.
        return new DateTime(1000L * gatherMeta.startTime());
    }

    /**
     * 以"_"结尾的表名按月分表
     */
    protected String sinkTable(String tableName) {
        // A name ending in "_" gets gatherMeta.yearAndMonth() appended, giving one table per
        // month; any other name is returned unchanged.
        return tableName.endsWith("_") ? tableName + gatherMeta.yearAndMonth() : tableName;
    }

    /**
     * Empty by default, so subclasses that need no final step do not have to override it.
     */
    @Override
    public void afterAll() {
    }

    /**
     * 加载车辆配置参数
     * 
     * @param vcIds
     * @return 车辆id与配置信息的映射
     * @throws Exception
     */
    public static Map<String, MonitorInfo> readConfigFromRedis(Map<String, byte[]> vcIds) throws Exception {
        // 返回对象
        Map<String, MonitorInfo> configMaps = new HashMap<String, MonitorInfo>();
        // redis查询用的key
        List<String> vcIds10 = new ArrayList<String>();
        // 转换key值供查询
        for (Map.Entry<String, byte[]> entry : vcIds.entrySet()) {
            // Only the map's keys are used; each one becomes the config-info prefix followed by
            // the vehicle id.
            vcIds10.add(ConfKeys.MONITOR_CONFIG_INFO + entry.getKey());
        }
        // 读取redis 10库
        Map<String, Response<Map<String, String>>> redisDatas = RedisUtil.getHash(vcIds10, 10);
        // 没有给车辆配置信息
        if (redisDatas.size() == 0) {
            // An empty answer for the whole batch is treated as a failure and thrown. A missing
            // entry for a single vehicle is only logged below.
            throw new Exception("read config from redis error.");
        }
        for (Map.Entry<String, Response<Map<String, String>>> entry : redisDatas.entrySet()) {
            String monitorId = entry.getKey();
            Map<String, String> redisData = entry.getValue().get();
            MonitorInfo monitorInfo = new MonitorInfo();
            // Each attribute is copied only when its key is present with a non-null value, so
            // absent fields keep MonitorInfo's defaults.
            if (redisData != null) {
                JSONObject json = new JSONObject(redisData);
                if (!json.isNull(ConfKeys.REDIS_10_MONITOR_NAME)) {
                    monitorInfo.setMonitorName(json.getString(ConfKeys.REDIS_10_MONITOR_NAME));
                }
                if (!json.isNull(ConfKeys.REDIS_10_GROUP_NAME)) {
                    monitorInfo.setAssignmentName(json.getString(ConfKeys.REDIS_10_GROUP_NAME));
                }
                if (!json.isNull(ConfKeys.REDIS_10_PLATE_COLOR)) {
                    // The plate color is read as an int and then turned into its display name
                    // through VehicleUtil. A non-numeric value makes getInt throw JSONException,
                    // which propagates out of this method.
                    monitorInfo.setPlateColorName(
                            VehicleUtil.getPlateColorStr(String.valueOf(json.getInt(ConfKeys.REDIS_10_PLATE_COLOR))));
                }
                if (!json.isNull(ConfKeys.REDIS_10_VEHICLE_TYPE_NAME)) {
                    monitorInfo.setVehicleType(json.getString(ConfKeys.REDIS_10_VEHICLE_TYPE_NAME));
                } else if (!json.isNull(ConfKeys.REDIS_10_TYPE_NAME)) {
                    monitorInfo.setVehicleType(json.getString(ConfKeys.REDIS_10_TYPE_NAME));
                }
                if (!json.isNull(ConfKeys.REDIS_10_MONITOR_TYPE)) {
                    monitorInfo.setMonitorType(json.getInt(ConfKeys.REDIS_10_MONITOR_TYPE));
                }
                if (!json.isNull(ConfKeys.REDIS_10_PROFESSIONAL_NAMES)) {
                    monitorInfo.setProfessionalsName(json.getString(ConfKeys.REDIS_10_PROFESSIONAL_NAMES));
                }
                if (!json.isNull(ConfKeys.REDIS_10_ORG_ID)) {
                    monitorInfo.setGroupId(json.getString(ConfKeys.REDIS_10_ORG_ID));
                }
                if (!json.isNull(ConfKeys.REDIS_10_ORG_NAME)) {
                    monitorInfo.setGroupName(json.getString(ConfKeys.REDIS_10_ORG_NAME));
                }
                if (!json.isNull(ConfKeys.REDIS_10_PROVINCE)) {
                    monitorInfo.setProvince(json.getString(ConfKeys.REDIS_10_PROVINCE));
                }
                // The map key is the one RedisUtil returned for this entry. Vehicles whose hash
                // came back null are left out, so redisConfig.get yields null for them later.
                configMaps.put(monitorId, monitorInfo);
            } else {
                log.warn("vehicle：" + monitorId + "未在Redis库:" + 10 + ",找到车辆相关配置。现不聚集此辆车");
            }
        }
        return configMaps;
    }

    @Override
    public Map<String, List<Result>> beforeEach(byte[] vcIdBytes, GatherMeta gatherMeta) throws Exception {
        // Uses the fixed table list from ConfKeys and the full positional column set.
        return scan(vcIdBytes, gatherMeta, ConfKeys.HBASE_ORIGINAL_TABLES);
    }

    @Override
    public Map<String, List<Result>> scan(byte[] vcIdBytes, GatherMeta gatherMeta, String[] tables) throws Exception {
        // The cache is keyed by the UUID string of the raw id bytes and is shared with the
        // four-argument scan. Whichever variant loaded a vehicle first therefore decides which
        // tables and columns a later cache hit returns.
        String vcId = String.valueOf(UuidUtils.getUUIDFromBytes(vcIdBytes));
        // 从缓存从读取
        if (cachingData.containsKey(vcId)) {
            return cachingData.get(vcId);
        }
        // 增加10毫秒的间隔
        try {
            // Pauses 10 ms before each uncached read. An interruption is only logged, and catching
            // it also clears the thread's interrupt flag.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            log.info("休眠线程sleep异常。", e);
        }

        Map<String, List<Result>> datas = new HashMap<String, List<Result>>();
        for (int i = 0; i < tables.length; i++) {
            String table = tables[i];
            Scan s = null;
            if (ConfKeys.ORIGINAL_HBASE_TABLE_POSITIONAL.equals(table)) {
                s = createPositionalScanMeta();
                // Row keys are the vehicle id bytes followed by time bytes, so this range covers
                // one vehicle from the start time inclusive to the end time exclusive, since
                // HBase's stop row is exclusive.
                s.setStartRow(Bytes.add(vcIdBytes, gatherMeta.startTimeBytes()));
                s.setStopRow(Bytes.add(vcIdBytes, gatherMeta.endTimeBytes()));
            } else if (ConfKeys.ORIGINAL_HBASE_TABLE_ALARM_HANDLE.equals(table)) {
                s = createAlarmHandleScanMeta();
                // 报警数据的存储时间戳为原始时间戳*1000
                Long startTimeLong = 1000L * gatherMeta.startTime().intValue();
                Long endTimeLong = 1000L * gatherMeta.endTime().intValue();
                byte[] startTimeLongBytes = PhTypeUtil.toBytes(startTimeLong, PhType.BIGINT);
                byte[] endTimeLongBytes = PhTypeUtil.toBytes(endTimeLong, PhType.BIGINT);
                s.setStartRow(Bytes.add(vcIdBytes, startTimeLongBytes));
                s.setStopRow(Bytes.add(vcIdBytes, endTimeLongBytes));
            } else {
                // Unrecognized tables are logged and skipped, so they have no key in the returned
                // map and a get() for them yields null.
                log.warn("NO Definition Table. The table name is " + table);
                continue;
            }
            // The scanner is drained fully into memory, so a vehicle's whole window is held at
            // once, and it is closed only after draining.
            ResultScanner resultScanner = this.hbaseHelper.scan(table, s);
            Iterator<Result> it = resultScanner.iterator();
            List<Result> records = new ArrayList<Result>();
            while (it.hasNext()) {
                records.add(it.next());
            }
            datas.put(table, records);
            resultScanner.close();
        }
        // Before caching the new vehicle, this worker evicts the entry it cached last, so each
        // worker keeps at most one vehicle in the shared map. The tables are stored together only
        // after every scan has succeeded.
        if (currentVcid != null) {
            cachingData.remove(currentVcid);
        }
        currentVcid = vcId;
        cachingData.put(vcId, datas);
        return datas;
    }

    /**
     * Selects the positional columns the reports read; calling addColumn after addFamily narrows
     * the family to just these qualifiers. setBatch caps the cells per Result at scanBatchSize,
     * far above the column count here, so each row comes back as one Result. setCacheBlocks(false)
     * keeps the scanned blocks out of the region server block cache.
     */
    private Scan createPositionalScanMeta() {

        Scan scan = new Scan();
        scan.setBatch(scanBatchSize);
        scan.setCacheBlocks(cache);
        scan.addFamily(ConfKeys.COLUMN_FAMILY);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_TOTAL_OILWEAR_ONE);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_MILEAGE_TOTAL);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_GPS_MILE);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.MILEAGE_SPEED);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_STATUS);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_LONGTITUDE);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_LATITUDE);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_SPEED);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_PLATE_NUMBER);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_RESERVE);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_ALARM);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_PROVINCE);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_FUEL_AMOUNT_ONE);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_FUEL_AMOUNT_TWO);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_FUEL_SPILL_ONE);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_FUEL_SPILL_TWO);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_OIL_TANK_ONE);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_OIL_TANK_TWO);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_WORK_INSPECTION_METHOD_ONE);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_WORKING_POSITION_ONE);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_CONTINUE_TIME_ONE);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_WORK_INSPECTION_METHOD_TWO);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_WORKING_POSITION_TWO);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_CONTINUE_TIME_TWO);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_FLUCTUATE_VALUE_ONE);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_FLUCTUATE_VALUE_TWO);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_CHECK_DATA_ONE);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_CHECK_DATA_TWO);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_ADDRESS);
        // These two qualifiers are given as literal strings rather than ConfKeys constants and are
        // encoded with the platform default charset.
        scan.addColumn(ConfKeys.COLUMN_FAMILY, "ORIGINAL_LONGTITUDE".getBytes());
        scan.addColumn(ConfKeys.COLUMN_FAMILY, "ORIGINAL_LATITUDE".getBytes());
        return scan;
    }

    /**
     * Uses the same batch and cache settings as the positional scan, limited to the alarm-handle
     * columns.
     */
    private Scan createAlarmHandleScanMeta() {

        Scan scan = new Scan();
        scan.setBatch(scanBatchSize);
        scan.setCacheBlocks(cache);
        scan.addFamily(ConfKeys.COLUMN_FAMILY);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_HANDLE_PLATE_NUMBER);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_HANDLE_SPEED);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_START_TIME);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_END_TIME);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_START_LOCATION);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_END_LOCATION);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_SOURCE);
        return scan;
    }

    /**
     * Implemented by each concrete report; it receives the vehicle id as the same raw bytes that
     * scan turns into a UUID string.
     */
    public abstract boolean handle(PeopleScheduledInfo peopleScheduledInfo, byte[] vcIdBytes);

    /**
     * Used by the four-argument scan, with the same batch and cache settings. Its positional
     * column list is shorter: it adds the work-status column and omits the working-position,
     * check-data, address and original-coordinate columns.
     */
    private Scan createPositionalScanMeta(String filterValue) {

        Scan scan = new Scan();
        scan.setBatch(scanBatchSize);
        scan.setCacheBlocks(cache);
        scan.addFamily(ConfKeys.COLUMN_FAMILY);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_TOTAL_OILWEAR_ONE);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_MILEAGE_TOTAL);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_GPS_MILE);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.MILEAGE_SPEED);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_STATUS);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_LONGTITUDE);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_LATITUDE);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_SPEED);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_PLATE_NUMBER);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_RESERVE);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_ALARM);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_PROVINCE);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_FUEL_AMOUNT_ONE);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_FUEL_AMOUNT_TWO);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_FUEL_SPILL_ONE);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_FUEL_SPILL_TWO);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_OIL_TANK_ONE);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_OIL_TANK_TWO);
        scan.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.POSITIONAL_WORK_STATUS);

        return scan;
    }

    @Override
    public Map<String, List<Result>> beforeEach(byte[] vcIdBytes, GatherMeta gatherMeta, String[] tables,
            String scanParameter) throws Exception {
        // Delegates with the caller's table list and scan parameter instead of the fixed ConfKeys
        // tables.
        return scan(vcIdBytes, gatherMeta, tables, scanParameter);
    }

    @Override
    public Map<String, List<Result>> scan(byte[] vcIdBytes, GatherMeta gatherMeta, String[] tables,
            String scanParameter) throws Exception {
        // Same cache check, pacing, key ranges and per-table handling as the three-argument scan,
        // except that the positional scan uses the shorter column set.
        String vcId = String.valueOf(UuidUtils.getUUIDFromBytes(vcIdBytes));
        // 从缓存从读取
        if (cachingData.containsKey(vcId)) {
            return cachingData.get(vcId);
        }
        // 增加10毫秒的间隔
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            log.info("休眠线程sleep异常。", e);
        }

        Map<String, List<Result>> datas = new HashMap<String, List<Result>>();
        for (int i = 0; i < tables.length; i++) {
            String table = tables[i];
            Scan s = null;
            if (ConfKeys.ORIGINAL_HBASE_TABLE_POSITIONAL.equals(table)) {
                s = createPositionalScanMeta(scanParameter);
                s.setStartRow(Bytes.add(vcIdBytes, gatherMeta.startTimeBytes()));
                s.setStopRow(Bytes.add(vcIdBytes, gatherMeta.endTimeBytes()));
            } else if (ConfKeys.ORIGINAL_HBASE_TABLE_ALARM_HANDLE.equals(table)) {
                s = createAlarmHandleScanMeta();
                // 报警数据的存储时间戳为原始时间戳*1000
                Long startTimeLong = 1000L * gatherMeta.startTime().intValue();
                Long endTimeLong = 1000L * gatherMeta.endTime().intValue();
                byte[] startTimeLongBytes = PhTypeUtil.toBytes(startTimeLong, PhType.BIGINT);
                byte[] endTimeLongBytes = PhTypeUtil.toBytes(endTimeLong, PhType.BIGINT);
                s.setStartRow(Bytes.add(vcIdBytes, startTimeLongBytes));
                s.setStopRow(Bytes.add(vcIdBytes, endTimeLongBytes));
            } else {
                log.warn("NO Definition Table. The table name is " + table);
                continue;
            }
            ResultScanner resultScanner = this.hbaseHelper.scan(table, s);
            Iterator<Result> it = resultScanner.iterator();
            List<Result> records = new ArrayList<Result>();
            while (it.hasNext()) {
                records.add(it.next());
            }
            datas.put(table, records);
            resultScanner.close();
        }
        // Eviction and caching match the three-argument scan, so both variants share the same
        // limit of one vehicle per worker in the cache.
        if (currentVcid != null) {
            cachingData.remove(currentVcid);
        }
        currentVcid = vcId;
        cachingData.put(vcId, datas);
        return datas;
    }

}
