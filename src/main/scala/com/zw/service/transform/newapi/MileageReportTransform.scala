/*
 * Turns each vehicle's grouped position records into one daily driving summary, then into an HBase
 * Put, as a Spark transform. open must run before process, because it sets namespace and the
 * namespace-prefixed sink table name that process and the devops task messages use. process passes
 * every (vehicle id, (positions, MonitorInfo)) pair through mileageReport and then
 * mileageReportPut. Any record whose step throws is dropped and counted in a shared accumulator.
 * mileageReport totals both GPS-based and sensor-based travel segments through calTravelData,
 * keeps both sets as separate columns, and picks one set as the headline figures by whether the
 * vehicle has a mileage sensor.
 */
package com.zw.service.transform.newapi

import java.math.BigDecimal
import java.util.{List, UUID, Map => JMap}

import scala.collection.JavaConversions._
import scala.collection.JavaConverters._
import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.domain.reportManagement.MileageReport
import com.zw.platform.util.common.UuidUtils
import com.zw.service.conf.ConfKeys
import com.zw.service.entity.{PhType, Positional}
import com.zw.service.entity.monitor.TaskStateEntity
import com.zw.service.util.{CommonUtil, DevOpsUtil, PhTypeUtil, RedisUtil}
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}
import com.zw.service.util.TravelStopUtil;
import com.zw.service.entity.TravelDetail


/**
  * 功      能: 行驶报表统计
  */
class MileageReportTransform extends TransformNewAPI[Positional] {


  /**
    * 统计配置参数
    */
  override var params: JMap[String, AnyRef] = null

  /**
    * 中文转换名
    */
  override var transformChinese: String = "行驶报表"

  /**
    * 输出表
    */
  override var SINK_TABLE_NAME = "TRAVLLED_DISTANCE_REPORT_"

  /**
   * Filled by open and passed to both devops task messages in process; the empty default leaves
   * SINK_TABLE_NAME unprefixed.
   */
  var namespace: String = ""

  /**
   * Column qualifiers under ConfKeys.COLUMN_FAMILY, converted to bytes once so every Put built in
   * mileageReportPut reuses the same arrays.
   */
  val COLUMN_MONITOR_NAME = "MONITOR_NAME".getBytes

  val COLUMN_PLATE_COLOR = "PLATE_COLOR".getBytes

  val COLUMN_MILEAGE = "MILEAGE".getBytes

  val COLUMN_OIL_WEAR = "OIL_WEAR".getBytes

  val TRAVEL_TIME = "TRAVEL_TIME".getBytes

  val TRAVEL_NUM = "TRAVEL_NUM".getBytes

  val GROUP_NAME = "GROUP_NAME".getBytes

  val ASSIGNMENT_NAME = "ASSIGNMENT_NAME".getBytes

  val MONITOR_TYPE = "MONITOR_TYPE".getBytes

  //是否安装里程信息传感器
  val SENSOR_FLAG = "SENSOR_FLAG".getBytes

  //终端里程
  val DEVICE_MILE = "DEVICE_MILE".getBytes

  //终端行驶时间
  val DEVICE_TRAVEL_TIME = "DEVICE_TRAVEL_TIME".getBytes

  //传感器里程
  val SENSOR_MILE = "SENSOR_MILE".getBytes

  //传感器行驶时间
  val SENSOR_TRAVEL_TIME = "SENSOR_TRAVEL_TIME".getBytes

  //终端行驶次数
  val DEVICE_TRAVEL_NUM = "DEVICE_TRAVEL_NUM".getBytes

  //传感器行驶次数
  val SENSOR_TRAVEL_NUM = "SENSOR_TRAVEL_NUM".getBytes

  /**
   * Supplies a Kryo-backed Spark SQL Encoder for any type with a ClassTag to code in this class
   * that needs an implicit Encoder.
   */
  implicit def kryoEncoder[A](implicit ct: reflect.ClassTag[A]) = org.apache.spark.sql.Encoders.kryo[A](ct)

  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  /**
    * 关闭连接
    */
  override def close(): Unit = {
  }

  /**
    * 参数初始化
    *
    * @param params 配置参数
    */
  override def open(params: JMap[String, AnyRef]): Unit = {
    this.params = params
    // A missing key yields "", and a present non-String value fails here with a
    // ClassCastException.
    namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
    // Prefixes only a non-blank namespace that differs, trimmed and case-insensitively, from the
    // default one. For example, "prod" gives "prod:TRAVLLED_DISTANCE_REPORT_". The untrimmed value
    // is what gets prepended, and each call prepends again to the current name.
    if (namespace != null && !namespace.trim.equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT) && namespace.trim != "") {
      SINK_TABLE_NAME = namespace + ":" + SINK_TABLE_NAME
    }
  }


  /**
   * Reads three Redis settings from params and fails with IllegalArgumentException if either of
   * the first two is null or host is null or empty.
   */
  def createRedisConn(params: JMap[String, AnyRef]) {
    //      初始化 redis 连接
    val redistHost = params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String]
    val redistPass = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    require(redistHost != null, "参数:redis.hosts不能为空.")
    require(redistPass != null, "参数:redis.password不能为空.")
    // host is the only setting also rejected when empty; it is passed both to initConf and to
    // poolInit.
    require(host != "" && host != null, "参数:redis.host不能为空")
    RedisUtil.initConf(redistHost, redistPass, host)
    RedisUtil.poolInit(host)
  }

  /**
    * 统计行驶里程
    *
    * @param positonalRDD 经过预处理后的数据
    * @param params       配置参数
    * @return 统计结果
    */
  override def process(positonalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))],
                       params: JMap[String, AnyRef]): (RDD[Put], String) = {
    // Sent on the driver before the RDD is defined; the returned entity is handed back to
    // pushEndTaskMessage to close the same task.
    val taskEntity: TaskStateEntity = DevOpsUtil
      .pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A01003, namespace)
    // Counts records dropped by either map step below; only work Spark has actually executed is
    // reflected in it.
    val errorNum = positonalRDD.sparkContext.longAccumulator
    // Start of the statistics day: now minus SOURCE_ADVANCE_DAY days, floored to midnight. A run
    // at 03:15 with an advance of 1 gives 00:00 of the previous day. A null parameter unboxes to
    // 0, meaning today.
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int])
      .dayOfYear().roundFloorCopy()
    val outRDD: RDD[Put] = positonalRDD.map(vcIdData => {
      try {
        // Runs for each record inside the task, so setup happens on the executor. A failed require
        // is caught below like any other error.
        createRedisConn(params)
        (mileageReport(vcIdData._1, vcIdData._2._1.toList.asJava), vcIdData._2._2)
      } catch {
        // Returning null and filtering it out next lets one bad vehicle be logged and counted
        // without failing the whole job.
        case e: Exception => {
          errorNum.add(1)
          log.error(vcIdData._1.toString + " 数据异常", e)
          null
        }
      }
    }).filter(_ != null).map(item => {
      try {
        mileageReportPut(item._1, item._2, time)
      } catch {
        case e: Exception => {
          errorNum.add(1)
          // The vehicle id is rebuilt from the row-key bytes, because item carries only the
          // report, not the original UUID.
          log.error(transformChinese + "异常:ID" + UuidUtils.getUUIDFromBytes(item._1.getVehicleIdHbase()), e)
          null
        }
      }
    }).filter(_ != null)
    log.info("+++完成" + transformChinese + "统计")
    // One table per month: the sink name plus the statistics day's four-digit year and two-digit
    // month.
    val tablename: String = SINK_TABLE_NAME + time.toString("yyyyMM")
    // outRDD is still lazy here, so no record has been processed yet unless pushEndTaskMessage
    // itself evaluates it.
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace, outRDD)
    (outRDD, tablename)
  }

  /**
    * 一辆车当天的行驶统计(位置数据按时间排序)
    */
  def mileageReport(vcId: UUID, positionals: List[Positional]): MileageReport = {
        //计算行驶里程

        var totalOilWear = 0D
        var totalMileage = 0D
        var travelTime = 0L
        var travelNum = 0
        // pList, the output of CommonUtil.positionalInfoAbnormalFilter, feeds both segment lists
        // below.
        val pList = CommonUtil.positionalInfoAbnormalFilter(positionals)
        //根据配置信息,确定里程获取方式
        val mileSensorFlag = CommonUtil.checkHaveMileSensor(vcId.toString)
        // Both source totals are always computed, because both are written as DEVICE_* and
        // SENSOR_* columns whichever one is chosen. Only segments flagged isTravelState are
        // summed.
        val (gpsTotalOilWear, gpsTotalMileage, gpsTravelTime, gpsTravelNum) =
          calTravelData(TravelStopUtil.getDetailList(pList, false).filter(x => x.isTravelState), false)
        val (sensorTotalOilWear, sensorTotalMileage, sensorTravelTime, sensorTravelNum) =
          calTravelData(TravelStopUtil.getDetailList(pList, true).filter(x => x.isTravelState), true);
        // The sensor flag picks which set becomes the headline oil, mileage, time and count.
        if (mileSensorFlag) {
          totalOilWear = sensorTotalOilWear
          totalMileage = sensorTotalMileage
          travelTime = sensorTravelTime
          travelNum = sensorTravelNum
        } else {
          totalOilWear = gpsTotalOilWear
          totalMileage = gpsTotalMileage
          travelTime = gpsTravelTime
          travelNum = gpsTravelNum
        }
        val mileageReport = new MileageReport
        mileageReport.setTotalOilWearOne(totalOilWear)
        mileageReport.setTotalMileage(totalMileage)
        // TotalMileage and TotalGpsMile both receive the selected total, so the mileage branch
        // below stores the same value either way.
        mileageReport.setTotalGpsMile(totalMileage)
        // Integer division by 1000 truncates, so 125900 becomes 125.
        mileageReport.setTravelTime(travelTime / 1000)
        mileageReport.setTravelNum(travelNum)
        mileageReport.setVehicleIdHbase(UuidUtils.getBytesFromUUID(vcId))
        mileageReport.setVehicleId(vcId.toString)
        //根据是否安装里程传感器选择里程来源
        if (mileSensorFlag) {
          mileageReport.setMileage(mileageReport.getTotalMileage())
        } else {
          mileageReport.setMileage(mileageReport.getTotalGpsMile())
        }
        // Stored as 1 or 0 for the SENSOR_FLAG column.
        mileageReport.setSensorFlag(if (mileSensorFlag) 1 else 0)
        mileageReport.setSensorMile(sensorTotalMileage)
        mileageReport.setSensorTravelTime(sensorTravelTime / 1000)
        mileageReport.setSensorTravelNum(sensorTravelNum)
        mileageReport.setDeviceMile(gpsTotalMileage)
        mileageReport.setDeviceTravelTime(gpsTravelTime / 1000)
        mileageReport.setDeviceTravelNum(gpsTravelNum)
        mileageReport
  }

  /**
    * 行驶统计的hbase行，行键为车辆id+统计日
    */
  def mileageReportPut(mr: MileageReport, mi: MonitorInfo, time: DateTime): Put = {
        val vcIdBytes: Array[Byte] = mr.getVehicleIdHbase()
        // Row key is the vehicle id bytes followed by the day start in epoch seconds as a BIGINT,
        // so there is one row per vehicle per day and a rerun overwrites the same cells.
        val row: Array[Byte] = Bytes.add(vcIdBytes, PhTypeUtil.toBytes(time.getMillis / 1000, PhType.BIGINT))
        val put: Put = new Put(row)
        val monitorName = mi.getMonitorName
        if (monitorName != null) {
          // Monitor name and plate color are written with Bytes.toBytes, while the other text
          // columns use the PhTypeUtil VARCHAR encoding.
          put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_MONITOR_NAME, Bytes.toBytes(monitorName))
        }
        val plateColor = mi.getPlateColorName
        if (plateColor != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_PLATE_COLOR, Bytes.toBytes(plateColor))
        }
        // Mileage, oil, travel time and travel count are written unconditionally; every column
        // after them is skipped when its value is null.
        val mileage: Double = mr.getMileage()
        put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_MILEAGE, PhTypeUtil.toBytes(mileage, PhType.DOUBLE))
        val oilWear: Double = mr.getTotalOilWearOne()
        put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_OIL_WEAR, PhTypeUtil.toBytes(oilWear, PhType.DOUBLE))
        val travelTime: Long = mr.getTravelTime()
        put.addColumn(ConfKeys.COLUMN_FAMILY, TRAVEL_TIME, PhTypeUtil.toBytes(travelTime, PhType.BIGINT))
        val travelNum: Int = mr.getTravelNum()
        put.addColumn(ConfKeys.COLUMN_FAMILY, TRAVEL_NUM, PhTypeUtil.toBytes(travelNum, PhType.INTEGER))
        val groupName = mi.getGroupName
        if (groupName != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, GROUP_NAME, PhTypeUtil.toBytes(groupName, PhType.VARCHAR))
        }
        val assignmentName = mi.getAssignmentName
        if (assignmentName != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, ASSIGNMENT_NAME, PhTypeUtil.toBytes(assignmentName, PhType.VARCHAR))
        }
        val vehicleType = mi.getVehicleType
        if (vehicleType != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, MONITOR_TYPE, PhTypeUtil.toBytes(vehicleType, PhType.VARCHAR))
        }
        val mileSensorFlag = mr.getSensorFlag();
        if (mileSensorFlag != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, SENSOR_FLAG, PhTypeUtil.toBytes(mileSensorFlag, PhType.INTEGER))
        }
        val sensorMile = mr.getSensorMile();
        if (sensorMile != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, SENSOR_MILE, PhTypeUtil.toBytes(sensorMile, PhType.DOUBLE))
        }
        val sensorTravelTime = mr.getSensorTravelTime();
        if (sensorTravelTime != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, SENSOR_TRAVEL_TIME, PhTypeUtil.toBytes(sensorTravelTime, PhType.BIGINT))
        }
        val sensorTravelNum = mr.getSensorTravelNum()
        if (sensorTravelNum != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, SENSOR_TRAVEL_NUM, PhTypeUtil.toBytes(sensorTravelNum, PhType.INTEGER))
        }
        val deviceMile = mr.getDeviceMile()
        if (deviceMile != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, DEVICE_MILE, PhTypeUtil.toBytes(deviceMile, PhType.DOUBLE))
        }
        val deviceTravelTime = mr.getDeviceTravelTime()
        if (deviceTravelTime != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, DEVICE_TRAVEL_TIME, PhTypeUtil.toBytes(deviceTravelTime, PhType.BIGINT))
        }
        val deviceTravelNum = mr.getDeviceTravelNum()
        if (deviceTravelNum != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, DEVICE_TRAVEL_NUM, PhTypeUtil.toBytes(deviceTravelNum, PhType.INTEGER))
        }
        put
  }


  /**
    * 行车信息
    *
    * @param travelDetailList 行驶明细列表
    * @return 总油耗;总里程;总时间;总次数;
    */
  def calTravelData(travelDetailList: List[TravelDetail], sensorFlag: Boolean): (Double, Double, Long, Int) = {
    var totalOilWear: Double = 0D
    var totalMileage: Double = 0D
    var travelTime: Long = 0L
    var travelNum: Int = 0
    travelDetailList.foreach(travelDetail => {
      // The running total is rounded half-up to one decimal after each addition, not once at the
      // end. For example, 0 + 12.34 gives 12.3, and adding 0.06 gives 12.36, which rounds to 12.4.
      totalMileage = new BigDecimal(totalMileage)
        .add(new BigDecimal(travelDetail.getTotalGpsMile)).setScale(1, BigDecimal.ROUND_HALF_UP)
        .doubleValue()
      // Oil is rounded the same way but to two decimals, again after each segment.
      totalOilWear = new BigDecimal(totalOilWear)
        .add(new BigDecimal(travelDetail.getTotalOilWearOne)).setScale(2, BigDecimal.ROUND_HALF_UP)
        .doubleValue()
      travelTime = travelTime + travelDetail.getTravelTime
      // The count is simply the number of segments in the list.
      travelNum = travelNum + 1
    }
    )
    (totalOilWear, totalMileage, travelTime, travelNum)
  }
}
