/*
 * Turns each monitor's day of position reports into HBase Puts for the location interrupt table,
 * with one record for every gap of at least ten minutes between reports. process keeps only the
 * points that pass CarDangerUtils.checkVaild and adds two virtual points at the start of the
 * target day and the start of the next day. It scans consecutive pairs through processInterrupt,
 * then encodes each record as a Put keyed by start time and monitor id. open must run before
 * process, because it sets namespace and may prefix SINK_TABLE_NAME. Failures increase a shared
 * accumulator that DevOpsUtil reports, and the failed monitor or record is dropped.
 */
package com.zw.service.transform.newapi.carDangerous

import java.util.{Map, UUID}

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.GatherKeys
import com.zw.conf.DevopsConstant
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.conf.ConfKeys
import com.zw.service.entity.{PhType, Positional}
import com.zw.service.entity.carDangerous.LocationInterruptDetail
import com.zw.service.util.{DevOpsUtil, PhTypeUtil}
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Encoders
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.mutable.ListBuffer
import scala.reflect.ClassTag

/**
  * 定位中断明细转换器
  */
class LocationInterruptDetailTransform extends TransformNewAPI[Positional] {
  override var SINK_TABLE_NAME: String = "LOCATION_INTERRUPT_DETAIL"
  override var transformChinese: String = "定位中断明细"
  override var params: java.util.Map[String, Object] = _
  var namespace = ""
  /**
    * HBASE columns
    */
  private val COL_MONITOR_NAME: Array[Byte] = "MONITOR_NAME".getBytes()
  private val COL_PLATE_COLOR: Array[Byte] = "PLATE_COLOR".getBytes()
  private val COL_MONITOR_TYPE: Array[Byte] = "MONITOR_TYPE".getBytes()
  private val COL_GROUP_NAME: Array[Byte] = "GROUP_NAME".getBytes()
  private val COL_INTERRUPT_TIME: Array[Byte] = "INTERRUPT_TIME".getBytes()
  private val COL_END_TIME: Array[Byte] = "END_TIME".getBytes()
  private val COL_START_LOCATION: Array[Byte] = "START_LOCATION".getBytes()
  private val COL_END_LOCATION: Array[Byte] = "END_LOCATION".getBytes()

  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  /**
   * Any type with a ClassTag gets a Kryo-based Spark SQL encoder through this implicit.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]) =
    Encoders.kryo[A](ct)

  override def open(params: Map[String, Object]): Unit = {
    this.params = params
    namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
    // The prefix is added only for a non-null, non-blank namespace other than the default; for
    // example, "ns" gives "ns:LOCATION_INTERRUPT_DETAIL".
    if (null != namespace && !namespace.trim.equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT) && namespace.trim != "") {
      SINK_TABLE_NAME = namespace + ":" + SINK_TABLE_NAME
    }
  }

  override def close(): Unit = {
  }

  def process(input: RDD[(UUID, (Iterable[Positional], MonitorInfo))], params: Map[String, Object]): (RDD[Put], String) = {
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A03002, namespace)
    val errorNum = input.sparkContext.longAccumulator
    // This is midnight of the day SOURCE_ADVANCE_DAY days before now; an advance of 1 gives
    // yesterday at 00:00, which bounds the day being scanned.
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    val outRDD = input.map(data => {
      val uuid: UUID = data._1
      try {
        val list = data._2._1.filter(CarDangerUtils.checkVaild)
        val monitorInfo: MonitorInfo = data._2._2
        // Virtual points at the start of the day and the start of the next day bound the interruptions
        val firstVPos: Positional = new Positional()
        // Times are seconds since the epoch, the same unit processInterrupt compares against 600.
        firstVPos.setVtime(time.getMillis / 1000)
        val lastVPos: Positional = new Positional()
        lastVPos.setVtime(time.plusDays(1).getMillis / 1000)
        var startPoint: Positional = firstVPos
        var endPoint: Positional = null
        val resList = new ListBuffer[LocationInterruptDetail]()

        // Each point closes the gap that started at the previous point. For example, with a day
        // start of 00:00 and points at 00:05 and 00:30, the first gap of 300s gives nothing and
        // the second of 1500s gives a record. With no valid points, the final check alone yields
        // one 86400s record for the whole day.
        list.foreach(pos => {
          endPoint = pos

          val detail: LocationInterruptDetail = processInterrupt(uuid, monitorInfo, startPoint, endPoint)
          if (detail != null) {
            resList += detail
          }

          startPoint = pos
        })
        endPoint = lastVPos
        val detail: LocationInterruptDetail = processInterrupt(uuid, monitorInfo, startPoint, endPoint)
        if (detail != null) {
          resList += detail
        }
        resList
      } catch {
        // If one monitor fails, its whole list is discarded, and the null is filtered out before
        // flatMap.
        case ex: Exception => {
          errorNum.add(1)
          log.error(uuid.toString + " 数据异常", ex)
          null
        }
      }
    }).filter(_ != null).flatMap(x => x).map(detail => {
      try {
        // The row key is the BIGINT-encoded start time followed by the monitor id bytes, so rows
        // sort by time and then by monitor.
        val rowBytes = Bytes.add(PhTypeUtil.toBytes(detail.getStartTime, PhType.BIGINT), detail.getMonitorId)
        val put = new Put(rowBytes)
        // Only non-null fields become columns, so a gap that touches a virtual point has no
        // location column for that end.
        if (detail.getMonitorName != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_MONITOR_NAME, Bytes.toBytes(detail.getMonitorName))
        }
        if (detail.getPlateColor != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_PLATE_COLOR, PhTypeUtil.toBytes(detail.getPlateColor, PhType.SMAILLINT))
        }
        if (detail.getMonitorType != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_MONITOR_TYPE, Bytes.toBytes(detail.getMonitorType))
        }
        if (detail.getGroupName != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_GROUP_NAME, Bytes.toBytes(detail.getGroupName))
        }
        if (detail.getInterruptTime != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_INTERRUPT_TIME, PhTypeUtil.toBytes(detail.getInterruptTime, PhType.BIGINT))
        }
        if (detail.getEndTime != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_END_TIME, PhTypeUtil.toBytes(detail.getEndTime, PhType.BIGINT))
        }
        if (detail.getStartLocation != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_START_LOCATION, Bytes.toBytes(detail.getStartLocation))
        }
        if (detail.getEndLocation != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_END_LOCATION, Bytes.toBytes(detail.getEndLocation))
        }
        put
      } catch {
        case ex: Exception => {
          errorNum.add(1)
          // A failure here drops only this record; the monitor's other records are still written.
          log.error(transformChinese + "异常:ID" + UuidUtils.getUUIDFromBytes(detail.getMonitorId) + ":异常原因：" + ex)
          null
        }
      }
    }).filter(_ != null)
    // No action has run on outRDD yet, so this line marks that the plan is built, not that rows
    // are written.
    log.info("+++完成" + transformChinese + "统计")
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace, outRDD)
    (outRDD, SINK_TABLE_NAME)
  }

  /**
    * Builds an interruption record when the gap between two points is at least ten minutes, else null.
    */
  private def processInterrupt(uuid: UUID, monitorInfo: MonitorInfo, startPoint: Positional, endPoint: Positional): LocationInterruptDetail = {
    val diffTime = endPoint.getVtime - startPoint.getVtime
    // The gap must be at least 600 seconds; 600 counts as an interruption, while 599 returns null.
    if (diffTime >= 10 * 60) {
      val detail = new LocationInterruptDetail
      detail.setStartTime(startPoint.getVtime)
      detail.setMonitorId(UuidUtils.getBytesFromUUID(uuid))
      detail.setMonitorName(monitorInfo.getMonitorName)
      detail.setPlateColor(monitorInfo.getPlateColor.shortValue())
      detail.setMonitorType(monitorInfo.getVehicleType)
      detail.setGroupName(monitorInfo.getGroupName)
      detail.setInterruptTime(diffTime)
      detail.setEndTime(endPoint.getVtime)
      // A location is written as "longitude,latitude" only when both coordinates are present.
      if (startPoint.getLongtitude != null && startPoint.getLatitude != null) {
        detail.setStartLocation(s"${startPoint.getLongtitude},${startPoint.getLatitude}")
      }
      if (endPoint.getLongtitude != null && endPoint.getLatitude != null) {
        detail.setEndLocation(s"${endPoint.getLongtitude},${endPoint.getLatitude}")
      }
      detail
    } else {
      null
    }
  }
}
