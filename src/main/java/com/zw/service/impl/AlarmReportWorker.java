/*
 * Produces the alarm report for one vehicle. The vehicle's alarm-handling rows come from
 * beforeEach, AlarmReportWorkerUtil reduces them to entities, and each entity becomes an HBase put
 * into the table named by sinkTable. Any exception is logged and turns the result into false.
 */
package com.zw.service.impl;

import com.zw.platform.domain.basicinfo.MonitorInfo;
import com.zw.service.conf.ConfKeys;
import com.zw.service.entity.AlarmHandleEntity;
import com.zw.service.entity.GatherMeta;
import com.zw.service.entity.PeopleScheduledInfo;
import com.zw.service.transform.newapi.AlarmReportTransform;
import com.zw.service.util.AlarmReportWorkerUtil;
import com.zw.util.HbaseHelper;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Result;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 报警报表：按AlarmReportWorkerUtil统计车辆当天每个车牌、报警类型的报警处理记录，
 * 以AlarmReportTransform的行格式写入ALARM_INFO_REPORT_yyyyMM
 */
public class AlarmReportWorker extends ReportWorker {

    public static String SINK_TABLE_NAME = "ALARM_INFO_REPORT_";
    private static Logger log = LoggerFactory.getLogger(AlarmReportWorker.class);
    private final AlarmReportTransform transform = new AlarmReportTransform();

    public AlarmReportWorker(HbaseHelper hbaseHelper, Connection phoenixConn, Map<String, MonitorInfo> redisConfig,
            Map<String, Map<String, List<Result>>> cachingData, GatherMeta gatherMeta) {
        super(hbaseHelper, phoenixConn, redisConfig, cachingData, gatherMeta);
    }

    @Override
    public boolean handle(String vcId, byte[] vcIdBytes) {
        try {
            // If the map returned by beforeEach has no alarm-handle key, records is null and is
            // passed on as such.
            List<Result> records = beforeEach(vcIdBytes, gatherMeta).get(ConfKeys.ORIGINAL_HBASE_TABLE_ALARM_HANDLE);
            for (AlarmHandleEntity alarm : AlarmReportWorkerUtil.calculationAlarmHandleRecords(vcId, vcIdBytes, records)) {
                // Each entity is written as its own put. redisConfig.get(vcId) yields null when
                // the vehicle has no entry, and that null is passed to the transform unchanged.
                hbaseHelper.put(sinkTable(SINK_TABLE_NAME), transform.alarmReportPut(alarm, redisConfig.get(vcId), day()));
            }
            return true;
        } catch (Exception e) {
            log.error("报警报表统计异常，vehicle：" + vcId, e);
            return false;
        }
    }

    @Override
    public boolean handle(PeopleScheduledInfo peopleScheduledInfo, byte[] vcIdBytes) {
        // This worker does not process scheduled people; it returns false without reading or
        // writing anything.
        return false;
    }
}
