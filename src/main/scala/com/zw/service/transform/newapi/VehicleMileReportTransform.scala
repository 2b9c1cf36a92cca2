/*
 * Computes each vehicle's driven mileage for one statistics day from its position points and turns
 * it into an HBase Put on a per-month row, with one column per day of the month. open must run
 * first, because it sets the namespace and prefixes the sink table name that process returns.
 * process drops vehicles lacking name or enterprise data, sorts each vehicle's points by time,
 * sums mileage with calculation and builds the row with vehicleMilePut. Failures in either step
 * are counted in an accumulator and dropped rather than failing the job.
 */
package com.zw.service.transform.newapi

import java.util
import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.conf.ConfKeys
import com.zw.service.entity.monitor.TaskStateEntity
import com.zw.service.entity.{PhType, Positional}
import com.zw.service.util.{DevOpsUtil, PhTypeUtil, RedisUtil}
import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.math.NumberUtils
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Encoder
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag

/**
  * 车辆里程报表统计
  */
class VehicleMileReportTransform extends TransformNewAPI[Positional] {

  override var params: java.util.Map[String, Object] = null
  override var transformChinese: String = "车辆里程统计报表"
  /**
   * Set by open. It feeds the table-name prefix and the task start and end messages.
   */
  var namespace: String = ""

  // 车辆里程统计表
  override var SINK_TABLE_NAME: String = "VEHICLE_MILE_MONTH"
  val COLUMN_MONITOR_NAME: Array[Byte] = "MONITOR_NAME".getBytes()
  val COLUMN_PLATE_COLOR: Array[Byte] = "PLATE_COLOR".getBytes()
  val COLUMN_VEHICLE_TYPE: Array[Byte] = "VEHICLE_TYPE".getBytes()
  val COLUMN_GROUP_NAME: Array[Byte] = "GROUP_NAME".getBytes()
  val COLUMN_ID: Array[Byte] = "ID".getBytes()
  val COLUMN_DAY_PREFIX: String = "DAY"

  private val log = LoggerFactory.getLogger(this.getClass)

  import scala.collection.JavaConverters._

  /**
   * Supplies a Kryo-based Encoder for any type that has a ClassTag.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = org.apache.spark.sql.Encoders.kryo[A](ct)

  override def open(params: util.Map[String, Object]): Unit = {
    this.params = params
    namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
    // The prefix is added only for a non-null, non-blank, non-default namespace, so the namespace
    // "ns" gives "ns:VEHICLE_MILE_MONTH".
    if (Option(namespace).isDefined
      && !(namespace.trim().equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT) || "".equals(namespace.trim()))) {
      SINK_TABLE_NAME = s"$namespace:$SINK_TABLE_NAME"
    }
  }

  override def close(): Unit = {

  }

  /**
   * Each require throws IllegalArgumentException when its parameter is missing, before RedisUtil
   * is touched.
   */
  def createRedisConn(params: util.Map[String, Object]): Unit = {
    val redistHost: String = params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String]
    val redistPass: String = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    require(redistHost != null, "参数:redis.hosts不能为空.")
    require(redistPass != null, "参数:redis.password不能为空.")
    require(host != null && "" != host, "参数:redis.host不能为空")
    RedisUtil.initConf(redistHost, redistPass, host)
    RedisUtil.poolInit(host)
  }

  /**
    * 计算单个车辆的总里程
    */
  def calculation(positionaList: util.List[Positional]): String = {
    // gpsMile is the mileage where the open moving segment began, validGpsMile is the last mileage
    // seen on a moving point, and a beginTime of 0 means no segment is open.
    var gpsMile: Double = 0.00
    var beginTime: Long = 0
    var totalMile: Double = 0.00
    var validGpsMile: Double = 0.00
    val size: Int = positionaList.size()
    for (i <- 0.to(size - 1)) {
      // 遍历所有数据 累计增量 相加
      val p: Positional = positionaList.get(i)
      val statusStr: String = p.getStatus
      if (StringUtils.isNotBlank(statusStr)) {
        //将状态字段转换成二进制字符串,并获取二进制字符串右数第1位
        val decimalStatus: Long = statusStr.toLong
        val binaryStatus: String = java.lang.Long.toBinaryString(decimalStatus)
        // This is the lowest bit of the status. Points with a blank status are skipped here.
        val status: Int = binaryStatus.substring(binaryStatus.length - 1, binaryStatus.length).toInt
        val speed: Double = NumberUtils.toDouble(p.getSpeed, 0.00)
        if (i == size - 1 && beginTime != 0) {
          //最后一条数据
          if (speed > 0) {
            val lGpsMile: Double = NumberUtils.toDouble(p.getGpsMile, 0.00)
            validGpsMile = lGpsMile
          }
          val gpsMileSum: Double = validGpsMile - gpsMile
          totalMile += gpsMileSum
        } else {
          val lGpsMile: Double = NumberUtils.toDouble(p.getGpsMile, 0.00)
          // A segment opens on the first point whose status bit is 1 and whose speed is above 0.
          // Any later point failing either test closes it, adding validGpsMile minus gpsMile. For
          // example, points (1, 10, 100), (1, 20, 105) and (0, 0, 106) add 5.
          if (status > 0 && speed > 0) {
            if (beginTime == 0) {
              // 初始数据
              beginTime = p.getVtime
              gpsMile = lGpsMile
            }
            validGpsMile = lGpsMile
          }
          else {
            // A stop point with no open segment changes nothing, so gaps while parked add no
            // mileage.
            if (beginTime != 0) {
              // 结束数据
              val gpsMileSum: Double = validGpsMile - gpsMile
              validGpsMile = lGpsMile
              totalMile += gpsMileSum
              gpsMile = 0.00
              beginTime = 0
            }
          }
        }
      }
    }
    // A last point with a blank status is skipped above, so a segment still open ends here at its
    // last moving point.
    if (size > 0 && beginTime != 0 && StringUtils.isBlank(positionaList.get(size - 1).getStatus)) {
      // A blank-status last point skips both branches inside the loop, so this closes an open
      // segment. The total is then formatted to two decimals, so 5.0 becomes "5.00".
      totalMile += validGpsMile - gpsMile
    }
    "%.2f".format(totalMile)
  }

  override def process(positonalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))],
                       params: util.Map[String, Object]): (RDD[Put], String) = {
    val taskEntity: TaskStateEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A01001, namespace)
    val errorNum = positonalRDD.sparkContext.longAccumulator
    // The statistics date is today minus SOURCE_ADVANCE_DAY days, floored to midnight, so an
    // advance of 1 gives yesterday at 00:00.
    val time: DateTime = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int])
      .dayOfYear.roundFloorCopy //统计日期
    // 计算告警
    positonalRDD.filter(x => x._2._2.getGroupId == null)
      .foreach(x => log.error(transformChinese + "计算告警，vehicleId：" + x._1 + "未在redis数据库找到字段：" + ConfKeys.REDIS_10_ORG_ID + "的配置。"))
    // A vehicle with no group id matches both filters and is logged twice.
    positonalRDD.filter(x => x._2._2.getGroupId == null || x._2._2.getGroupName == null)
      .foreach(x => log.error(transformChinese + "计算告警，vehicleId：" + x._1.toString + "未在redis数据库找到字段：MONITOR_NAME 或者字段： COLUMN_GROUP_NAME 的配置。"))
    // Only vehicles passing reportable produce a Put, and each produces at most one.
    val outRDD: RDD[Put] = positonalRDD.filter(x => reportable(x._2._2))
      .map(vcIdData => {
        try {
          createRedisConn(params)
          val vcId: UUID = vcIdData._1
          // calculation depends on time order, so the points are sorted by vtime first.
          val positionalList: util.List[Positional] = vcIdData._2._1.toList.sortBy(p => p.getVtime).asJava
          val totalMile: String = calculation(positionalList)
          (vcId, totalMile, vcIdData._2._2)
        } catch {
          // A failure, such as a non-numeric status in toLong, is counted and becomes null, which
          // the next filter removes.
          case ex: Exception =>
            errorNum.add(1)
            log.error(s"${vcIdData._1.toString} 数据异常", ex)
            null
        }
      }).filter(r => r != null && r._2 != null).map(r => {
      try {
        vehicleMilePut(r._1, r._2, r._3, time)
      } catch {
        case ex: Exception =>
          errorNum.add(1)
          log.error(transformChinese + "异常:ID" + r._1.toString + ":异常原因：" + ex)
          null
      }
    }).filter(put => put != null)
    log.info(s"+++完成${transformChinese}统计")
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace, outRDD)
    (outRDD, SINK_TABLE_NAME)
  }

  /**
    * 有监控对象名称、企业名称和企业id的车辆才写入
    */
  def reportable(m: MonitorInfo): Boolean = m.getMonitorName != null && m.getGroupName != null && m.getGroupId != null

  /**
    * 车辆当月行的统计日列，行键为车辆id+企业id+月初
    */
  def vehicleMilePut(vcId: UUID, totalMile: String, monitorInfo: MonitorInfo, time: DateTime): Put = {
        val groupId: String = monitorInfo.getGroupId
        val vcIdBytes: Array[Byte] = UuidUtils.getBytesFromStr(vcId.toString())
        // The row key is the vehicle id bytes, then the group UUID bytes, then the epoch seconds
        // of the first day of the statistics month as BIGINT. A groupId that is not in UUID form
        // throws here, and that is caught in process.
        val row: Array[Byte] = Bytes.add(vcIdBytes, UuidUtils.getBytesFromUUID(UUID.fromString(groupId)), PhTypeUtil.toBytes(time.dayOfMonth.withMinimumValue.getMillis / 1000, PhType.BIGINT))
        val put = new Put(row)
        val plateColor = monitorInfo.getPlateColorName
        val monitorName = monitorInfo.getMonitorName
        val vehicleType = monitorInfo.getVehicleType
        val groupName = monitorInfo.getGroupName
        // The day column comes from the unpadded day of month, so the 5th writes "DAY5". The
        // mileage string is encoded as DOUBLE.
        put.addColumn(ConfKeys.COLUMN_FAMILY, s"$COLUMN_DAY_PREFIX${time.toString("d")}".getBytes(), PhTypeUtil.toBytes(totalMile, PhType.DOUBLE))
        put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_MONITOR_NAME, Bytes.toBytes(monitorName))
        put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_GROUP_NAME, Bytes.toBytes(groupName))
        // Plate colour and vehicle type are optional and are left out when null.
        if (plateColor != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_PLATE_COLOR, Bytes.toBytes(plateColor))
        }
        if (vehicleType != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_VEHICLE_TYPE, Bytes.toBytes(vehicleType))
        }
        put
  }
}
