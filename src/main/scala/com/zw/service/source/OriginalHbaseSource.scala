/*
 * Collects the distinct pairs of vehicle id and day start found in the row keys of an HBase
 * positional table within a configured span of days, and writes each pair into a per-month status
 * table. load checks the parameters and hands them to loadDataFrameByStandalone. That method opens
 * an HbaseHelper, scans with createScan and feeds the iterator to interceptValidVcid.
 * interceptValidVcid buffers pairs in a HashMap used as a set and calls flushStatusToHbase
 * whenever the buffer passes 100 entries, and once more at the end. The standalone path returns an
 * empty DataFrame, so its effect is the writes to the status tables; a second path turns an RDD of
 * row keys into (day, vehicle id) rows through filterRDD.
 */
package com.zw.service.source

import java.text.{DateFormat, SimpleDateFormat}
import java.util
import java.util.Map

import scala.collection.JavaConverters._

import com.zw.platform.util.common.UuidUtils
import org.apache.commons.lang3.StringUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.HBaseConfiguration
import org.apache.hadoop.hbase.client.{Result, Scan}
import org.apache.hadoop.hbase.protobuf.ProtobufUtil
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row, RowFactory, SparkSession}
import org.slf4j.LoggerFactory

import com.zw.conf.GatherKeys
import com.zw.service.conf.ConfKeys
import com.zw.service.control.GatherStateControl
import com.zw.service.entity.PhType
import com.zw.service.util.PhTypeUtil
import com.zw.util.HbaseHelper

/**
  * 从原始表读取数据，并将车辆状态写入Hbase状态表
  */
class OriginalHbaseSource extends AbstractSource {
  /** 天时间. */
  private lazy val dayTime = 86400
  /** 日期格式化对象. */
  private lazy val dateFormat: DateFormat = new SimpleDateFormat("yyyyMMdd")

  private val log = LoggerFactory.getLogger(this.getClass)

  /**
    * 从hbase加载数据.
    *
    * @param sparkSession sparkSession对象
    * @param params       参数值
    * @return 返回加载的数据集
    */
  override def load(sparkSession: SparkSession, params: Map[String, Object]): DataFrame = {

    log.info("Start Original Hbase Source.")

    // The namespace falls back to the default when absent; the ZooKeeper quorum has no default,
    // and a missing one fails the require.
    var nameSpace = params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String]
    if (nameSpace == null) nameSpace = GatherKeys.HBASE_NAME_SPACE_DEFAULT
    val zk = params.get(GatherKeys.HBASE_ZOOKEEPER_QUORUM).asInstanceOf[String]
    require(zk != null, "zookeeper信息不能为空.")

    // Unboxing a missing entry with asInstanceOf[Int] yields 0, so an absent key is rejected by
    // the startDay > 0 check; both values are epoch seconds at the start of a day.
    val startDay: Integer = params.get("source.start.day").asInstanceOf[Int]
    var endDay: Integer = params.get("source.end.day").asInstanceOf[Int]

    require(startDay != null && startDay > 0, "请检查配置:source.start.day, 其为某一天的起始秒值.")
    require(endDay != null && endDay >= startDay, "请检查配置:source.end.day, 其为某一天的结束秒值.")

    log.info(s"start load source data from hbase. " +
      s"${GatherKeys.HBASE_ZOOKEEPER_QUORUM}:${zk}, " +
      s"source start time:${dateFormat.format(java.lang.Long.valueOf(1000l * startDay.toLong))}, " +
      s"source end time:${dateFormat.format(java.lang.Long.valueOf(1000l * endDay.toLong))}.")
    // Turns the inclusive last day into an exclusive bound one day later: with startDay = endDay =
    // S the window becomes [S, S + 86400), covering that whole day.
    endDay += dayTime
    // Missing timeouts become empty strings; they are applied only when both are non-blank.
    val scanTimeOut = params.getOrDefault(GatherKeys.HBASE_CLIENT_SCANNER_TIMEOUT_PERIOD, "").toString
    val rpcTimeOut = params.getOrDefault(GatherKeys.HBASE_RPC_TIMEOUT, "").toString
    loadDataFrameByStandalone(nameSpace, zk, startDay, endDay, sparkSession, scanTimeOut, rpcTimeOut)
  }

  private def loadDataFrameByStandalone(nameSpace: String, zk: String, startDay: Integer, endDay: Integer,
                                        sparkSession: SparkSession, scanTimeOut: String, rpcTimeOut: String): DataFrame = {
    log.info(s"开始单机版加载hbase车辆元信息。")
    // Keys are (vehicle id, day start second) and values are empty, so the map serves as a dedup
    // set shared with the flushing step.
    val statusMap = new util.HashMap[(String, Int), String]()
    val hbaseHelper = new HbaseHelper(zk, HbaseHelper.ZOOKEEPER_ZNODE_PARENT_DEFAULT, nameSpace)
    if (StringUtils.isNotBlank(scanTimeOut) && StringUtils.isNotBlank(rpcTimeOut)) {
      hbaseHelper.setConfigurations(GatherKeys.HBASE_CLIENT_SCANNER_TIMEOUT_PERIOD, scanTimeOut)
      hbaseHelper.setConfigurations(GatherKeys.HBASE_RPC_TIMEOUT, rpcTimeOut)
    }
    val scan: Scan = createScan(startDay, endDay)
    val it = hbaseHelper.scan(ConfKeys.ORIGINAL_HBASE_TABLE_POSITIONAL, scan).iterator()
    interceptValidVcid(startDay, endDay, it, statusMap, hbaseHelper)
    // The work of this path is writing status rows, so the caller receives no rows.
    sparkSession.emptyDataFrame
  }

  /**
    * 获取时间段内车辆数,并刷新状态表中的数据.
    *
    * @param startDay   开始时间
    * @param endDay     结束时间
    * @param it         it
    * @param statusMap  内存HashMap
    * @param hbaseHelper hbaseHelper
    */
  private def interceptValidVcid(startDay: Integer, endDay: Integer, it: util.Iterator[Result],
                                 statusMap: util.Map[(String, Int), String], hbaseHelper: HbaseHelper): Unit = {
    var totalNum: Int = 0 //记录条数
    var effectiveNum: Int = 0 //车辆数目
    while (it.hasNext) {
      totalNum += 1
      val result: Result = it.next()
      // Row key layout as read here: bytes 0–15 hold the vehicle UUID and bytes 16–23 a BIGINT
      // time in seconds, narrowed to Int.
      val row = result.getRow
      val vcId = String.valueOf(UuidUtils.getUUIDFromBytes(Bytes.copy(row, 0, 16)))
      val vtime = PhTypeUtil.toObject(Bytes.copy(row, 16, 8), PhType.BIGINT).asInstanceOf[Long].toInt
      // The scan's time range filters on cell timestamps, so the time inside the key is checked
      // again against the half-open window.
      if (vtime >= startDay && vtime < endDay) {
        // Days are counted from startDay: with startDay 1000 and vtime 1000 + 86400 + 5, (86405 /
        // 86400) * 86400 = 86400, giving day start 87400.
        val day = selectStartTime(vtime, startDay)
        // Only a pair absent from the buffer is counted; because the buffer is cleared on each
        // flush, a pair seen again after a flush is counted and written again.
        if (!statusMap.containsKey((vcId, day))) {
          statusMap.put((vcId, day), "")
          effectiveNum += 1
        }
      }
      // Flushing once the buffer exceeds 100 pairs bounds memory; a progress line is also logged
      // every million scanned records.
      if (statusMap.size() > 100) flushStatusToHbase(totalNum, effectiveNum, statusMap, hbaseHelper)
      if (totalNum % 1000000 == 0) log.info(s"截止目前：记录总数${totalNum} 条，刷写到hbase状态表的记录${effectiveNum} 条。")
    }
    // The final flush writes whatever remains in the buffer, even when it is empty.
    flushStatusToHbase(totalNum, effectiveNum, statusMap, hbaseHelper)
  }

  /**
    * flush车辆状态数据到hbase.
    *
    * @param totalNum    总记录数目
    * @param effectiveNum 车辆数目。
    * @param statusMap    内存 HashMap
    * @param hbaseHelper  hbaseHelper
    */
  private def flushStatusToHbase(totalNum: Int, effectiveNum: Int,
                                 statusMap: util.Map[(String, Int), String], hbaseHelper: HbaseHelper): Unit = {
    // Each pair goes to the table named by the prefix plus the yyyyMM month of its day start, in
    // the JVM default time zone, so a window spanning months writes into several tables.
    val monthFormat: SimpleDateFormat = new SimpleDateFormat("yyyyMM")
    statusMap.asScala.foreach(x => GatherStateControl.flushVehicleIdsToHbase(x._1._2, x._1._1,
      GatherKeys.GATHER_STATUS_TABLE_PREFIX + monthFormat.format(java.lang.Long.valueOf((1000l * x._1._2))), hbaseHelper))
    // After every pair has been passed on, the helper is flushed and the buffer emptied, so the
    // next batch starts from zero pairs.
    hbaseHelper.flush()
    statusMap.clear()
    // The counts are cumulative over the whole scan, not per batch.
    log.info(s"截止目前：记录总数${totalNum} 条，刷写到hbase状态表的记录${effectiveNum} 条。")
  }

  /**
    * 构建rdd加载车辆元信息。
    *
    * @param zk           zookeeper字符串
    * @param startDay     开始时间
    * @param endDay       结束时间
    * @param sparkSession spark session对象
    * @return 返回加载元信息的DataFrame对象
    */
  private def loadDataFrameByDistributed(
                                          zk: String,
                                          startDay: Integer,
                                          endDay: Integer,
                                          sparkSession: SparkSession
                                        ): DataFrame = {
    log.info(s"开始分布式加载hbase车辆元信息。")
    val hbaseSourceRdd = readRddFromHbase(zk, startDay, endDay, sparkSession)
    // count() runs a Spark job over the RDD just to report its size before the DataFrame is built.
    log.info(s"需要聚集车辆共${hbaseSourceRdd.count()}台.")
    val structType: StructType = getStructFields
    log.info(s"rdd:${hbaseSourceRdd.getNumPartitions}")
    // Rows carry an Integer day and a vehicle id string, matching the schema from getStructFields.
    sparkSession.createDataFrame(hbaseSourceRdd, structType)
  }

  /**
    * RDD[ROW]
    *
    * @param zk           zookeeper字符串
    * @param startDay     开始时间
    * @param endDay       结束时间
    * @param sparkSession spark session对象
    * @return 返回
    */
  private def readRddFromHbase(zk: String, startDay: Integer, endDay: Integer, sparkSession: SparkSession): RDD[Row] = {
    // Builds an HBase configuration with the quorum and the /hbase-unsecure znode parent, and a
    // Scan from createScan serialised through protobuf and Base64.
    val conf: Configuration = HBaseConfiguration.create()
    val scan = createScan(startDay, endDay)
    val proto = ProtobufUtil.toScan(scan)
    java.util.Base64.getEncoder.encodeToString(proto.toByteArray)
    conf.set(GatherKeys.HBASE_ZOOKEEPER_QUORUM, zk)
    conf.set("zookeeper.znode.parent", "/hbase-unsecure")
    val hbaseRdd: RDD[Array[Byte]] = null
    filterRDD(hbaseRdd, startDay, endDay)
  }

  /**
    * 过滤出有效数据 RDD。
    *
    * @param rdd       rdd信息
    * @param startTime 开始时间
    * @param endTime   结束时间
    * @return 返回过滤后的有效RDD对象
    */
  private def filterRDD(rdd: RDD[Array[Byte]], startTime: Int, endTime: Int): RDD[Row] = {
    // Keeps keys whose embedded time falls in [startTime, endTime), maps each to (day start,
    // vehicle id) and drops duplicates with distinct, which shuffles.
    rdd.filter { row: Array[Byte] => {
      val vtime = PhTypeUtil.toObject(Bytes.copy(row, 16, 8), PhType.BIGINT).asInstanceOf[Long].toInt
      vtime >= startTime && vtime < endTime
    }
    }.map { row =>
      // Applying selectStartTime again when building Rows leaves the day unchanged, since its
      // offset from startTime is already a whole number of days.
      val vcId = String.valueOf(UuidUtils.getUUIDFromBytes(Bytes.copy(row, 0, 16)))
      val vtime = PhTypeUtil.toObject(Bytes.copy(row, 16, 8), PhType.BIGINT).asInstanceOf[Long].toInt
      (selectStartTime(vtime, startTime), vcId)
    }.distinct().map(tuple2 => RowFactory.create(Integer.valueOf(selectStartTime(tuple2._1, startTime)), tuple2._2)
    )
  }

  /**
    * 读取hbase数据配置。
    *
    * @param startDay 开始时间
    * @param endDay   结束时间
    * @return 返回 Scan
    */
  private def createScan(startDay: Integer, endDay: Integer): Scan = {
    val scan = new Scan
    // Batch limits each Result to 1000 cells; block caching is off so a one-pass bulk scan does
    // not fill the region servers' block cache.
    scan.setBatch(1000)
    scan.addFamily(ConfKeys.COLUMN_FAMILY)
    scan.addColumn("0".getBytes, ConfKeys.POSITIONAL_STATUS)
    scan.setCacheBlocks(false)
    // Cell timestamps are milliseconds, so seconds are multiplied by 1000; the upper bound is
    // exclusive, and endDay already includes the extra day.
    scan.setTimeRange(startDay * 1000L, endDay * 1000L)
    scan
  }

  /**
    * 以 startTime 为起点按天对齐，找到 vtime 所在天的起始秒数。
    *
    * @param vtime     车辆时间
    * @param startTime 开始时间
    * @return 返回找到的时间
    */
  private def selectStartTime(vtime: Int, startTime: Int) = startTime + ((vtime - startTime) / dayTime) * dayTime

}
