/*
 * Computes each vehicle's latest valid position by merging an offline batch of positions with the
 * stored last-location records, then turns each result into an HBase Put for the sink table. open
 * must run before process, because it keeps the parameters and may put a namespace prefix on
 * SINK_TABLE_NAME. process filters the batch with CarDangerUtils.checkVaild and full-outer-joins
 * it with the records from LastValidLocationOfflineHbaseSource. It then takes the last position of
 * each vehicle, builds a LastValidLocation and maps that to a Put keyed by day and monitor id.
 * Records that fail while being built or mapped are counted in an accumulator and dropped, and
 * DevOpsUtil gets a start message and an end message.
 */
package com.zw.service.transform.newapi.carDangerous

import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.conf.ConfKeys
import com.zw.service.entity.carDangerous.LastValidLocation
import com.zw.service.entity.{PhType, Positional}
import com.zw.service.source.newapi.LastValidLocationOfflineHbaseSource
import com.zw.service.util.{DevOpsUtil, PhTypeUtil}
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.reflect.ClassTag

class LastPositionalTransform extends TransformNewAPI[Positional] {

  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  override var params: java.util.Map[String, Object] = _
  override var transformChinese: String = "两客一危-最后在线位置（离线计算）"
  var namespace: String = ""
  override def open(params: java.util.Map[String, Object]): Unit = {
    this.params = params
    namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
    // A namespace of "ns" gives "ns:LAST_VALID_LOCATION_OFFLINE", while a null, blank or default
    // namespace leaves the bare name. The prefix is added to the current value, so open should run
    // once per instance.
    if (namespace != null && !namespace.trim.equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT) && !namespace.trim.equals(""))
      SINK_TABLE_NAME = namespace + ":" + SINK_TABLE_NAME
  }

  /** 列名
    */
  private val COL_MONITOR_NAME: Array[Byte] = "MONITOR_NAME".getBytes
  private val COL_PLATE_COLOR: Array[Byte] = "PLATE_COLOR".getBytes
  private val COL_MONITOR_TYPE: Array[Byte] = "MONITOR_TYPE".getBytes
  private val COL_GROUP_NAME: Array[Byte] = "GROUP_NAME".getBytes
  private val COL_LAST_LOCATION: Array[Byte] = "LAST_LOCATION".getBytes
  private val COL_LAST_TIME: Array[Byte] = "LAST_TIME".getBytes
  private val COL_LAST_SPEED: Array[Byte] = "LAST_SPEED".getBytes

  /** 数据写入的表名
    */
  override var SINK_TABLE_NAME: String = "LAST_VALID_LOCATION_OFFLINE"

  /** 转换处理接口
    */
  def process(input: RDD[(UUID, (Iterable[Positional], MonitorInfo))], params: java.util.Map[String, Object]): (RDD[Put], String) = {
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A03001, namespace)
    val errorNum = input.sparkContext.longAccumulator
    // The result is midnight of today minus SOURCE_ADVANCE_DAY days, so a value of 1 gives the
    // start of yesterday. If the key is missing, the null unboxes to 0, which gives today.
    val time: DateTime = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    // Invalid positions are removed but the vehicle stays, so its list may become empty. The
    // isEmpty filter after the join removes such vehicles.
    val vaildRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))] = input
      .map(x => (x._1, (x._2._1.filter(pos => CarDangerUtils.checkVaild(pos)), x._2._2)))
    //1、加载最后一次数据和当前离线数据合并
    val lastLocationSource = new LastValidLocationOfflineHbaseSource
    val lastLocationRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))] = lastLocationSource.load(1, SparkSession.builder().getOrCreate(), params)
    // The join uses the batch's partition count, or the stored records' count when the batch has
    // no partitions.
    val outRDD: RDD[Put] = lastLocationRDD.fullOuterJoin(vaildRDD, if (vaildRDD.getNumPartitions != 0) vaildRDD.getNumPartitions else lastLocationRDD.getNumPartitions)
      .map(r => {
        val left = r._2._1
        val right = r._2._2
        // If only one side is present, that side is kept as it is. If both are present, the
        // positions are concatenated and sorted by ascending vtime, and the stored side's
        // MonitorInfo is kept.
        if (left.isEmpty)
          ((r._1, right.get))
        else if (right.isEmpty)
          ((r._1, left.get))
        else
          ((r._1, ((left.get._1 ++ right.get._1).toStream.sortBy(_.getVtime), left.get._2)))
      }).filter(x => !x._2._1.isEmpty)
      //2、取最后位置
      .map(vcIdData => {
      try {
        // When both sides were present, the list is sorted, so last is the newest position. For a
        // one-sided vehicle, last depends on the order the source supplied.
        val pos: Positional = vcIdData._2._1.last
        val monitorInfo: MonitorInfo = vcIdData._2._2
        val lastLocation = new LastValidLocation
        // The day is stored in epoch seconds, not milliseconds.
        lastLocation.setDay(time.getMillis / 1000)
        lastLocation.setMonitorId(pos.getVehicleId)
        lastLocation.setMonitorName(monitorInfo.getMonitorName)
        lastLocation.setLastLocation(pos.getLongtitude + "," + pos.getLatitude)
        lastLocation.setLastTime(pos.getVtime)
        lastLocation.setLastSpeed(pos.getSpeed)
        lastLocation
      } catch {
        case e: Exception => {
          errorNum.add(1)
          log.error(vcIdData._1.toString + " 数据异常", e)
          // The null marks a failed record, and the next filter removes it.
          null
        }
      }
    }).filter(_ != null)
      //3.将数据映射成put
      .map(location => {
      try {
        // The row key is the day, encoded as PhType.BIGINT, followed by the monitor id bytes, so
        // rows from the same day share a key prefix.
        val rowBytes: Array[Byte] = Bytes.add(PhTypeUtil.toBytes(location.getDay, PhType.BIGINT), location.getMonitorId)
        val put: Put = new Put(rowBytes)
        // Null fields are skipped, so no empty cells are written.
        if (location.getMonitorName != null)
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_MONITOR_NAME, Bytes.toBytes(location.getMonitorName))
        if (location.getLastLocation != null)
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_LAST_LOCATION, Bytes.toBytes(location.getLastLocation))
        if (location.getLastTime != null)
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_LAST_TIME, PhTypeUtil.toBytes(location.getLastTime, PhType.BIGINT))
        if (location.getLastSpeed != null)
          // Speed is encoded as VARCHAR, while the time uses BIGINT.
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_LAST_SPEED, PhTypeUtil.toBytes(location.getLastSpeed, PhType.VARCHAR))

        put
      } catch {
        case e: Exception =>
          errorNum.add(1)
          log.error(transformChinese + "异常:ID" + UuidUtils.getUUIDFromBytes(location.getMonitorId) + ":异常原因：" + e)
          null
      }
    }).filter(_ != null)

    log.info(s"+++完成${transformChinese}统计")
    // RDD transformations are lazy, so errorNum grows only once an action evaluates outRDD.
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace, outRDD)
    (outRDD, SINK_TABLE_NAME)
  }

  override def close(): Unit = {

  }

  /** 日志
    */
  private val log: Logger = LoggerFactory.getLogger(this.getClass)
}
