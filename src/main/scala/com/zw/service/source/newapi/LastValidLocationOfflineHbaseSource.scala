/*
 * Reads one day of last-valid-location rows from an HBase table into Spark and returns them
 * grouped per monitor. The day starts at initTime minus a day offset, and its bounds become BIGINT
 * row-key bytes for a scan read through TableInputFormat. Each Result is decoded by
 * loadLastPositiionalData into a (Positional, MonitorInfo) pair. The pairs are grouped under
 * (vehicle UUID, MonitorInfo) and rekeyed by UUID. Each call to load overwrites the shared field
 * time.
 */
package com.zw.service.source.newapi

import java.util
import java.util.UUID

import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{PhType, Positional}
import com.zw.service.util.PhTypeUtil
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.client.{Result, Scan}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.apache.spark.storage.StorageLevel
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.reflect.ClassTag

class LastValidLocationOfflineHbaseSource extends SourceNewAPI[Positional] {
  /**
   * Gives any type with a ClassTag a Kryo encoder, for Dataset operations in this class's scope.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  private val log: Logger = LoggerFactory.getLogger(this.getClass)
  private val COL_FAMLILY = "0".getBytes
  override val sourceChinese: String = "两客一危-最后在线位置（离线计算）"
  val inputTableName = "LAST_VALID_LOCATION_OFFLINE"

  private def getHbaseNameSpacePrefix(params: util.Map[String, Object]): String = {
    // The default namespace adds no prefix; any other name gives "name:", so the table resolves as
    // namespace:LAST_VALID_LOCATION_OFFLINE.
    if (params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String]
      .equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT)) {
      ""
    } else {
      params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String] + ":"
    }
  }

  //表列名
  private val COL_MONITOR_NAME = "MONITOR_NAME".getBytes
  private val COL_LAST_LOCATION = "LAST_LOCATION".getBytes
  private val COL_LAST_TIME = "LAST_TIME".getBytes
  private val COL_LAST_SPEED = "LAST_SPEED".getBytes
  /**
   * Start of the day window that the latest load call scans, after the day offset is applied.
   */
  var time: DateTime = _

  /**
    * 获取最新在线数据
    *
    * @return RDD[车辆id, (实时数据，车辆静态数据)]
    */
  override def load(sparkSession: SparkSession, params: util.Map[String, Object]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    load(0, sparkSession, params)
  }

  def load(beforeDay: Int, ss: SparkSession, params: util.Map[String, Object]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    time = initTime(params)
    // The offset counts backwards; beforeDay = 1 scans the day before initTime.
    time = time.plusDays(-1 * beforeDay)
    log.info("+++" + sourceChinese + "离线数据处理:" + time.toString("yyyy-MM-dd HH:mm:ss"))
    val startTime = time.getMillis
    val endTime = time.plusDays(1).getMillis
    // Row keys begin with the time in seconds, so the milliseconds are divided by 1000. The start
    // row is included and the stop row excluded, which covers 86400 seconds.
    val bytesStart = PhTypeUtil.toBytes(startTime / 1000, PhType.BIGINT)
    val bytesEnd = PhTypeUtil.toBytes(endTime / 1000, PhType.BIGINT)
    val tableName = getHbaseNameSpacePrefix(params) + inputTableName
    // Copies the Hadoop configuration so the scan settings stay off the SparkContext's shared
    // configuration.
    val conf = new Configuration(ss.sparkContext.hadoopConfiguration)
    val scan: Scan = getScan(bytesStart, bytesEnd)
    val scanStr = SourceUtils.convertScanToString(scan)
    SourceUtils.setHbaseCommonParam(conf)
    conf.set(TableInputFormat.SCAN, scanStr)
    conf.set(TableInputFormat.INPUT_TABLE, tableName)
    val rdd = ss.sparkContext.newAPIHadoopRDD(conf, classOf[TableInputFormat],
      classOf[ImmutableBytesWritable],
      classOf[Result]).map { case (_, result) => {
      loadLastPositiionalData(result)
    }
    }.map(m => ((UuidUtils.getUUIDFromBytes(m._1.getVehicleId), m._2), m._1)).filter(_ != null)
    val lastLocationRDD = rdd.groupByKey()
      .map(r => (r._1._1, (r._2, r._1._2)))
      .persist(StorageLevel.DISK_ONLY_2)
      .setName("join")
    if (!lastLocationRDD.isEmpty()) {
      // allCount counts individual positions; vehicleCount counts grouped keys.
      val allCount = lastLocationRDD.flatMapValues(f => f._1).map(line => 1L).reduce(_ + _)
      val vehicleCount = lastLocationRDD.map(line => 1L).reduce(_ + _)
      log.info("----" + sourceChinese + "数据量：" + allCount + ",监控对象数量:" + vehicleCount)
      lastLocationRDD
    } else {
      log.info("----" + sourceChinese + "数据量：" + 0)
      ss.sparkContext.emptyRDD
    }
  }

  private def getScan(bytesStart: Array[Byte], bytesEnd: Array[Byte]) = {
    val scan = new Scan
    scan.setStartRow(bytesStart)
    scan.setStopRow(bytesEnd)
    // A one-pass range scan skips the block cache. With setBatch(12), a row with more than 12
    // cells arrives as several Results.
    scan.setCacheBlocks(false)
    scan.setCaching(2000)
    scan.setBatch(12)
    scan.setMaxResultSize(10485760L)
    scan
  }

  def loadLastPositiionalData(result: Result): (Positional, MonitorInfo) = {
    val pos = new Positional()
    val monitorInfo = new MonitorInfo
    // The bytes after the 8-byte time prefix are the monitor id.
    val monitorId = result.getRow.slice(8, Int.MaxValue)
    monitorInfo.setMonitorId(UuidUtils.getUUIDFromBytes(monitorId).toString)
    pos.setVehicleId(monitorId)
    setAttribute(result, monitorInfo.setMonitorName, COL_MONITOR_NAME, PhType.VARCHAR)
    setAttribute(result, pos.setVtime, COL_LAST_TIME, PhType.BIGINT)
    setAttribute(result, pos.setSpeed, COL_LAST_SPEED, PhType.VARCHAR)
    val lastLoc = result.getValue(COL_FAMLILY, COL_LAST_LOCATION)
    if (lastLoc != null) {
      // The column holds "lon,lat" text. If the column is absent, the coordinates stay unset.
      val lonlac: Array[String] = Bytes.toString(lastLoc).split(",")
      pos.setLongtitude(lonlac(0))
      pos.setLatitude(lonlac(1))
    }
    (pos, monitorInfo)
  }
}
