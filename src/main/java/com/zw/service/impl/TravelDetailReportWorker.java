/*
 * Turns one vehicle's positional records into driving segments and writes one row per segment to
 * the travel detail table. handle passes the work to the inherited handlePositionals and returns
 * its result as is. The callback there splits the positionals into segments with the transform and
 * builds one put per segment. People scheduling input is not handled.
 */
package com.zw.service.impl;

import com.zw.platform.domain.basicinfo.MonitorInfo;
import com.zw.service.entity.TravelDetail;
import com.zw.service.entity.GatherMeta;
import com.zw.service.entity.PeopleScheduledInfo;
import com.zw.service.transform.newapi.TravelDetailReportTransform;
import com.zw.util.HbaseHelper;

import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Result;

/**
 * 行驶明细：同TravelDetailReportTransform，逐车每段行驶一行写入TRAVEL_DETAIL_REPORT_yyyyMM
 */
public class TravelDetailReportWorker extends ReportWorker {

    public static String SINK_TABLE_NAME = "TRAVEL_DETAIL_REPORT_";
    private final TravelDetailReportTransform transform = new TravelDetailReportTransform();

    public TravelDetailReportWorker(HbaseHelper hbaseHelper, Connection phoenixConn, Map<String, MonitorInfo> redisConfig,
            Map<String, Map<String, List<Result>>> cachingData, GatherMeta gatherMeta) {
        super(hbaseHelper, phoenixConn, redisConfig, cachingData, gatherMeta);
    }

    @Override
    public boolean handle(String vcId, byte[] vcIdBytes) {
        return handlePositionals(vcId, vcIdBytes, (id, positionals, monitorInfo) -> {
            // The map is created once per callback run, so the same map reaches every
            // travelDetailPut for this vehicle in segment order. Whatever it accumulates carries
            // from one segment to the next, but never into another vehicle's run.
            Map<String, Object> accumulatedGpsMileMap = new HashMap<String, Object>();
            // When the transform yields no segments, no put is written for this vehicle.
            for (TravelDetail travelDetail : transform.travelDetails(id, positionals)) {
                hbaseHelper.put(sinkTable(SINK_TABLE_NAME),
                        transform.travelDetailPut(travelDetail, monitorInfo, accumulatedGpsMileMap));
            }
        });
    }

    @Override
    public boolean handle(PeopleScheduledInfo peopleScheduledInfo, byte[] vcIdBytes) {
        // Returns false at once and writes nothing.
        return false;
    }
}
