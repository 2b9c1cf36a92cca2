/*
 * Computes one vehicle's mileage for the statistics day from its positional records and writes it
 * into that vehicle's row for the month. The inherited handlePositionals callback first asks the
 * transform whether the vehicle is reportable. It then runs calculation over the positionals and
 * passes the result, the monitor info and day() to vehiclePut. Schedule-based input returns false.
 */
package com.zw.service.impl;

import com.zw.platform.domain.basicinfo.MonitorInfo;
import com.zw.service.entity.GatherMeta;
import com.zw.service.entity.PeopleScheduledInfo;
import com.zw.service.transform.newapi.VehicleMileReportTransform;
import com.zw.util.HbaseHelper;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Result;

/**
 * 车辆里程月报：同VehicleMileReportTransform，逐车写入VEHICLE_MILE_MONTH当月行的统计日列
 */
public class VehicleMileReportWorker extends ReportWorker {

    public static String SINK_TABLE_NAME = "VEHICLE_MILE_MONTH";
    // 统计日列名前缀，GatherMeta.dayColumn为前缀+日
    public static String COLUMN_DAY_PREFIX = "DAY";
    private final VehicleMileReportTransform transform = new VehicleMileReportTransform();

    public VehicleMileReportWorker(HbaseHelper hbaseHelper, Connection phoenixConn, Map<String, MonitorInfo> redisConfig,
            Map<String, Map<String, List<Result>>> cachingData, GatherMeta gatherMeta) {
        super(hbaseHelper, phoenixConn, redisConfig, cachingData, gatherMeta);
    }

    @Override
    public boolean handle(String vcId, byte[] vcIdBytes) {
        return handlePositionals(vcId, vcIdBytes, (id, positionals, monitorInfo) -> {
            // Vehicles the transform rejects still go through handlePositionals but produce no
            // put.
            if (transform.reportable(monitorInfo)) {
                // day() is passed so the mileage lands in the statistics day's column of the month
                // row, while calculation sees only this vehicle's positionals.
                hbaseHelper.put(sinkTable(SINK_TABLE_NAME),
                        transform.vehicleMilePut(id, transform.calculation(positionals), monitorInfo, day()));
            }
        });
    }

    @Override
    public boolean handle(PeopleScheduledInfo peopleScheduledInfo, byte[] vcIdBytes) {
        // Returns false and writes nothing.
        return false;
    }
}
