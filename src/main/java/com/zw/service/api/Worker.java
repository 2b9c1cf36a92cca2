/*
 * Defines the contract a report worker fulfils: read one vehicle's HBase rows as Result lists
 * keyed by table name, compute that vehicle in handle, and finish a batch in afterAll.
 */
package com.zw.service.api;

import com.zw.service.entity.GatherMeta;

import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.client.Result;

/**
 * 报表开发者：ZwkjSink按批次逐车调用handle，批次结束后调用afterAll
 */
public interface Worker {

    /**
     * 读取一辆车当天的原始数据，key为表名
     */
    Map<String, List<Result>> beforeEach(byte[] vcIdBytes, GatherMeta gatherMeta) throws Exception;

    Map<String, List<Result>> scan(byte[] vcIdBytes, GatherMeta gatherMeta, String[] tables) throws Exception;

    /**
     * Overloads that also take a table list and a scan parameter string; how these narrow the read
     * depends on each implementation.
     */
    Map<String, List<Result>> beforeEach(byte[] vcIdBytes, GatherMeta gatherMeta, String[] tables,
            String scanParameter) throws Exception;

    Map<String, List<Result>> scan(byte[] vcIdBytes, GatherMeta gatherMeta, String[] tables,
            String scanParameter) throws Exception;

    /**
     * 统计一辆车，返回是否成功
     */
    boolean handle(String vcId, byte[] vcIdBytes);

    /**
     * 一个批次的车辆全部处理完后执行一次
     */
    void afterAll();
}
