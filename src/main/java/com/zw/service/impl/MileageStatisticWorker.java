/*
 * Builds one mileage statistic per vehicle. handlePositionals supplies the id, positions and
 * monitor info to mileageStatistic, and the result is written as one put into the table named by
 * sinkTable.
 */
package com.zw.service.impl;

import com.zw.platform.domain.basicinfo.MonitorInfo;
import com.zw.service.entity.GatherMeta;
import com.zw.service.entity.PeopleScheduledInfo;
import com.zw.service.transform.newapi.MileageStatisticTransform;
import com.zw.util.HbaseHelper;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Result;

/**
 * 里程统计：同MileageStatisticTransform，逐车写入MILEAGE_STATISTIC_yyyyMM
 */
public class MileageStatisticWorker extends ReportWorker {

    public static String SINK_TABLE_NAME = "MILEAGE_STATISTIC_";
    private final MileageStatisticTransform transform = new MileageStatisticTransform();

    public MileageStatisticWorker(HbaseHelper hbaseHelper, Connection phoenixConn, Map<String, MonitorInfo> redisConfig,
            Map<String, Map<String, List<Result>>> cachingData, GatherMeta gatherMeta) {
        super(hbaseHelper, phoenixConn, redisConfig, cachingData, gatherMeta);
    }

    @Override
    public boolean handle(String vcId, byte[] vcIdBytes) {
        // The monitor info feeds the calculation itself, and each call writes exactly one row for
        // the vehicle and day.
        return handlePositionals(vcId, vcIdBytes, (id, positionals, monitorInfo) -> hbaseHelper.put(sinkTable(SINK_TABLE_NAME),
                transform.mileageStatisticPut(transform.mileageStatistic(id, positionals, monitorInfo), day())));
    }

    @Override
    public boolean handle(PeopleScheduledInfo peopleScheduledInfo, byte[] vcIdBytes) {
        // People are not processed by this worker; the result is false with nothing read or
        // written.
        return false;
    }
}
