/*
 * Builds one daily parking summary row in HBase for each vehicle from its grouped position points
 * and monitor details. process passes every (id, (points, monitor)) pair through parkingReport,
 * then turns each result into a Put with parkingReportPut. parkingReport drops abnormal points and
 * totals the stop segments twice, once from the sensor-based list and once from the GPS-based
 * list. It then picks one of the two sets as the headline figures, depending on whether a mileage
 * sensor is registered for the vehicle. A failure at either stage is logged, counted in an
 * accumulator, and the vehicle is left out of the output. open must run before process so that the
 * sink table name carries the namespace prefix.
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
import com.zw.service.entity.{ParkingInfo, PhType, Positional}
import com.zw.service.util.{CommonUtil, DevOpsUtil, PhTypeUtil, RedisUtil, TravelStopUtil}
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Encoders
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}
import scala.collection.JavaConverters._
import scala.reflect.ClassTag

/**
  * 停车报表
  */

class ParkingTransform extends TransformNewAPI[Positional] {
  override var params: util.Map[String, Object] = _

  /**
   * Used only to label log messages.
   */
  override var transformChinese: String = "停止报表"
  var namespace: String = ""

  //   停止报表列定义
  private val COLUMN_MONITOR_NAME = "MONITOR_NAME".getBytes //监控对象
  /**
   * Column qualifiers under ConfKeys.COLUMN_FAMILY. The unprefixed STOP_ columns hold whichever
   * set was chosen as the headline. The DEVICE_ (GPS) and SENSOR_ columns always hold their own
   * set, whatever the sensor flag.
   */
  private val COLUMN_GROUP_NAME = "GROUP_NAME".getBytes //车队名称
  private val COLUMN_EMPLOYEE = "EMPLOYEE".getBytes //从业人员
  private val COLUMN_PHONE = "PHONE".getBytes //联系方式
  private val COLUMN_STOP_TIME = "STOP_TIME".getBytes //总计停止时间
  private val COLUMN_STOP_NUM = "STOP_NUM".getBytes //总计停止次数
  private val COLUMN_STOP_LOCATION = "STOP_LOCATION".getBytes //最后一次停车位置
  private val COLUMN_STOP_MILE = "STOP_MILE".getBytes //停驶总里程,单位为公里
  private val COLUMN_SENSOR_FLAG = "SENSOR_FLAG".getBytes //是否已安装里程传感器
  private val COLUMN_DEVICE_STOP_MILE = "DEVICE_STOP_MILE".getBytes //仪表报告，停车里程
  private val COLUMN_DEVICE_STOP_TIME = "DEVICE_STOP_TIME".getBytes //仪表报告，停驶总时间
  private val COLUMN_DEVICE_STOP_LOCATION = "DEVICE_STOP_LOCATION".getBytes() //仪表报告，最后一次停车位置
  private val COLUMN_DEVICE_STOP_NUM = "DEVICE_STOP_NUM".getBytes() //仪表报告，停车次数
  private val COLUMN_SENSOR_STOP_MILE = "SENSOR_STOP_MILE".getBytes() //传感器报告，停车里程
  private val COLUMN_SENSOR_STOP_TIME = "SENSOR_STOP_TIME".getBytes() //传感器报告，停驶总时间
  private val COLUMN_SENSOR_STOP_LOCATION = "SENSOR_STOP_LOCATION".getBytes() //传感器报告，最后一次停车位置
  private val COLUMN_SENSOR_STOP_NUM = "SENSOR_STOP_NUM".getBytes() //传感器报告，停车次数

  /**
   * Base table prefix. open may prepend "namespace:", and process appends the report day's year
   * and month as yyyyMM, so each month gets its own table.
   */
  override var SINK_TABLE_NAME: String = "STOPPED_REPORT_"

  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  implicit def kryoEncoder[A](implicit ct: ClassTag[A]) = Encoders.kryo[A](ct)

  /**
    * 初始化
    * 1.初始化输出表名
    */
  override def open(params: util.Map[String, Object]): Unit = {
    this.params = params
    // The namespace is prepended only when it is non-null, non-blank and, after trimming, not
    // equal to the default namespace name (case-insensitive).
    namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
    if (namespace != null && !namespace.trim().equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT) && !namespace.trim().equals(""))
      SINK_TABLE_NAME = s"$namespace:$SINK_TABLE_NAME"
  }

  override def close(): Unit = {}

  /**
    * redis依赖参数:
    * redis.hosts(集群)
    * redis.password(集群)
    * redis.host(单机)
    *
    * @param params
    */
  def createRedisConn(params: util.Map[String, Object]): Unit = {
    val redistHost = params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String]
    val redistPass = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    // hosts and password are checked only for null, while host must also be non-empty. A failed
    // require throws, and process catches that per vehicle.
    require(redistHost != null, "参数:redis.hosts不能为空.")
    require(redistPass != null, "参数:redis.password不能为空.")
    require(host != "" && host != null, "参数:redis.host不能为空")
    RedisUtil.initConf(redistHost, redistPass, host)
    RedisUtil.poolInit(host)
  }

  /**
    * 统计每辆车的停车数据并转换为HBase写入
    */
  override def process(positonalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))], params: util.Map[String, Object]): (RDD[Put], String) = {
    // time is yesterday-or-earlier truncated to midnight: with SOURCE_ADVANCE_DAY = 1 it is the
    // start of the previous day. If the key is missing, the null unboxes to 0 and the report
    // covers today. The same instant sets both the row key and the table's month suffix.
    val taskEntity: TaskStateEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A01004, namespace);
    val errorNum = positonalRDD.sparkContext.longAccumulator
    //传参
    val time: DateTime = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    // The Redis setup runs inside the closure, so it executes on the worker for every vehicle
    // record and not once on the driver. Any exception returns null, adds to errorNum, and the
    // following filter removes that vehicle.
    val outRDD = positonalRDD.map(vcIdData => {
      try {
        //1.初始化redis配置文件
        createRedisConn(params)
        parkingReport(vcIdData._1, vcIdData._2._1.toList.asJava, vcIdData._2._2)
      } catch {
        case ex: Exception =>
          log.error(vcIdData._1.toString + " 数据异常", ex)
          errorNum.add(1)
          null
      }
    }).filter(_ != null).map(p => {
      // Second stage: a ParkingInfo that fails encoding (for example a non-numeric phone) is
      // likewise logged, counted and filtered out.
      try {
        parkingReportPut(p, time)
      } catch {
        case ex: Exception =>
          // The vehicle id is recovered from the byte form stored in the ParkingInfo, because the
          // UUID itself is no longer in scope here.
          log.error(transformChinese + "异常:ID" + UuidUtils.getUUIDFromBytes(p.getVehicleIdInHbase), ex)
          errorNum.add(1)
          null
      }
    }).filter(put => put != null)
    log.info("+++完成" + transformChinese + "统计")
    // Receives the same accumulator and output RDD, so the end message can report errors counted
    // during the two mapping stages.
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace, outRDD)
    (outRDD, SINK_TABLE_NAME + time.toString("yyyyMM"))
  }

  /**
    * 一辆车当天的停车统计
    */
  def parkingReport(vcId: UUID, positionals: util.List[Positional], m: MonitorInfo): ParkingInfo = {
        // 车辆的位置数据
        // Abnormal positions are removed before both the sensor and GPS stop lists are built, so
        // both sets are computed from the same filtered points.
        val pList: util.List[Positional] = CommonUtil.positionalInfoAbnormalFilter(positionals)
        // The flag only chooses which stop set becomes the headline figures; both sets are still
        // computed and stored.
        var mileSensorFlag = false
        // 是否安装有里程传感器
        if (CommonUtil.checkHaveMileSensor(vcId.toString)) mileSensorFlag = true
        //过滤停车数据
        val sensorTravelDetailList = TravelStopUtil.getDetailList(pList, true).asScala.filter(!_.isTravelState)
        // Each totals loop visits only segments whose isTravelState is false. Time adds up, the
        // count increments, mileage adds up, and the location is overwritten each time.
        var sensorStopTime = 0L //传感器停止时间
        var sensorStopNum = 0 //传感器停止次数
        var sensorStopMile = 0.0 //传感器停止里程
        var sensorStopLocation: String = null //传感器停止位置
        sensorTravelDetailList.foreach(travelDetail => {
          sensorStopTime += travelDetail.getTravelTime
          sensorStopNum += 1
          // Because later segments overwrite earlier ones, the location is the end of the last
          // stop in list order, and it stays null when there are no stop segments.
          sensorStopLocation = travelDetail.getEndLocation
          sensorStopMile += travelDetail.getTotalGpsMile
        })
        // Same totals from the list built with the flag false, stored as the DEVICE_ figures.
        val gpsTravelDetailList = TravelStopUtil.getDetailList(pList, false).asScala.filter(!_.isTravelState)
        var gpsStopTime = 0L //gps停止时间
        var gpsStopNum = 0 //gps停止次数
        var gpsStopMile = 0.0 //gps停止里程
        var gpsStopLocation: String = null //gps停止位置
        gpsTravelDetailList.foreach(travelDetail => {
          gpsStopTime += travelDetail.getTravelTime
          gpsStopNum += 1
          gpsStopLocation = travelDetail.getEndLocation
          gpsStopMile += travelDetail.getTotalGpsMile
        })
        var stopTime: Long = 0L
        var stopNum: Int = 0
        var stopMile: Double = 0.0
        var stopLocation: String = null

        // A vehicle with a registered mileage sensor reports the sensor totals as its headline,
        // and any other vehicle reports the GPS totals.
        if (mileSensorFlag) {
          stopTime = sensorStopTime
          stopNum = sensorStopNum
          stopMile = sensorStopMile
          stopLocation = sensorStopLocation
        } else {
          stopTime = gpsStopTime
          stopNum = gpsStopNum
          stopMile = gpsStopMile
          stopLocation = gpsStopLocation
        }
        val parkingInfo = new ParkingInfo
        parkingInfo.setVehicleId(vcId.toString)
        parkingInfo.setVehicleIdInHbase(UuidUtils.getBytesFromUUID(vcId))
        // All three stop times are divided by 1000 with integer division. For example, segments of
        // 90500 and 30000 sum to 120500, which is stored as 120 and drops the remainder.
        parkingInfo.setStopTime(stopTime / 1000)
        parkingInfo.setStopNumber(stopNum)
        parkingInfo.setStopLocation(stopLocation)
        parkingInfo.setStopMile(stopMile)
        parkingInfo.setSensorFlag(if (mileSensorFlag) 1 else 0)
        parkingInfo.setSensorStopTime(sensorStopTime / 1000)
        parkingInfo.setSensorStopMile(sensorStopMile)
        parkingInfo.setSensorStopLocation(sensorStopLocation)
        parkingInfo.setSensorStopNumber(sensorStopNum)
        parkingInfo.setDeviceStopTime(gpsStopTime / 1000)
        parkingInfo.setDeviceStopMile(gpsStopMile)
        parkingInfo.setDeviceStopLocation(gpsStopLocation)
        parkingInfo.setDeviceStopNumber(gpsStopNum)
        parkingInfo.setAssignmentName(m.getAssignmentName)
        parkingInfo.setProfessionalsName(m.getProfessionalsName)
        parkingInfo.setPhone(m.getProfessionalsPhone)
        parkingInfo.setMonitorName(m.getMonitorName)
        parkingInfo
  }

  /**
    * 停车统计的hbase行
    */
  def parkingReportPut(p: ParkingInfo, time: DateTime): Put = {
        //Rowkey设计(车辆ID+开始时间戳)
        val vcIdBytes: Array[Byte] = p.getVehicleIdInHbase
        // The row key is the vehicle id bytes followed by the report day's epoch second, encoded
        // as BIGINT by PhTypeUtil, so each vehicle has one row per report day.
        val row: Array[Byte] = Bytes.add(vcIdBytes, PhTypeUtil.toBytes(time.getMillis / 1000, PhType.BIGINT))
        val put: Put = new Put(row)
        // Text columns are skipped when null, so a vehicle with no stops has no location columns
        // at all.
        if (null != p.getMonitorName) put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_MONITOR_NAME, Bytes.toBytes(p.getMonitorName))
        if (null != p.getAssignmentName) put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_GROUP_NAME, Bytes.toBytes(p.getAssignmentName))
        if (null != p.getProfessionalsName) put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_EMPLOYEE, Bytes.toBytes(p.getProfessionalsName))
        // The phone is stored as a long, not as text; an empty phone is skipped, and a value that
        // toLong cannot parse throws, which drops the whole row.
        if (null != p.getPhone && "" != p.getPhone) put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_PHONE, Bytes.toBytes(p.getPhone.toLong))
        if (null != p.getStopTime) put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_STOP_TIME, PhTypeUtil.toBytes(p.getStopTime, PhType.BIGINT))
        // The three count columns are added without a null check, so a zero count is written
        // explicitly.
        put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_STOP_NUM, PhTypeUtil.toBytes(p.getStopNumber, PhType.INTEGER))
        if (null != p.getStopLocation) put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_STOP_LOCATION, Bytes.toBytes(p.getStopLocation))
        if (null != p.getStopMile) put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_STOP_MILE, PhTypeUtil.toBytes(p.getStopMile, PhType.DOUBLE))
        // The sensor flag is 1 or 0, as set in parkingReport.
        if (null != p.getSensorFlag) put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_SENSOR_FLAG, PhTypeUtil.toBytes(p.getSensorFlag, PhType.INTEGER))
        if (null != p.getSensorStopTime) put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_SENSOR_STOP_TIME, PhTypeUtil.toBytes(p.getSensorStopTime, PhType.BIGINT))
        put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_SENSOR_STOP_NUM, PhTypeUtil.toBytes(p.getSensorStopNumber, PhType.INTEGER))
        if (null != p.getSensorStopLocation) put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_SENSOR_STOP_LOCATION, Bytes.toBytes(p.getSensorStopLocation))
        if (null != p.getSensorStopMile) put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_SENSOR_STOP_MILE, PhTypeUtil.toBytes(p.getSensorStopMile, PhType.DOUBLE))
        if (null != p.getDeviceStopTime) put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_DEVICE_STOP_TIME, PhTypeUtil.toBytes(p.getDeviceStopTime, PhType.BIGINT))
        put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_DEVICE_STOP_NUM, PhTypeUtil.toBytes(p.getDeviceStopNumber, PhType.INTEGER))
        if (null != p.getDeviceStopLocation) put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_DEVICE_STOP_LOCATION, Bytes.toBytes(p.getDeviceStopLocation))
        if (null != p.getDeviceStopMile) put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_DEVICE_STOP_MILE, PhTypeUtil.toBytes(p.getDeviceStopMile, PhType.DOUBLE))
        // The Put holds only the columns added above; the caller writes it to the table name
        // returned by process.
        put
  }

}
