/*
 * Loads one day of offline displacement records from an HBase table into Spark, grouped per
 * monitor. load picks the day from params and an offset, encodes its bounds as second-precision
 * BIGINT row-key prefixes, and scans that key range through TableInputFormat. Each row is decoded
 * by loadOfflineDisplaceDetailData, keyed by the UUID built from its monitor id bytes, grouped,
 * paired with an empty MonitorInfo and persisted before counting. The mutable time field is reset
 * by every load and names the cached RDD.
 */
package com.zw.service.source.newapi

import java.util
import java.util.UUID

import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.PhType
import com.zw.service.entity.carDangerous.OfflineDisplaceDetail
import com.zw.service.source.newapi.SourceUtils.convertScanToString
import com.zw.service.util.PhTypeUtil
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.client.{Result, Scan}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat

import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.apache.spark.storage.StorageLevel._
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag

class OfflineDisplaceDetailHbaseSource extends SourceNewAPI[OfflineDisplaceDetail] {
  /**
   * Lets Spark obtain an Encoder for any type with a ClassTag by serializing it with Kryo.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  private val log = LoggerFactory.getLogger(this.getClass)

  override val sourceChinese: String = "两客一危-离线位移统计"

  val inputTableName = "OFFLINE_DISPLACE_DETAIL"

  /**
   * Column qualifiers read by loadOfflineDisplaceDetailData.
   */
  private val COL_MONITOR_NAME: Array[Byte] = "MONITOR_NAME".getBytes
  private val COL_PLATE_COLOR: Array[Byte] = "PLATE_COLOR".getBytes
  private val COL_MONITOR_TYPE: Array[Byte] = "MONITOR_TYPE".getBytes
  private val COL_GROUP_NAME: Array[Byte] = "GROUP_NAME".getBytes
  private val COL_START_TIME: Array[Byte] = "START_TIME".getBytes
  private val COL_DISPLACE_MILE: Array[Byte] = "DISPLACE_MILE".getBytes

  /**
   * Start of the day last loaded; overwritten by each load call.
   */
  var time: DateTime = _

  /**
   * Gives "namespace:" as the table prefix, or an empty prefix when the namespace equals the
   * default ignoring case; "abc" yields "abc:OFFLINE_DISPLACE_DETAIL". The HBASE_NAME_SPACE key
   * must be present, since a null value makes equalsIgnoreCase throw.
   */
  private def getHbaseNameSpacePrefix(params: util.Map[String, Object]) = {
    if (params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String].equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT)) ""
    else params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String] + ":"
  }

  override def load(sparkSession: SparkSession, params: util.Map[String, Object]): RDD[(UUID, (Iterable[OfflineDisplaceDetail], MonitorInfo))] = {
    load(0, sparkSession, params)
  }

  def load(beforeDay: Int, sparkSession: SparkSession, params: util.Map[String, Object]): RDD[(UUID, (Iterable[OfflineDisplaceDetail], MonitorInfo))] = {
    time = initTime(params)
    // Steps back beforeDay days; with beforeDay 2 and initial day D the window is D-2 up to D-1.
    time = time.plusDays(-1 * beforeDay)
    log.info(s"+++${sourceChinese}离线数据处理:" + time.toString("yyyy-MM-dd HH:mm:ss"))
    val startTime = time.getMillis
    val endTime = time.plusDays(1).getMillis
    // Row keys hold seconds, so millis are divided by 1000 before BIGINT encoding; the scan covers
    // the day start up to but excluding the next day start.
    val bytesStart = PhTypeUtil.toBytes(startTime / 1000, PhType.BIGINT)
    val bytesEnd = PhTypeUtil.toBytes(endTime / 1000, PhType.BIGINT)

    val tableName = getHbaseNameSpacePrefix(params) + inputTableName
    val ss = SparkSession.builder.getOrCreate
    val conf = new Configuration(ss.sparkContext.hadoopConfiguration)
    SourceUtils.setHbaseCommonParam(conf)
    conf.set(TableInputFormat.INPUT_TABLE, tableName)
    //设置查询Hbase时间段
    val scan: Scan = getScan(bytesStart, bytesEnd)
    val scanStr = convertScanToString(scan)
    conf.set(TableInputFormat.SCAN, scanStr)

    val offlineDisplaceRDD = ss.sparkContext.newAPIHadoopRDD(conf, classOf[TableInputFormat], classOf[ImmutableBytesWritable],
      classOf[Result])
      .map(r => {
        loadOfflineDisplaceDetailData(r._2)
      }).map(detail => (UuidUtils.getUUIDFromBytes(detail.getMonitorId), detail)).filter(_ != null)
      .groupByKey().map(r => (r._1, (r._2, new MonitorInfo()))).persist(DISK_ONLY_2).setName(tableName + time.toString("yyyyMMdd"))

    // Checked first because reduce on an empty RDD throws.
    if (offlineDisplaceRDD.isEmpty()) {
      log.info(s"----" + sourceChinese + "数据量：" + 0)
      return sparkSession.sparkContext.emptyRDD
    }

    // Counts individual records across all groups; the next line counts monitors.
    val allCount = offlineDisplaceRDD.flatMapValues(f => f._1).map(_ => 1L).reduce(_ + _)
    val vehicleCount = offlineDisplaceRDD.map(_ => 1L).reduce(_ + _)

    log.info(s"----" + sourceChinese + s"数据量：${allCount},监控对象数量:${vehicleCount}")
    offlineDisplaceRDD
  }

  /**
    * 查询Hbase时 rowKey 范围限定  --- 左闭右开
    *
    * @param bytesStart 开始时间字节数组
    * @param bytesEnd   结束时间字节数组
    * @return 查询Hbase的匹配条件
    */
  private def getScan(bytesStart: Array[Byte], bytesEnd: Array[Byte]) = {
    val scan = new Scan
    scan.setStartRow(bytesStart)
    scan.setStopRow(bytesEnd)
    scan.setCacheBlocks(false)  //直接取HFile，不缓存数据
    // Fetches 2000 rows per scanner RPC, caps each Result at 15 cells and each response at 10 MiB.
    scan.setCaching(2000)
    scan.setBatch(15)
    scan.setMaxResultSize(10 * 1024 * 1024)
    scan
  }

  /**
    * 加载Hbase数据，将每一行数据转换为OfflineDisplaceDetail对象
    *
    * @param result 查询Hbase返回的结果
    * @return 转换后的OfflineDisplaceDetail对象
    */
  def loadOfflineDisplaceDetailData(result: Result): OfflineDisplaceDetail = {
    val detail = new OfflineDisplaceDetail

    // The first 8 row-key bytes hold the end time as BIGINT and the remaining bytes are the
    // monitor id; Int.MaxValue as slice end takes the rest.
    val endTime = PhTypeUtil.toObject(result.getRow.slice(0, 8), PhType.BIGINT).asInstanceOf[Long]
    detail.setEndTime(endTime)
    val monitorId = result.getRow.slice(8, Int.MaxValue)
    detail.setMonitorId(monitorId)

    setAttribute(result, detail.setMonitorName, COL_MONITOR_NAME, PhType.VARCHAR)
    setAttribute(result, detail.setPlateColor, COL_PLATE_COLOR, PhType.SMAILLINT)
    setAttribute(result, detail.setMonitorType, COL_MONITOR_TYPE, PhType.VARCHAR)
    setAttribute(result, detail.setGroupName, COL_GROUP_NAME, PhType.VARCHAR)
    setAttribute(result, detail.setStartTime, COL_START_TIME, PhType.BIGINT)
    setAttribute(result, detail.setDisplaceMile, COL_DISPLACE_MILE, PhType.DOUBLE)
    detail
  }

}
