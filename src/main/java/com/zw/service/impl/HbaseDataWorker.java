/*
 * Writes one integrated-statistics row per vehicle. handlePositionals supplies the vehicle id, its
 * positions and its monitor info, integratedStatistics reduces the positions, and the result is
 * put into the table from sinkTable.
 */
package com.zw.service.impl;

import com.zw.platform.domain.basicinfo.MonitorInfo;
import com.zw.service.entity.GatherMeta;
import com.zw.service.entity.PeopleScheduledInfo;
import com.zw.service.transform.newapi.HbaseDataTransform;
import com.zw.util.HbaseHelper;

import java.sql.Connection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Result;

/**
 * 综合统计：同HbaseDataTransform，逐车写入INTEGRATED_STATISTICS_yyyyMM
 */
public class HbaseDataWorker extends ReportWorker {

    public static String SINK_TABLE_NAME = "INTEGRATED_STATISTICS_";
    private final HbaseDataTransform transform = new HbaseDataTransform();

    public HbaseDataWorker(HbaseHelper hbaseHelper, Connection phoenixConn, Map<String, MonitorInfo> redisConfig,
            Map<String, Map<String, List<Result>>> cachingData, GatherMeta gatherMeta) {
        super(hbaseHelper, phoenixConn, redisConfig, cachingData, gatherMeta);
    }

    @Override
    public boolean handle(String vcId, byte[] vcIdBytes) {
        // The third argument is an immutable empty map, so integratedStatistics receives no extra
        // entries, and any attempt to add to that map throws UnsupportedOperationException.
        return handlePositionals(vcId, vcIdBytes, (id, positionals, monitorInfo) -> hbaseHelper.put(sinkTable(SINK_TABLE_NAME),
                transform.integratedStatisticsPut(transform.integratedStatistics(id, positionals, Collections.emptyMap()), day())));
    }

    @Override
    public boolean handle(PeopleScheduledInfo peopleScheduledInfo, byte[] vcIdBytes) {
        // People are not handled by this worker; the result is always false with no side effects.
        return false;
    }
}
