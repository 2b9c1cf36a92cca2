/*
 * Writes a vehicle's city distribution. handlePositionals passes the positions to
 * positionStatistics, which returns a Scala list of per-city statistics, and each statistic
 * becomes a separate put into the table from sinkTable.
 */
package com.zw.service.impl;

import com.zw.platform.domain.basicinfo.MonitorInfo;
import com.zw.service.entity.PositionStatistic;
import com.zw.service.entity.GatherMeta;
import com.zw.service.entity.PeopleScheduledInfo;
import com.zw.service.transform.newapi.HotSpotTransform;
import com.zw.util.HbaseHelper;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Result;

import scala.collection.JavaConverters;

/**
 * 城市轨迹分布：同HotSpotTransform，逐车每个城市一行写入POSITION_STATISTIC_yyyyMM
 */
public class HotSpotWorker extends ReportWorker {

    public static String SINK_TABLE_NAME = "POSITION_STATISTIC_";
    private final HotSpotTransform transform = new HotSpotTransform();

    public HotSpotWorker(HbaseHelper hbaseHelper, Connection phoenixConn, Map<String, MonitorInfo> redisConfig,
            Map<String, Map<String, List<Result>>> cachingData, GatherMeta gatherMeta) {
        super(hbaseHelper, phoenixConn, redisConfig, cachingData, gatherMeta);
    }

    @Override
    public boolean handle(String vcId, byte[] vcIdBytes) {
        return handlePositionals(vcId, vcIdBytes, (id, positionals, monitorInfo) -> {
            scala.collection.immutable.List<PositionStatistic> statistics = transform.positionStatistics(id, positionals);
            // A null result writes nothing, and an empty list likewise produces no puts.
            if (statistics != null) {
                // The Scala list is converted to a Java list view so a for-each loop can walk it.
                // Each city gives its own row, so three cities give three puts.
                for (PositionStatistic ps : JavaConverters.seqAsJavaListConverter(statistics).asJava()) {
                    hbaseHelper.put(sinkTable(SINK_TABLE_NAME), transform.positionStatisticPut(ps, day()));
                }
            }
        });
    }

    @Override
    public boolean handle(PeopleScheduledInfo peopleScheduledInfo, byte[] vcIdBytes) {
        // Scheduled people are not handled here; the method returns false without reading or
        // writing.
        return false;
    }
}
