/*
 * Computes one vehicle's online rate for the statistics day and writes it into that vehicle's row
 * for the month. Inside the inherited handlePositionals callback, reportable decides whether to
 * write at all. calculationOnlineRate turns the positionals and day() into the rate. vehiclePut
 * combines the rate with the monitor info, day() and the month bytes from gatherMeta.
 * Schedule-based input returns false.
 */
package com.zw.service.impl;

import com.zw.platform.domain.basicinfo.MonitorInfo;
import com.zw.service.entity.GatherMeta;
import com.zw.service.entity.PeopleScheduledInfo;
import com.zw.service.transform.newapi.VehicleOnlineMonthReportTransform;
import com.zw.util.HbaseHelper;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Result;

/**
 * 车辆上线率月报：同VehicleOnlineMonthReportTransform的车辆部分，逐车写入VEHICLE_ONLINE_MONTH当月行的统计日列
 */
public class VehicleOnlineMonthReportWorker extends ReportWorker {

    public static String SINK_TABLE_NAME = "VEHICLE_ONLINE_MONTH";
    private final VehicleOnlineMonthReportTransform transform = new VehicleOnlineMonthReportTransform();

    public VehicleOnlineMonthReportWorker(HbaseHelper hbaseHelper, Connection phoenixConn, Map<String, MonitorInfo> redisConfig,
            Map<String, Map<String, List<Result>>> cachingData, GatherMeta gatherMeta) {
        super(hbaseHelper, phoenixConn, redisConfig, cachingData, gatherMeta);
    }

    @Override
    public boolean handle(String vcId, byte[] vcIdBytes) {
        return handlePositionals(vcId, vcIdBytes, (id, positionals, monitorInfo) -> {
            // Unlike the mileage worker, reportable also takes the vehicle id; the outer vcId is
            // used here rather than the callback's id.
            if (transform.reportable(vcId, monitorInfo)) {
                // The row is built from the outer vcIdBytes and gatherMeta.monthBytes(), with
                // day() choosing where in that month row the computed rate goes.
                hbaseHelper.put(sinkTable(SINK_TABLE_NAME), transform.vehiclePut(vcIdBytes, monitorInfo,
                        transform.calculationOnlineRate(positionals, day()), day(), gatherMeta.monthBytes()));
            }
        });
    }

    @Override
    public boolean handle(PeopleScheduledInfo peopleScheduledInfo, byte[] vcIdBytes) {
        // Returns false and writes nothing.
        return false;
    }
}
