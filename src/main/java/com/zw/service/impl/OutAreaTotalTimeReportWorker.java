/*
 * Computes, per vehicle, the accumulated time spent outside its area. handlePositionals supplies
 * the id, positions and monitor info to outAreaReport, and any resulting report is written as one
 * put to the table from sinkTable.
 */
package com.zw.service.impl;

import com.zw.platform.domain.basicinfo.MonitorInfo;
import com.zw.platform.domain.reportManagement.OutAreaReport;
import com.zw.service.entity.GatherMeta;
import com.zw.service.entity.PeopleScheduledInfo;
import com.zw.service.transform.newapi.OutAreaTotalTimeReportTransform;
import com.zw.util.HbaseHelper;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Result;

/**
 * 出区划累计时长：同OutAreaTotalTimeReportTransform，逐车写入LEAVE_AREA_TIME_REPORT_yyyyMM
 */
public class OutAreaTotalTimeReportWorker extends ReportWorker {

    public static String SINK_TABLE_NAME = "LEAVE_AREA_TIME_REPORT_";
    private final OutAreaTotalTimeReportTransform transform = new OutAreaTotalTimeReportTransform();

    public OutAreaTotalTimeReportWorker(HbaseHelper hbaseHelper, Connection phoenixConn, Map<String, MonitorInfo> redisConfig,
            Map<String, Map<String, List<Result>>> cachingData, GatherMeta gatherMeta) {
        super(hbaseHelper, phoenixConn, redisConfig, cachingData, gatherMeta);
    }

    @Override
    public boolean handle(String vcId, byte[] vcIdBytes) {
        return handlePositionals(vcId, vcIdBytes, (id, positionals, monitorInfo) -> {
            OutAreaReport report = transform.outAreaReport(id, positionals, monitorInfo);
            // A null report means there is nothing to store for this vehicle, so no put is sent
            // and no row appears for it that day.
            if (report != null) {
                hbaseHelper.put(sinkTable(SINK_TABLE_NAME), transform.outAreaPut(report, day()));
            }
        });
    }

    @Override
    public boolean handle(PeopleScheduledInfo peopleScheduledInfo, byte[] vcIdBytes) {
        // Scheduled people are outside this worker; it returns false without touching HBase.
        return false;
    }
}
