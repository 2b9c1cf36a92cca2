/*
 * Builds a working-hours summary and detail records for one vehicle from its positional records
 * and the work sensors bound to it. The three-argument handle first picks this vehicle's sensors
 * out of the batch-wide list and returns early when there are none. Otherwise the inherited
 * handlePositionals callback runs vehicleWorking, which yields the summary and a Scala buffer of
 * details. The summary goes to the report table and each detail to the detail table. Any put the
 * transform returns as null is skipped.
 */
package com.zw.service.impl;

import com.zw.platform.domain.basicinfo.MonitorInfo;
import com.zw.service.entity.GatherMeta;
import com.zw.service.entity.PeopleScheduledInfo;
import com.zw.service.entity.WorkSensorThresholdInfo;
import com.zw.service.entity.WorkingDetail;
import com.zw.service.entity.WorkingInfo;
import com.zw.service.transform.newapi.WorkingReportTransform;
import com.zw.util.HbaseHelper;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;

import scala.Tuple2;
import scala.collection.JavaConverters;
import scala.collection.mutable.ListBuffer;

/**
 * 工时报表：同WorkingReportTransform，逐车写入WORKING_REPORT_yyyyMM及明细WORKING_DETAIL_yyyyMM
 */
public class WorkingReportWorker extends ReportWorker {

    public static String SINK_TABLE_NAME = "WORKING_REPORT_";
    public static String DETAIL_TABLE_NAME = "WORKING_DETAIL_";
    private final WorkingReportTransform transform = new WorkingReportTransform();

    public WorkingReportWorker(HbaseHelper hbaseHelper, Connection phoenixConn, Map<String, MonitorInfo> redisConfig,
            Map<String, Map<String, List<Result>>> cachingData, GatherMeta gatherMeta) {
        super(hbaseHelper, phoenixConn, redisConfig, cachingData, gatherMeta);
    }

    @Override
    public boolean handle(String vcId, byte[] vcIdBytes) {
        // With an empty sensor list the filter below finds nothing, so this overload returns true
        // without reading positionals or writing anything.
        return handle(vcId, vcIdBytes, Collections.<WorkSensorThresholdInfo>emptyList());
    }

    /**
     * infos为整批车辆的工况传感器，只统计本车绑定了传感器的车辆
     */
    public boolean handle(String vcId, byte[] vcIdBytes, List<WorkSensorThresholdInfo> infos) {
        // This is a linear scan of the whole batch for every vehicle; when one vcId has several
        // sensors, all of them are kept.
        List<WorkSensorThresholdInfo> sensors = new ArrayList<WorkSensorThresholdInfo>();
        for (WorkSensorThresholdInfo info : infos) {
            if (vcId.equals(info.getVcId())) {
                sensors.add(info);
            }
        }
        if (sensors.isEmpty()) {
            // Returning true means a vehicle with no bound sensor counts as handled, not as a
            // failure.
            return true;
        }
        return handlePositionals(vcId, vcIdBytes, (id, positionals, monitorInfo) -> {
            // The id is set before vehicleWorking so that it receives monitorInfo carrying vcId as
            // its monitor id.
            monitorInfo.setMonitorId(vcId);
            Tuple2<WorkingInfo, ListBuffer<WorkingDetail>> working = transform.vehicleWorking(id, positionals, sensors, monitorInfo);
            Put put = transform.workingReportPut(working._1(), day());
            // A null summary put writes nothing to the report table, but the details below are
            // still written.
            if (put != null) {
                hbaseHelper.put(sinkTable(SINK_TABLE_NAME), put);
            }
            // The Scala ListBuffer is viewed as a Java list only so it can be iterated.
            for (WorkingDetail detail : JavaConverters.bufferAsJavaListConverter(working._2()).asJava()) {
                Put detailPut = transform.workingDetailPut(detail);
                if (detailPut != null) {
                    hbaseHelper.put(sinkTable(DETAIL_TABLE_NAME), detailPut);
                }
            }
        });
    }

    @Override
    public boolean handle(PeopleScheduledInfo peopleScheduledInfo, byte[] vcIdBytes) {
        // Returns false and writes nothing.
        return false;
    }
}
