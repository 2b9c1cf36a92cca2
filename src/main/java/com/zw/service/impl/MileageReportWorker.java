/*
 * Builds one driving report per vehicle. handlePositionals supplies the positions, mileageReport
 * reduces them, and mileageReportPut writes the result, using the monitor info and day, into the
 * table from sinkTable.
 */
package com.zw.service.impl;

import com.zw.platform.domain.basicinfo.MonitorInfo;
import com.zw.service.entity.GatherMeta;
import com.zw.service.entity.PeopleScheduledInfo;
import com.zw.service.transform.newapi.MileageReportTransform;
import com.zw.util.HbaseHelper;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Result;

/**
 * 行驶报表：同MileageReportTransform，逐车写入TRAVLLED_DISTANCE_REPORT_yyyyMM
 */
public class MileageReportWorker extends ReportWorker {

    public static String SINK_TABLE_NAME = "TRAVLLED_DISTANCE_REPORT_";
    private final MileageReportTransform transform = new MileageReportTransform();

    public MileageReportWorker(HbaseHelper hbaseHelper, Connection phoenixConn, Map<String, MonitorInfo> redisConfig,
            Map<String, Map<String, List<Result>>> cachingData, GatherMeta gatherMeta) {
        super(hbaseHelper, phoenixConn, redisConfig, cachingData, gatherMeta);
    }

    @Override
    public boolean handle(String vcId, byte[] vcIdBytes) {
        // Here monitorInfo goes to the put builder and not to the calculation. The report itself
        // is computed from the id and the positions alone.
        return handlePositionals(vcId, vcIdBytes, (id, positionals, monitorInfo) -> hbaseHelper.put(sinkTable(SINK_TABLE_NAME),
                transform.mileageReportPut(transform.mileageReport(id, positionals), monitorInfo, day())));
    }

    @Override
    public boolean handle(PeopleScheduledInfo peopleScheduledInfo, byte[] vcIdBytes) {
        // This worker does not serve scheduled people; it always returns false and writes nothing.
        return false;
    }
}
