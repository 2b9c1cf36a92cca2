/*
 * Loads one day of video polling detail rows from an HBase table into Spark and groups them by
 * monitor. load works out the day window and encodes its bounds in seconds as BIGINT row keys.
 * getScan limits the read to those rows, TableInputFormat reads them, and loadVideoData decodes
 * each Result. The records are grouped under the monitor's UUID and each group is paired with an
 * empty MonitorInfo. load also sets the shared fields time and rContext.
 */
package com.zw.service.source.newapi

import java.util
import java.util.UUID

import com.redislabs.provider.redis.RedisContext
import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.PhType
import com.zw.service.entity.carDangerous.VideoPollingDetail
import com.zw.service.util.PhTypeUtil
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.client.{Result, Scan}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoders, SparkSession}
import org.apache.spark.storage.StorageLevel
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag

/**
  * 视频巡检明细数据
  */

class VideoPollingDetailHbaseSource extends SourceNewAPI[VideoPollingDetail] {

  private val log = LoggerFactory.getLogger(this.getClass)
  /**
   * Every column read here lives in this single column family.
   */
  private val COL_FAMLILY = "0".getBytes

  /**
   * Supplies a Kryo-based Spark Encoder for any type with a ClassTag, so Dataset operations work
   * on classes without a built-in encoder.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]) = Encoders.kryo[A](ct)

  private val inputTableName = "VIDEO_POLLING_DETAIL"
  /**
   * Used as the label in load's record-count log lines.
   */
  override val sourceChinese = "视频巡检明细"
  var rContext: RedisContext = _
  var time: DateTime = _

  //列簇为 0
  private val COL_START_TIME = "START_TIME".getBytes

  private val COL_MONITOR_ID = "MONITOR_ID".getBytes

  private val COL_MONITOR_NAME = "MONITOR_NAME".getBytes

  private val COL_PLATE_COLOR = "PLATE_COLOR".getBytes

  private val COL_MONITOR_TYPE = "MONITOR_TYPE".getBytes

  private val COL_GROUP_NAME = "GROUP_NAME".getBytes

  private val COL_CHANNEL_NUM = "CHANNEL_NUM".getBytes

  private val COL_STATUS = "STATUS".getBytes

  private val COL_FAIL_REASON = "FAIL_REASON".getBytes

  /**
    * 初始化redis配置
    */
  def initRedisConf(sparkSession: SparkSession): Unit = {
    rContext = new RedisContext(sparkSession.sparkContext)
  }

  /**
    * 判断是否命名空间
    *
    * @param params 配置
    * @return
    */
  private def getHbaseNameSpacePrefix(params: util.Map[String, Object]): String = {

    // When the configured namespace matches the default, ignoring case, there is no prefix;
    // otherwise a namespace "abc" yields "abc:VIDEO_POLLING_DETAIL".
    if (params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String].equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT)) {
      ""
    } else {
      params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String] + ":"
    }
  }

  /**
    * 加载历史数据
    */

  override def load(ss: SparkSession, params: util.Map[String, Object]): RDD[(UUID, (Iterable[VideoPollingDetail], MonitorInfo))] = {

    import ss.implicits._
    // The logged time is midnight SOURCE_ADVANCE_DAY days back; time is then replaced by
    // initTime(params), and only that later value sets the scan window.
    time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    log.info("+++视频巡检明细离线数据处理:" + time.toString("yyyy-MM-dd HH:mm:ss"))
    initRedisConf(ss)
    time = initTime(params)

    // The row key starts with the start time in seconds, so the window is [start, start+86400); a
    // time of 86400000 ms gives start 86400 and end 172800.
    val startTime = time.getMillis / 1000
    //加一天

    val endTime = time.plusDays(1).getMillis / 1000


    // loadVideoData decodes the key's first 8 bytes as BIGINT, so the bounds use the same encoding
    // to select rows by start time.
    val bytesStart = PhTypeUtil.toBytes(startTime, PhType.BIGINT)

    val bytesEnd = PhTypeUtil.toBytes(endTime, PhType.BIGINT)

    val videoTableNameHbase = getHbaseNameSpacePrefix(params) + inputTableName

    // Copying the Hadoop configuration keeps the table and scan settings off the SparkContext's
    // shared configuration.
    val conf = new Configuration(ss.sparkContext.hadoopConfiguration)
    //hbase配置
    SourceUtils.setHbaseCommonParam(conf)
    //设置查询的表名
    conf.set(TableInputFormat.INPUT_TABLE, videoTableNameHbase)
    val scan = getScan(bytesStart, bytesEnd)

    val scanStr = SourceUtils.convertScanToString(scan)
    conf.set(TableInputFormat.SCAN, scanStr)

    // DISK_ONLY_2 keeps two on-disk copies, so isEmpty and both count actions reuse this read
    // instead of scanning HBase again.
    val videoPollingRDD = ss.sparkContext.newAPIHadoopRDD[ImmutableBytesWritable, Result, TableInputFormat](conf,
      classOf[TableInputFormat],
      classOf[ImmutableBytesWritable],
      classOf[Result])
      .map(r => loadVideoData(r._2)).map(m => (UuidUtils.getUUIDFromBytes(m.getMonitorId), m)).filter(x => x != null).groupByKey()
      .map(r => (r._1, (r._2, new MonitorInfo))).persist(StorageLevel.DISK_ONLY_2)
    if (videoPollingRDD.isEmpty()) {
      log.info("----" + sourceChinese + "数据量：" + 0)
      ss.sparkContext.emptyRDD[(UUID, (Iterable[VideoPollingDetail], MonitorInfo))]
    } else {
      //统计此刻读取数据的数据量之和
      val allCount = videoPollingRDD.flatMapValues(f => f._1).map(l => 1L).reduce((a, b) => a + b)

      //统计此刻读取的监控对象数
      val vehicleCount = videoPollingRDD.map(l => 1L).reduce((a, b) => a + b)

      // allCount flattens each group and so counts detail records; vehicleCount counts groups,
      // i.e. distinct monitor UUIDs.
      log.info(s"----" + sourceChinese + "数据量：" + allCount + s",监控对象数量:$vehicleCount")

      videoPollingRDD
    }
  }

  /**
    * 设置scan的属性
    *
    * @param bytesStart 开始行
    * @param bytesEnd   结束行
    * @return
    */
  private def getScan(bytesStart: Array[Byte], bytesEnd: Array[Byte]): Scan = {
    val scan = new Scan()
    // The stop row is exclusive, so rows at the next day's start time are not read.
    scan.setStartRow(bytesStart)
    scan.setStopRow(bytesEnd)
    // Block caching is off for this one-pass scan; 2000 rows are fetched per call and each
    // response is capped at 10485760 bytes (10 MiB).
    scan.setCacheBlocks(false)
    scan.setCaching(2000)
    scan.setMaxResultSize(10485760)

    // START_TIME, MONITOR_ID, CHANNEL_NUM and STATUS are requested, but loadVideoData takes those
    // values from the row key instead.
    scan.addColumn(COL_FAMLILY, COL_START_TIME)
    scan.addColumn(COL_FAMLILY, COL_MONITOR_ID)
    scan.addColumn(COL_FAMLILY, COL_MONITOR_NAME)
    scan.addColumn(COL_FAMLILY, COL_PLATE_COLOR)
    scan.addColumn(COL_FAMLILY, COL_MONITOR_TYPE)
    scan.addColumn(COL_FAMLILY, COL_GROUP_NAME)
    scan.addColumn(COL_FAMLILY, COL_CHANNEL_NUM)
    scan.addColumn(COL_FAMLILY, COL_STATUS)
    scan.addColumn(COL_FAMLILY, COL_FAIL_REASON)
    scan
  }

  /**
    * 加载每一行数据
    */
  def loadVideoData(result: Result): VideoPollingDetail = {
    val v: VideoPollingDetail = new VideoPollingDetail
    //rowkey
    val startTime = PhTypeUtil.toObject(result.getRow.slice(0, 8), PhType.BIGINT).asInstanceOf[Long]
    // Key layout: bytes 0–7 start time, byte 8 status, bytes 9–10 channel number, and the rest is
    // the monitor id; slicing to Int.MaxValue stops at the key's end.
    val status = PhTypeUtil.toObject(result.getRow.slice(8, 9), PhType.TINYINT).asInstanceOf[Number].intValue()
    val channelNum = PhTypeUtil.toObject(result.getRow.slice(9, 11), PhType.SMAILLINT).asInstanceOf[Number].shortValue()
    val monitorId = result.getRow.slice(11, Int.MaxValue)

    v setStartTime startTime
    v setMonitorId monitorId
    v setStatus status
    v setChannelNum channelNum

    // The remaining fields come from cells in family 0, each read with its column's PhType; plate
    // color uses SMAILLINT.
    setAttribute(result, v.setMonitorName, COL_MONITOR_NAME, PhType.VARCHAR)
    setAttribute(result, v.setPlateColor, COL_PLATE_COLOR, PhType.SMAILLINT)
    setAttribute(result, v.setMonitorType, COL_MONITOR_TYPE, PhType.VARCHAR)
    setAttribute(result, v.setGroupName, COL_GROUP_NAME, PhType.VARCHAR)
    setAttribute(result, v.setFailReason, COL_FAIL_REASON, PhType.VARCHAR)

    v
  }
}
