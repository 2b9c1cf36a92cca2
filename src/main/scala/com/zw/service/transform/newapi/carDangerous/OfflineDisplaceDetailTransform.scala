/*
 * Turns each monitor's position stream into offline-displacement records and HBase Puts. process
 * keeps only the batch points that pass CarDangerUtils.checkVaild and right-joins them with the
 * last valid locations that LastValidLocationOfflineHbaseSource reads. It then walks each
 * monitor's points in consecutive pairs, and processOfflineDisplace keeps a pair only when both
 * its time gap and its distance reach the thresholds. The kept details are written column by
 * column into Puts. open must run before process, because it sets the namespace that DevOpsUtil
 * receives and the sink table name that process returns.
 */
package com.zw.service.transform.newapi.carDangerous

import java.util
import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.conf.ConfKeys
import com.zw.service.entity.carDangerous.OfflineDisplaceDetail
import com.zw.service.entity.{PhType, Positional}
import com.zw.service.source.newapi.LastValidLocationOfflineHbaseSource
import com.zw.service.util.{DevOpsUtil, PhTypeUtil}
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.slf4j.{Logger, LoggerFactory}
import org.apache.spark.sql.{Encoders, SparkSession}

import scala.collection.mutable.ListBuffer
import scala.reflect.ClassTag

/**
  * <p>Title: 离线位移明细</p>
  */
class OfflineDisplaceDetailTransform extends TransformNewAPI[Positional] {

  override var params: util.Map[String, AnyRef] = _
  override var transformChinese = "离线位移明细"
  var namespace = ""
  private val COL_MONITOR_NAME = "MONITOR_NAME".getBytes()
  private val COL_PLATE_COLOR = "PLATE_COLOR".getBytes()
  private val COL_MONITOR_TYPE = "MONITOR_TYPE".getBytes()
  private val COL_GROUP_NAME = "GROUP_NAME".getBytes()
  private val COL_START_TIME = "START_TIME".getBytes()
  private val COL_DISPLACE_MILE = "DISPLACE_MILE".getBytes()
  private val COL_SPEED = "SPEED".getBytes()
  private val COL_LEVEL = "LEVEL".getBytes()
  private val COL_DATA_STATUS = "DATA_STATUS".getBytes()
  private val COL_MONITOR_PROCESS = "MONITOR_PROCESS".getBytes()
  private val COL_REMARK = "REMARK".getBytes()
  private val COL_END_LONLAT = "END_LONLAT".getBytes()
  private val COL_START_LONLAT = "START_LONLAT".getBytes()

  /**
   * open prepends the namespace and a colon to this name unless the namespace is null, blank or
   * the default value.
   */
  override var SINK_TABLE_NAME = "OFFLINE_DISPLACE_DETAIL"

  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  /**
   * Supplies a Kryo-based Encoder for any type that has a ClassTag, wherever an implicit Encoder
   * is looked up in this class's scope.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]) =
    Encoders.kryo[A](ct)

  override def open(params: util.Map[String, AnyRef]): Unit = {
    this.params = params
    // A missing key gives an empty string, which the blank check below treats like the default
    // namespace, so the table name stays unprefixed.
    namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
    if (null != namespace && !namespace.trim.equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT) && namespace.trim != "") {
      SINK_TABLE_NAME = namespace + ":" + SINK_TABLE_NAME
    }
  }

  override def close(): Unit = {}

  /**
   * Both thresholds must be met together. mileValue is compared with the result of
   * getDistanceBy2Point, and timeValue with the vtime difference of a point pair.
   */
  val mileValue = 50000
  val timeValue = 1800

  /**
    * @return RDD[Put] rdd 最后需要插入的hbase 格式, String hbase表名
    *
    */
  override def process(input: RDD[(UUID, (Iterable[Positional], MonitorInfo))],
                       params: util.Map[String, AnyRef]): (RDD[Put], String) = {

    // 通知开始
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A03003, namespace)
    // Counts every monitor whose pair walk throws and every detail whose Put fails to build; the
    // counter goes to pushEndTaskMessage with the output RDD.
    val errorNum = input.sparkContext.longAccumulator
    val vaildRDD = input.map(x =>
      (x._1, (x._2._1.filter(p => CarDangerUtils.checkVaild(p)), x._2._2))
    )
    val lastLocationSource = new LastValidLocationOfflineHbaseSource
    val lastLocationRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))] = lastLocationSource.load(1, SparkSession.builder().getOrCreate(), params)
    // This is a right outer join, so each monitor in the batch is kept even when no stored last
    // location exists; monitors with only a stored location are dropped.
    val outRDD: RDD[Put] = lastLocationRDD.rightOuterJoin(vaildRDD)
      .map(r => {
        val left = r._2._1
        val right = r._2._2
        // With a stored location, that point is merged with the batch points and sorted by vtime,
        // so the first pair can span the gap since the previous run.
        if (left.isEmpty) (r._1, right)
        else (r._1, ((left.get._1 ++ right._1).toStream.sortBy(p => p.getVtime), right._2)) //排序
      })
      .filter(x => x._2._1.size > 1)
      .map(data => {
        val uuid: UUID = data._1
        try {
          val list: Iterable[Positional] = data._2._1
          val monitorInfo: MonitorInfo = data._2._2

          var startPoint: Positional = null
          var endPoint: Positional = null
          val resList = ListBuffer[OfflineDisplaceDetail]()
          // Builds pairs of neighbouring points: for points p1, p2, p3 this checks (p1, p2) and
          // then (p2, p3).
          list.foreach(pos => {
            endPoint = pos
            if (startPoint != null) {
              val detail = processOfflineDisplace(uuid, monitorInfo, startPoint, endPoint)
              if (detail != null) resList += detail
            }
            startPoint = pos
          })
          resList
        }
        catch {
          // Any exception drops all details of this monitor. The null is removed by the next
          // filter, and flatMap then spreads each surviving list into single details.
          case e: Exception =>
            errorNum.add(1)
            log.error(s"${uuid.toString} 数据异常", e)
            null
        }
      }).filter(x => x != null)
      .flatMap(x => x)
      .map(detail => {
        try {
          // The row key is the end-time bytes followed by the monitor id bytes, so a monitor with
          // two displacements ending at different times gets two rows.
          val rowBytes = Bytes.add(PhTypeUtil.toBytes(detail.getEndTime, PhType.BIGINT), detail.getMonitorId)
          val put: Put = new Put(rowBytes)
          // Each null field is skipped, so its column is left out of the row instead of being
          // written as empty.
          if (detail.getMonitorName != null)
            put.addColumn(ConfKeys.COLUMN_FAMILY, COL_MONITOR_NAME, Bytes.toBytes(detail.getMonitorName))
          if (detail.getPlateColor != null)
            put.addColumn(ConfKeys.COLUMN_FAMILY, COL_PLATE_COLOR, PhTypeUtil.toBytes(detail.getPlateColor, PhType.SMAILLINT))
          if (detail.getMonitorType != null)
            put.addColumn(ConfKeys.COLUMN_FAMILY, COL_MONITOR_TYPE, Bytes.toBytes(detail.getMonitorType))
          if (detail.getGroupName != null)
            put.addColumn(ConfKeys.COLUMN_FAMILY, COL_GROUP_NAME, Bytes.toBytes(detail.getGroupName))
          if (detail.getStartTime != null)
            put.addColumn(ConfKeys.COLUMN_FAMILY, COL_START_TIME, PhTypeUtil.toBytes(detail.getStartTime, PhType.BIGINT))
          if (detail.getDisplaceMile != null)
            put.addColumn(ConfKeys.COLUMN_FAMILY, COL_DISPLACE_MILE, PhTypeUtil.toBytes(detail.getDisplaceMile, PhType.DOUBLE))
          if (detail.getSpeed != null)
            put.addColumn(ConfKeys.COLUMN_FAMILY, COL_SPEED, PhTypeUtil.toBytes(detail.getSpeed, PhType.VARCHAR))
          if (detail.getLevel != null)
            put.addColumn(ConfKeys.COLUMN_FAMILY, COL_LEVEL, PhTypeUtil.toBytes(detail.getLevel, PhType.VARCHAR))
          if (detail.getDataStatus != null)
            put.addColumn(ConfKeys.COLUMN_FAMILY, COL_DATA_STATUS, PhTypeUtil.toBytes(detail.getDataStatus, PhType.VARCHAR))
          if (detail.getMonitorProcess != null)
            put.addColumn(ConfKeys.COLUMN_FAMILY, COL_MONITOR_PROCESS, PhTypeUtil.toBytes(detail.getMonitorProcess, PhType.VARCHAR))
          if (detail.getRemark != null)
            put.addColumn(ConfKeys.COLUMN_FAMILY, COL_REMARK, PhTypeUtil.toBytes(detail.getRemark, PhType.VARCHAR))
          if (detail.getEndLonlat != null)
            put.addColumn(ConfKeys.COLUMN_FAMILY, COL_END_LONLAT, PhTypeUtil.toBytes(detail.getEndLonlat, PhType.VARCHAR))
          if (detail.getStartLonlat != null)
            put.addColumn(ConfKeys.COLUMN_FAMILY, COL_START_LONLAT, PhTypeUtil.toBytes(detail.getStartLonlat, PhType.VARCHAR))
          put
        } catch {
          // A failed encoding drops only this detail; the log names the monitor by turning the id
          // bytes back into a UUID.
          case e: Exception =>
            errorNum.add(1)
            log.error(transformChinese + s"异常:ID${UuidUtils.getUUIDFromBytes(detail.getMonitorId)}:异常原因：$e")
            null
        }
      }).filter(_ != null)
    log.info("+++" + s"完成${transformChinese}统计")
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace, outRDD)
    (outRDD, SINK_TABLE_NAME)
  }

  /**
    * 处理位移, 未达到时间和距离阈值时返回 null
    */
  private def processOfflineDisplace(uuid: UUID, monitorInfo: MonitorInfo, startPoint: Positional, endPoint: Positional): OfflineDisplaceDetail = {
    // For example, start vtime 1000 and end vtime 2800 give 1800, which meets timeValue, but a
    // distance of 49999 would still return null.
    val diffTime = endPoint.getVtime - startPoint.getVtime
    val displaceMile = getDistanceBy2Point((startPoint.getLongtitude, startPoint.getLatitude), (endPoint.getLongtitude, endPoint.getLatitude))
    var detail: OfflineDisplaceDetail = null
    if (diffTime >= timeValue && displaceMile >= mileValue) {
      detail = new OfflineDisplaceDetail
      detail.setLevel("1")
      detail.setDataStatus("正常")
      detail.setStartLonlat(startPoint.getLongtitude + "," + startPoint.getLatitude)
      detail.setEndLonlat(endPoint.getLongtitude + "," + endPoint.getLatitude)
      detail.setEndTime(endPoint.getVtime)
      detail.setMonitorId(UuidUtils.getBytesFromUUID(uuid))
      detail.setMonitorName(monitorInfo.getMonitorName)
      // A monitor without a plate color leaves the column empty.
      detail.setPlateColor(if (monitorInfo.getPlateColor == null) null else Short.box(monitorInfo.getPlateColor.shortValue()))
      detail.setMonitorType(monitorInfo.getVehicleType)
      detail.setGroupName(monitorInfo.getGroupName)
      detail.setStartTime(startPoint.getVtime)
      detail.setDisplaceMile(displaceMile)
      // Speed is taken from the start point of the pair, not from the end point.
      detail.setSpeed(startPoint.getSpeed)
    }
    detail
  }

  private def getDistanceBy2Point(a: (String, String), b: (String, String)): Double = {
    try {
      CarDangerUtils.getDistance(a._1.toDouble, a._2.toDouble, b._1.toDouble, b._2.toDouble)
    } catch {
      // Any unparsable coordinate gives 0.0. That value is below mileValue, so such a pair never
      // becomes a displacement.
      case _: Exception => 0.0
    }
  }
}
