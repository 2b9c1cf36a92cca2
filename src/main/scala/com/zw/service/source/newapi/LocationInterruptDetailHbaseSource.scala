/*
 * Reads one day of location-interrupt records from an HBase table into Spark, groups them by
 * monitored object, and pairs each group with an empty MonitorInfo. `load` computes the day window
 * from the params, turns it into a row-key range, and scans the table through TableInputFormat.
 * `loadLocationInterruptDetailData` then decodes each row into a record. The field `time` is
 * overwritten on every call to `load`, so it holds the day of the most recent load.
 */
package com.zw.service.source.newapi

import java.util.UUID

import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.PhType
import com.zw.service.entity.carDangerous.LocationInterruptDetail
import com.zw.service.util.PhTypeUtil
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.client.{Result, Scan}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.apache.spark.storage.StorageLevel
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}
import scala.reflect.ClassTag

/**
  * 定位中断统计——离线数据获取
  */
class LocationInterruptDetailHbaseSource extends SourceNewAPI[LocationInterruptDetail] {
  /**
   * Lets Spark derive a Kryo-based Encoder for any type with a ClassTag, for types that have no
   * built-in encoder.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)
  private val log: Logger = LoggerFactory.getLogger(this.getClass)
  override val sourceChinese: String = "两客一危-定位中断统计"
  val inputTableName: String = "LOCATION_INTERRUPT_DETAIL"
  var time: DateTime = _
  private val COL_MONITOR_NAME: Array[Byte] = "MONITOR_NAME".getBytes
  private val COL_PLATE_COLOR: Array[Byte] = "PLATE_COLOR".getBytes
  private val COL_MONITOR_TYPE: Array[Byte] = "MONITOR_TYPE".getBytes
  private val COL_GROUP_NAME: Array[Byte] = "GROUP_NAME".getBytes
  private val COL_INTERRUPT_TIME: Array[Byte] = "INTERRUPT_TIME".getBytes
  private val COL_END_TIME: Array[Byte] = "END_TIME".getBytes
  private val COL_START_LOCATION: Array[Byte] = "START_LOCATION".getBytes
  private val COL_END_LOCATION: Array[Byte] = "END_LOCATION".getBytes

  /**
    * 获取HBASE命名空间
    */
  private def getHbaseNameSpacePrefix(params: java.util.Map[String, Object]): String = {
    // The default namespace gives no prefix; any other value, say "ns1", gives "ns1:", so the
    // table becomes "ns1:LOCATION_INTERRUPT_DETAIL". The comparison ignores case.
    if (params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String].equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT)) {
      ""
    } else {
      params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String] + ":"
    }
  }

  /**
   * Loads the day given by the params, with no day offset.
   */
  override def load(sparkSession: SparkSession, params: java.util.Map[String, Object])
  : RDD[(UUID, (Iterable[LocationInterruptDetail], MonitorInfo))] = load(0, sparkSession, params)

  def load(beforeDay: Int, ss: SparkSession, params: java.util.Map[String, Object])
  : RDD[(UUID, (Iterable[LocationInterruptDetail], MonitorInfo))] = {
    time = initTime(params)
    // Moves the window back by beforeDay days, so beforeDay 2 loads the day two days before the
    // configured time.
    time = time.plusDays(-1 * beforeDay)

    log.info(s"+++${sourceChinese}离线数据处理:${time.toString("yyyy-MM-dd HH:mm:ss")}")

    val startTime: Long = time.getMillis
    val endTime: Long = time.plusDays(1).getMillis

    // Row keys begin with the start time in seconds as a BIGINT, so the millisecond bounds are
    // divided by 1000 to give a span of 86400 seconds.
    val bytesStart = PhTypeUtil.toBytes(startTime / 1000L, PhType.BIGINT)
    val bytesEnd = PhTypeUtil.toBytes(endTime / 1000L, PhType.BIGINT)

    val tableName: String = getHbaseNameSpacePrefix(params) + inputTableName
    // Works on a copy of the Hadoop configuration, so the table and scan settings stay out of the
    // SparkContext's shared configuration.
    val conf: Configuration = new Configuration(ss.sparkContext.hadoopConfiguration)
    SourceUtils.setHbaseCommonParam(conf)
    conf.set(TableInputFormat.INPUT_TABLE, tableName)
    val scan: Scan = getScan(bytesStart, bytesEnd)
    val scanStr = SourceUtils.convertScanToString(scan)
    conf.set(TableInputFormat.SCAN, scanStr)

    // Keys each record by the UUID built from its monitor-id bytes, groups so that each monitor
    // holds all its records, and persists to disk with two replicas because isEmpty, both counts
    // and the caller each evaluate the RDD.
    val interruptDetailRDD: RDD[(UUID, (Iterable[LocationInterruptDetail], MonitorInfo))] = ss.sparkContext.newAPIHadoopRDD(
      conf,
      classOf[TableInputFormat],
      classOf[ImmutableBytesWritable],
      classOf[Result])
      .map(r => {
        loadLocationInterruptDetailData(r._2)
      }).map(detail => (UuidUtils.getUUIDFromBytes(detail.getMonitorId()), detail))
      .filter(_ != null)
      .groupByKey()
      .map(r => (r._1, (r._2, new MonitorInfo))).persist(StorageLevel.DISK_ONLY_2).setName("join")
    // Returns a fresh empty RDD when the scan finds no rows.
    if (interruptDetailRDD.isEmpty()) {
      log.info(s"----${sourceChinese}数据量：0")
      return ss.sparkContext.emptyRDD
    }
    // allCount counts every record across the groups, while vehicleCount counts the groups, one
    // per monitor.
    val allCount: Long = interruptDetailRDD.flatMapValues(f => f._1).map(_ => 1L).reduce(_ + _)
    val vehicleCount: Long = interruptDetailRDD.map(_ => 1L).reduce(_ + _)
    log.info(s"----${sourceChinese}数据量：$allCount,监控对象数量:$vehicleCount")
    interruptDetailRDD
  }

  // 按行键范围构建扫描
  private def getScan(bytesStart: Array[Byte], bytesEnd: Array[Byte]): Scan = {
    val scan = new Scan()
    // The start row is inclusive and the stop row exclusive, so a row stamped exactly at the next
    // midnight is left out.
    scan.setStartRow(bytesStart)
    scan.setStopRow(bytesEnd)
    // Skips the block cache for this one-off bulk scan and fetches 2000 rows per round trip. Each
    // round trip is capped at 10485760 bytes (10 MiB).
    scan.setCacheBlocks(false)
    scan.setCaching(2000)
    // 设置批处理字段数量
    scan.setBatch(12)
    scan.setMaxResultSize(10485760L)
    scan
  }

  /**
    * 从Hbase中提取离线数据
    */
  def loadLocationInterruptDetailData(result: Result): LocationInterruptDetail = {
    val detail: LocationInterruptDetail = new LocationInterruptDetail

    // The first 8 key bytes are the start time. The remaining bytes, up to the end of the key, are
    // the monitor id.
    val startTime = PhTypeUtil.toObject(result.getRow.slice(0, 8), PhType.BIGINT).asInstanceOf[Long]
    detail.setStartTime(startTime)

    val monitorId = result.getRow.slice(8, Integer.MAX_VALUE)
    detail.setMonitorId(monitorId)

    // Each call passes a column qualifier and its type together with the record setter for that
    // column.
    setAttribute(result, detail.setMonitorName, COL_MONITOR_NAME, PhType.VARCHAR)
    setAttribute(result, detail.setPlateColor, COL_PLATE_COLOR, PhType.SMAILLINT)
    setAttribute(result, detail.setMonitorType, COL_MONITOR_TYPE, PhType.VARCHAR)
    setAttribute(result, detail.setGroupName, COL_GROUP_NAME, PhType.VARCHAR)
    setAttribute(result, detail.setInterruptTime, COL_INTERRUPT_TIME, PhType.BIGINT)
    setAttribute(result, detail.setEndTime, COL_END_TIME, PhType.BIGINT)
    setAttribute(result, detail.setStartLocation, COL_START_LOCATION, PhType.VARCHAR)
    setAttribute(result, detail.setEndLocation, COL_END_LOCATION, PhType.VARCHAR)

    detail
  }
}
