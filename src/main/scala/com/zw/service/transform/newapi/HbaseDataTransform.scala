/*
 * Turns each vehicle's time-ordered position records for one day into a single
 * integrated-statistics record and encodes it as an HBase Put. process maps every (vehicle UUID,
 * (positions, MonitorInfo)) pair through integratedStatistics. That method folds the points into a
 * PositionInfoForm: addPositionInfoForm handles the first point, and setGpsTime, setAlarmStatus
 * and setOnlineInfo handle each later one. It then overwrites the travel and stop totals from
 * TravelStopUtil segments and copies the result into an IntegratedStatisticsInfo, which
 * integratedStatisticsPut writes out. open must run before process so that SINK_TABLE_NAME carries
 * the namespace prefix; a vehicle whose processing throws is counted in an accumulator and
 * dropped.
 */
package com.zw.service.transform.newapi

import java.math.BigDecimal
import java.util.UUID
import java.util

import com.google.common.base.Joiner
import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.DevopsConstant
import com.zw.conf.GatherKeys._
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.conf.ConfKeys.COLUMN_FAMILY
import com.zw.service.entity.PhType.BIGINT
import com.zw.service.entity.{IntegratedStatisticsInfo, PhType, PositionInfoForm, Positional, TravelDetail}
import com.zw.service.util._
import org.apache.commons.lang3.StringUtils
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

/**
 * Holds mutable state set by open (params, namespace, SINK_TABLE_NAME) and the byte-array column
 * qualifiers that integratedStatisticsPut writes under COLUMN_FAMILY.
 */
class HbaseDataTransform extends TransformNewAPI[Positional] {

  override var params: util.Map[String, Object] = _
  override var transformChinese: String = "大数据报表"
  /**
   * Empty until open reads HBASE_NAME_SPACE; it also goes to both DevOpsUtil task messages in
   * process.
   */
  var namespace: String = ""

  /**
   * Qualifiers are fixed byte arrays built once per instance, so every Put reuses the same arrays
   * rather than encoding the names again.
   */
  val COLUMN_PLATE_NUMBER: Array[Byte] = "PLATE_NUMBER".getBytes()
  val COLUMN_GPS_MILE: Array[Byte] = "GPS_MILE".getBytes()
  val COLUMN_TRAVEL_TIME: Array[Byte] = "TRAVEL_TIME".getBytes()
  val COLUMN_DOWN_TIME: Array[Byte] = "DOWN_TIME".getBytes()
  val COLUMN_OVER_SPEED_TIMES: Array[Byte] = "OVER_SPEED_TIMES".getBytes()
  val COLUMN_TRAVEL_TIMES: Array[Byte] = "TRAVEL_TIMES".getBytes()
  val COLUMN_ALARM_TIMES: Array[Byte] = "ALARM_TIMES".getBytes()
  val COLUMN_NIGHT_TRAVEL_MILE: Array[Byte] = "NIGHT_TRAVEL_MILE".getBytes()
  val COLUMN_FIRST_DATA_TIME: Array[Byte] = "FIRST_DATA_TIME".getBytes()
  val ONLINE_DURATION: Array[Byte] = "ONLINE_DURATION".getBytes()
  val ONLINE_COUNT: Array[Byte] = "ONLINE_COUNT".getBytes()
  val COLUMN_TRAVEL_MILE: Array[Byte] = "TRAVEL_MILE".getBytes()
  val COLUMN_DOWN_MILE: Array[Byte] = "DOWN_MILE".getBytes()
  val COLUMN_DOWN_TIMES: Array[Byte] = "DOWN_TIMES".getBytes()
  val COLUMN_SENSOR_FLAG: Array[Byte] = "SENSOR_FLAG".getBytes()

  // 设备的行驶停止分开统计
  val COLUMN_DEVICE_MILE: Array[Byte] = "DEVICE_MILE".getBytes()
  val COLUMN_DEVICE_TRAVEL_MILE: Array[Byte] = "DEVICE_TRAVEL_MILE".getBytes()
  val COLUMN_DEVICE_TRAVEL_TIME: Array[Byte] = "DEVICE_TRAVEL_TIME".getBytes()
  val COLUMN_DEVICE_TRAVEL_TIMES: Array[Byte] = "DEVICE_TRAVEL_TIMES".getBytes()
  val COLUMN_DEVICE_DOWN_MILE: Array[Byte] = "DEVICE_DOWN_MILE".getBytes()
  val COLUMN_DEVICE_DOWN_TIME: Array[Byte] = "DEVICE_DOWN_TIME".getBytes()
  val COLUMN_DEVICE_DOWN_TIMES: Array[Byte] = "DEVICE_DOWN_TIMES".getBytes()


  // 传感器的行驶停止分开统计
  val COLUMN_SENSOR_MILE: Array[Byte] = "SENSOR_MILE".getBytes()
  val COLUMN_SENSOR_TRAVEL_MILE: Array[Byte] = "SENSOR_TRAVEL_MILE".getBytes()
  val COLUMN_SENSOR_TRAVEL_TIME: Array[Byte] = "SENSOR_TRAVEL_TIME".getBytes()
  val COLUMN_SENSOR_TRAVEL_TIMES: Array[Byte] = "SENSOR_TRAVEL_TIMES".getBytes()
  val COLUMN_SENSOR_DOWN_MILE: Array[Byte] = "SENSOR_DOWN_MILE".getBytes()
  val COLUMN_SENSOR_DOWN_TIME: Array[Byte] = "SENSOR_DOWN_TIME".getBytes()
  val COLUMN_SENSOR_DOWN_TIMES: Array[Byte] = "SENSOR_DOWN_TIMES".getBytes()

  /**
   * Only a prefix: open may put "namespace:" in front, and process appends the statistics day
   * formatted as yyyyMM, so each month's rows go to their own table.
   */
  override var SINK_TABLE_NAME: String = "INTEGRATED_STATISTICS_"
  /**
   * Gap threshold for setOnlineInfo, in the same units as Positional.getVtime; a gap at or above
   * it starts a new online session, which matches the five-minute rule noted there.
   */
  private val OFF_LINE_DURATION = 300L
  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  /**
   * Supplies a Kryo-based Spark Encoder for any type with a ClassTag, so Dataset operations can
   * find an implicit encoder for bean types such as Positional.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  /**
   * A missing key yields "", and the prefix is applied only when the namespace is non-null,
   * non-blank and not equal (trimmed, case-insensitive) to HBASE_NAME_SPACE_DEFAULT; the untrimmed
   * value is what gets prefixed.
   */
  override def open(params: util.Map[String, Object]): Unit = {
    this.params = params
    namespace = params.getOrDefault(HBASE_NAME_SPACE, "").asInstanceOf[String]
    if (namespace != null && !namespace.trim.equalsIgnoreCase(HBASE_NAME_SPACE_DEFAULT) && namespace.trim() != "") {
      SINK_TABLE_NAME = namespace + ":" + SINK_TABLE_NAME
    }
  }

  override def close(): Unit = {

  }

  /**
   * Each require throws IllegalArgumentException when its parameter is missing, before RedisUtil
   * is touched; process calls this inside its map, so it runs on the executors once per vehicle
   * record.
   */
  def createRedisConn(params: util.Map[String, Object]) {
    val redistHost = params.get(REDIS_HOSTS).asInstanceOf[String]
    val redistPass = params.get(REDIS_PWD).asInstanceOf[String]
    val host = params.get(REDIS_HOST).asInstanceOf[String]
    require(redistHost != null, "参数:redis.hosts不能为空.")
    require(redistPass != null, "参数:redis.password不能为空.")
    require(host != "" && host != null, "参数:redis.host不能为空")
    RedisUtil.initConf(redistHost, redistPass, host)
    RedisUtil.poolInit(host)
  }

  /**
   * Tests bit 1 (value 2) of the alarm word: "6" gives 6 & 2 = 2, so the result is "1"; "5" gives
   * 0, so "0". Null, empty or unparsable input also yields "0".
   */
  private def getOverSpeedAlarm(alarm: String): String = {
    try {
      if (alarm != null && alarm != "") {
        val alarmStatus: Integer = Converter.toInteger(alarm)
        val status = alarmStatus & Math.pow(2, 1).toLong
        Converter.toBlank(if (status == 0) 0 else 1)
      } else {
        "0"
      }
    } catch {
      case e: Exception =>
        e.printStackTrace()
        "0"
    }
  }

  /**
   * Seeds the time counters for the first point only. Because start and end are both set to vtime,
   * every duration starts at zero; only the travel and over-speed counts can start at 1.
   * saveTravelOrStopData later overwrites the travel and stop fields.
   */
  private def setPositionInfoTime(vtime: String, overSpeedAlarmStatus: String, speed: String,
                                  sensorSpeed: Double, acc: String, pif: PositionInfoForm): Unit = {
    //行驶时长(s)
    if ("1".equals(acc) && (Converter.toDouble(speed)) > 0) {
      pif.setTravelTimeStart(vtime)
      pif.setTravelTimeEnd(vtime)
      pif.setTravelTime(Converter.toDouble(
        Converter.getTimeDiffS(pif.getTravelTimeStart, pif.getTravelTimeEnd)))
      pif.setTravelTimes(1)
    } else {
      pif.setTravelTime(0.0)
      pif.setTravelTimes(0)
    }

    // The travel and stop tests are complementary only when acc is "0" or "1"; any other acc value
    // with a non-zero speed sets neither start time.
    if ("0".equals(acc) || Converter.toDouble(speed) == 0) {
      pif.setDownTimeStart(vtime)
      pif.setDownTimeEnd(vtime)
      pif.setDownTime(Converter.toDouble(
        Converter.getTimeDiffS(pif.getDownTimeStart, pif.getDownTimeEnd)))
    } else {
      pif.setDownTime(0.0)
    }

    if ("1".equals(acc) && Converter.toDouble(sensorSpeed) > 0) {
      pif.setSensorTravelTimeStart(vtime)
      pif.setSensorTravelTimeEnd(vtime)
      pif.setSensorTravelTime(Converter.getTimeDiffS(pif.getSensorTravelTimeStart,
        pif.getSensorTravelTimeEnd))
      pif.setSensorTravelTimes(1L)
    } else {
      pif.setSensorTravelTime(0L)
      pif.setSensorTravelTimes(0L)
    }

    if ("0".equals(acc) || Converter.toDouble(sensorSpeed) == 0) {
      pif.setSensorDownTimeStart(vtime)
      pif.setSensorDownTimeEnd(vtime)
      pif.setSensorDownTime(Converter.getTimeDiffS(pif.getSensorDownTimeStart,
        pif.getSensorDownTimeEnd))
    } else {
      pif.setSensorDownTime(0L)
    }
    // 超速次数
    if ("1".equals(overSpeedAlarmStatus)) {
      pif.setOverSpeedAlarmStatus("1")
      pif.setOverSpeedTimes(1)
      pif.setAlarmTimes(1)
    } else {
      pif.setOverSpeedTimes(0)
      pif.setAlarmTimes(0)
    }

  }

  /**
   * Builds the form from the first point. dayTime is the Unix timestamp of midnight of timeYmd,
   * and all mileage readings start equal, so gpsMile, deviceMile and sensorMile begin at 0.
   * onlineCount starts at 1.
   */
  private def addPositionInfoForm(vtimes: Long, vtime: String, overSpeedAlarmStatus: String, gpsMile: String,
                                  speed: String, acc: String, vehicleId: String, vehicleIdBytes: Array[Byte],
                                  plateNumber: String, timeYmd: String, sensorFlag: Boolean, sensorMile: Double,
                                  sensorSpeed: Double): PositionInfoForm = {
    val pif = new PositionInfoForm
    //为第一个点 车辆ID,车牌号 第一个定位点时间,最后一个定位点时间赋值
    pif.setDayTime(Converter.toBigInteger(
      Converter.convertToUnixTimeStamp(timeYmd + " 00:00:00")))
    pif.setVehicleId(vehicleId)
    pif.setVehicleIdInHbase(vehicleIdBytes)
    pif.setPlateNumber(plateNumber)
    pif.setStartTime(vtime)
    pif.setEndTime(vtime)
    pif.setLastMileage(gpsMile)
    pif.setStartMileage(gpsMile)
    pif.setEndMileage(gpsMile)
    pif.setFirstOnlineGpsTime(vtimes)
    pif.setLastGpsTime(vtimes)
    pif.setSensorFlag(if (sensorFlag) 1 else 0)
    // 传感器
    pif.setSensorLastMile(sensorMile)
    pif.setSensorStartMile(sensorMile)
    pif.setSensorEndMile(sensorMile)
    // 上线
    pif.setOnlineCount(1)
    // Records the start of the first online session; setOnlineInfo appends a time for each later
    // session, and integratedStatisticsPut joins them with commas.
    pif.getFirstDataTime.add(Converter.convertUnixToDatetime(pif.getFirstOnlineGpsTime))
    pif.setGpsMile(Converter.toDouble(pif.getEndMileage) - Converter.toDouble(pif.getStartMileage))
    pif.setDeviceMile(Converter.toDouble(pif.getEndMileage) - Converter.toDouble(pif.getStartMileage))
    // 传感器里程
    pif.setSensorMile(Converter.toDouble(pif.getSensorEndMile) - Converter.toDouble(pif.getSensorStartMile))
    setPositionInfoTime(vtime, overSpeedAlarmStatus, speed, sensorSpeed, acc, pif)
    pif
  }

  /**
    * 设置终点里程
    */
  private def setGpsTime(vtime: String, gpsMile: String, sensorMile: Double, pif: PositionInfoForm): Unit = {
    // Mileage is end reading minus the day's first reading, not a sum of steps: start 1000.5 and
    // end 1012.0 give 11.5. A meter that resets mid-day makes it negative. copyProperties later
    // replaces gpsMile with the travel-plus-stop total, but deviceMile keeps this value.
    pif.setEndTime(vtime)
    pif.setEndMileage(gpsMile)
    pif.setSensorEndMile(sensorMile)
    val result = Converter.toDouble(pif.getEndMileage) - Converter.toDouble(pif.getStartMileage)
    pif.setGpsMile(result)
    pif.setDeviceMile(result)
    val sensorResult = (pif.getSensorEndMile) - (pif.getSensorStartMile)
    pif.setSensorMile(sensorResult)

    pif.setLastMileage(gpsMile)
    pif.setSensorLastMile(sensorMile)

  }

  /**
    * 超速次数
    */
  private def setAlarmStatus(overSpeedAlarmStatus: String, timeYmd: String, pif: PositionInfoForm): Unit = {
    // Counts rising edges only. For statuses 1,1,0,1 after a first point of 0, the count goes up
    // twice: once at the first 1 and once at the 1 following the reset to 0.
    if ("1".equals(overSpeedAlarmStatus) && "0".equals(pif.getOverSpeedAlarmStatus)) {
      pif.setOverSpeedAlarmStatus("1")
      pif.setOverSpeedTimes(Converter.toInteger(pif.getOverSpeedTimes) + 1)
      pif.setAlarmTimes(Converter.toInteger(pif.getAlarmTimes) + 1)
    }
    if ("0".equals(overSpeedAlarmStatus) && "1".equals(pif.getOverSpeedAlarmStatus)) {
      pif.setOverSpeedAlarmStatus("0")
    }

  }

  /**
    * 上线次数
    */
  private def setOnlineInfo(vTimes: Long, pif: PositionInfoForm): Unit = {
    // Must read lastGpsTime before it is overwritten at the end. Example: last 1000, now 1200
    // gives a gap of 200, so 200 is added to the duration. With now at 1400, the gap of 400 is at
    // least 300, so a new session starts and that gap is not counted as online time.
    val lastTime = new BigDecimal(pif.getLastGpsTime)
    val nowTime = new BigDecimal(vTimes)
    // 超过5分钟算新上线
    if (nowTime.subtract(lastTime).longValue() >= OFF_LINE_DURATION) {
      pif.setOnlineCount(pif.getOnlineCount + 1)
      pif.getFirstDataTime.add(Converter.convertUnixToDatetime(vTimes))
      pif.setFirstOnlineGpsTime(vTimes)
    } else {
      pif.setOnlineDuration(pif.getOnlineDuration + (vTimes - pif.getLastGpsTime))
    }
    pif.setLastGpsTime(vTimes)
  }

  /**
    * 重传感器中设置行驶停止数据到positionInfoForm中
    */
  private def setSensorTravelOrStopToPositionInfoForm(positionData: util.List[Positional], pif: PositionInfoForm): Unit = {
    // The true flag asks TravelStopUtil for sensor-based segments; the list is split by
    // isTravelState into travel and stop groups, which saveTravelOrStopData stores as codes 0 and
    // 1.
    val travelList: util.List[TravelDetail] = TravelStopUtil.getDetailList(positionData, true)
    saveTravelOrStopData(pif, travelList.asScala.filter(_.isTravelState).asJava, true, 0) // 行驶
    saveTravelOrStopData(pif, travelList.asScala.filter(!_.isTravelState).asJava, true, 1) // 停止
  }

  /**
    * 重GPS中设置行驶停止数据到positionInfoForm中
    */
  private def setDeviceTravelOrStopToPositionInfoForm(positionData: util.List[Positional], pif: PositionInfoForm): Unit = {
    // Same split with the GPS-based segments (false), filling the plain travel and stop fields
    // that copyProperties also copies into the device* columns.
    val travelList: util.List[TravelDetail] = TravelStopUtil.getDetailList(positionData, false)
    saveTravelOrStopData(pif, travelList.asScala.filter(_.isTravelState).asJava, false, 0) // 行驶
    saveTravelOrStopData(pif, travelList.asScala.filter(!_.isTravelState).asJava, false, 1) // 停止
  }

  /**
    * 保存行驶或者停止数据
    *
    * @param item       行驶/停止
    * @param sensorFlag 是否是传感器
    * @param travelFlag 是否是行驶
    */
  private def saveTravelOrStopData(pif: PositionInfoForm, item: java.util.List[TravelDetail], sensorFlag: Boolean, travelFlag: Integer): Unit = {
    // Sums the segment times and divides by 1000 (milliseconds to seconds, matching the
    // 86400-second cap below). Stop segments of 60000, 120000 and 30000 give 210 s with a count of
    // 3; an empty list gives 0 time, 0 count and 0 mile.
    val time: Double = item.asScala.map(_.getTravelTime.doubleValue()).sum / 1000
    val times = item.size()
    val totalMile = item.asScala.map(_.getTotalGpsMile).sum
    // Code 0 means travel and any other value means stop; sensor times are cut to Long while GPS
    // times stay Double, each capped at 86400.
    if (travelFlag == 0) {
      // 行驶
      if (sensorFlag) {
        pif.setSensorTravelTimes(times.toLong)
        pif.setSensorTravelTime(if (time > 86400) Converter.toLong(86400) else time.toLong)
        pif.setSensorTravelMile(totalMile)
      } else {
        pif.setTravelTimes(times)
        pif.setTravelTime(if (time > 86400) Converter.toDouble(86400) else time)
        pif.setTravelMile(totalMile)
      }
    } else {
      if (sensorFlag) {
        pif.setSensorDownTime(if (time > 86400) Converter.toLong(86400) else time.toLong)
        pif.setSensorDownMile(totalMile)
        pif.setSensorDownTimes(times.toLong)
      } else {
        pif.setDownTime(if (time > 86400) Converter.toDouble(86400) else time)
        pif.setDownMile(totalMile)
        pif.setDownTimes(times)
      }
    }
  }

  /**
    * 属性拷贝
    */
  private def copyProperties(pi: IntegratedStatisticsInfo, pif: PositionInfoForm) {
    // When sensorFlag is 1, the headline gpsMile, travel and stop fields come from sensor totals,
    // otherwise from GPS totals. The device* fields always come from GPS and the sensor* fields
    // always come from the sensor.
    pi.setAlarmTimes(Converter.toInteger(pif.getAlarmTimes))
    pi.setDayTime(Converter.toLong(pif.getDayTime))
    pi.setNightTravelMile(Converter.toDouble(pif.getNightTravelMile))
    pi.setOverSpeedTimes(Converter.toInteger(pif.getOverSpeedTimes))
    pi.setPlateNumber(Converter.toBlank(pif.getPlateNumber))
    pi.setVehicleId(Converter.toBlank(pif.getVehicleId))
    pi.setVehicleIdInHbase(pif.getVehicleIdInHbase)
    pi.setFirstDataTime(pif.getFirstDataTime)
    pi.setOnlineDuration(pif.getOnlineDuration)
    pi.setOnlineCount(pif.getOnlineCount)
    if (pif.getSensorFlag == 1) {
      // DecimalFormat uses HALF_EVEN rounding: 12.345 + 0.001 becomes "12.35", and with pattern
      // "0" a time of 2.5 becomes "2" while 3.5 becomes "4".
      pi.setGpsMile(Converter.toDouble(
        new java.text.DecimalFormat("0.00").format(pif.getSensorTravelMile + pif.getSensorDownMile)))
      pi.setTravelMile(pif.getSensorTravelMile)
      pi.setTravelTime(Converter.toInteger(new java.text.DecimalFormat("0").format(pif.getSensorTravelTime)))
      pi.setTravelTimes(Converter.toInteger(pif.getSensorTravelTimes))
      pi.setDownMile(pif.getSensorDownMile)
      pi.setDownTime(Converter.toInteger(new java.text.DecimalFormat("0").format(pif.getSensorDownTime)))
      pi.setDownTimes(pif.getSensorDownTimes.intValue())
    } else {
      pi.setGpsMile(Converter.toDouble(
        new java.text.DecimalFormat("0.00").format(pif.getTravelMile + pif.getDownMile)))
      pi.setTravelMile(pif.getTravelMile)
      pi.setTravelTime(Converter.toInteger(new java.text.DecimalFormat("0").format(pif.getTravelTime)))
      pi.setTravelTimes(Converter.toInteger(pif.getTravelTimes))
      pi.setDownMile(pif.getDownMile)
      pi.setDownTime(Converter.toInteger(new java.text.DecimalFormat("0").format(pif.getDownTime)))
      pi.setDownTimes(pif.getDownTimes)
    }
    pi.setSensorFlag(pif.getSensorFlag)
    //GPS的行驶时长与停止时长
    pi.setDeviceMile(pif.getDeviceMile)
    pi.setDeviceTravelMile(pif.getTravelMile)
    pi.setDeviceTravelTime(Converter.toLong(new java.text.DecimalFormat("0").format(pif.getTravelTime)))
    pi.setDeviceTravelTimes(Converter.toLong(pif.getTravelTimes))
    pi.setDeviceDownMile(pif.getDownMile)
    pi.setDeviceDownTime(Converter.toLong(new java.text.DecimalFormat("0").format(pif.getDownTime)))
    pi.setDeviceDownTimes(Converter.toLong(pif.getDownTimes))

    //传感器的行驶时长与停止时长
    pi.setSensorMile(pif.getSensorMile)
    pi.setSensorTravelMile(pif.getSensorTravelMile)
    pi.setSensorTravelTime(pif.getSensorTravelTime)
    pi.setSensorTravelTimes(pif.getSensorTravelTimes)
    pi.setSensorDownMile(pif.getSensorDownMile)
    pi.setSensorDownTime(pif.getSensorDownTime)
    pi.setSensorDownTimes(pif.getSensorDownTimes)
  }


  /**
   * Builds the Puts and the target table name for the day SOURCE_ADVANCE_DAY days before now.
   * outRDD is lazy, so the maps and the errorNum updates run only when an action is executed on
   * it, either inside pushEndTaskMessage or in the caller.
   */
  override def process(positonalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))],
                       params: util.Map[String, Object]): (RDD[Put], String) = {
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A01005, namespace)
    val errorNum = positonalRDD.sparkContext.longAccumulator
    // Example: an advance of 1 gives yesterday at 00:00 in the JVM's default zone. A missing key
    // unboxes null to 0 and gives today's midnight. This one value supplies both the row-key day
    // and the yyyyMM table suffix.
    val time = new DateTime().plusDays(-1 * params.get(SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    val outRDD = positonalRDD.map(vcIdData => {
      try {
        // Runs on the executor for every record, so the Redis pool is initialized before
        // integratedStatistics does any lookups there.
        createRedisConn(params)
        integratedStatistics(vcIdData._1, vcIdData._2._1.toList.asJava, params)
      } catch {
        case e: Exception =>
          errorNum.add(1)
          log.error(s"${vcIdData._1.toString} 数据异常", e)
          // Null marks a failed vehicle; the following filter drops it so integratedStatisticsPut
          // never sees it.
          null
      }
    }).filter(i => i != null)
      .map(i => {
        try {
          integratedStatisticsPut(i, time)
        } catch {
          case e: Exception =>
            errorNum.add(1)
            // The vehicle id is rebuilt from its HBase bytes, because only the statistics object
            // is available at this stage.
            log.error(transformChinese + "异常:" + "ID" + UuidUtils.getUUIDFromBytes(i.getVehicleIdInHbase) + ":异常原因：" + e)
            null
        }

      })
      .filter(p => p != null)
    log.info("+++完成" + transformChinese + "统计")
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace, outRDD)
    (outRDD, SINK_TABLE_NAME + time.toString("yyyyMM"))
  }

  /**
    * 一辆车当天的综合统计(位置数据按时间排序)
    */
  def integratedStatistics(vehicleId: UUID, positionals: util.List[Positional], params: util.Map[String, Object]): IntegratedStatisticsInfo = {
        // Expects positionals sorted by time. An empty list leaves pif null, so the calls after
        // the loop fail; process then counts the vehicle as an error and drops it.
        var pif: PositionInfoForm = null
        val vcId = vehicleId.toString
        val vcIdBytes: Array[Byte] = UuidUtils.getBytesFromUUID(vehicleId)
        // 是否有传感器
        val sensorFlag: Boolean = CommonUtil.checkHaveMileSensor(vcId)
        val res = new IntegratedStatisticsInfo
        for (p: Positional <- positionals.asScala) {
          val vtimeSeconds = p.getVtime // 时间戳
          val vtime = p.getVtimeStr

          val gpsMile = p.getGpsMile // GPS里程
          val speed = p.getSpeed
          val status = p.getStatus
          val plateNumber = p.getPlateNumber
          val sensorMile = p.getMileageTotal
          val sensorSpeed = p.getMileageSpeed
          // 报警
          var overSpeedAlarmStatus = getOverSpeedAlarm(p.getAlarm)

          // acc defaults to "0". A 32-character status goes through getStatus_TH, which supplies
          // acc and also replaces the alarm-bit result with its own overSpeedAlarm. A shorter
          // status supplies only acc through getStatus, and a longer one leaves both defaults.
          var acc = "0"
          // 32位的status才有acc状态
          if (Converter.toBlank(status).length() == 32) {
            val accStatus = Converter.getStatus_TH(status)
            acc = Converter.toBlank(accStatus.get("acc"))
            overSpeedAlarmStatus = Converter.toBlank(accStatus.get("overSpeedAlarm"))
          }
          if (Converter.toBlank(status).length() < 32) {
            acc = Converter.toBlank(Converter.getStatus(status).get("acc"))
          }

          // The first 10 characters are taken as the date, and addPositionInfoForm appends "
          // 00:00:00" to it; a vtime shorter than 10 characters throws and fails the vehicle.
          val timeYmd = vtime.substring(0, 10)

          // Later points are applied in this order: end mileage, then alarm edge, then online
          // session. setOnlineInfo must come after the form exists, because it uses the previous
          // lastGpsTime.
          if (pif == null) {
            pif = addPositionInfoForm(vtimeSeconds, vtime, overSpeedAlarmStatus, gpsMile,
              speed, acc, vcId, vcIdBytes, plateNumber, timeYmd, sensorFlag, sensorMile,
              sensorSpeed);

          } else {
            setGpsTime(vtime, gpsMile, sensorMile, pif)
            setAlarmStatus(overSpeedAlarmStatus, timeYmd, pif)
            setOnlineInfo(vtimeSeconds, pif)
          }
        }
        // Only the travel and stop segment totals use the filtered list; mileage, alarms and
        // online sessions were already computed from every point.
        val list: util.List[Positional] = CommonUtil.positionalInfoAbnormalFilter(positionals)
        setSensorTravelOrStopToPositionInfoForm(list, pif)
        setDeviceTravelOrStopToPositionInfoForm(list, pif)
        copyProperties(res, pif)
        // 处理异常数据
        if (params.getOrDefault(HANDLING_EXCEPTION_RESULT, java.lang.Boolean.FALSE).asInstanceOf[Boolean]) {
          // Applies only when HANDLING_EXCEPTION_RESULT is true. One negative part zeros the whole
          // group: a device travel mile of 5.0 with a stop mile of -0.2 sets all three device
          // fields to 0.0.
          if (res.getDeviceDownMile < 0 || res.getDeviceTravelMile < 0) {
            res.setDeviceDownMile(0.0)
            res.setDeviceTravelMile(0.0)
            res.setDeviceMile(0.0)
          }
          if (res.getDownMile < 0 || res.getTravelMile < 0) {
            res.setDownMile(0.0)
            res.setTravelMile(0.0)
            res.setGpsMile(0.0)
          }
          if (res.getSensorDownMile < 0 || res.getSensorTravelMile < 0) {
            res.setSensorDownMile(0.0)
            res.setSensorTravelMile(0.0)
            res.setSensorMile(0.0)
          }
          if (res.getNightTravelMile < 0) {
            res.setNightTravelMile(0.0)

          }
        }
        res
  }

  /**
    * 综合统计的hbase行，行键为车辆id+统计日
    */
  def integratedStatisticsPut(i: IntegratedStatisticsInfo, time: DateTime): Put = {
          // The row key is the vehicle id bytes followed by the BIGINT encoding of the statistics
          // day in epoch seconds. The same vehicle and day always map to one row, so a rerun
          // overwrites its cells.
          val vcIdBytes = i.getVehicleIdInHbase
          val row = Bytes.add(vcIdBytes, PhTypeUtil.toBytes(time.getMillis / 1000, BIGINT))
          val put = new Put(row)
          val plateNumber = i.getPlateNumber
          // Only plate number, gpsMile, nightTravelMile and firstDataTime are optional. Every
          // other column is written unconditionally, and a null boxed count fails during unboxing,
          // which process catches.
          if (plateNumber != null)
            put.addColumn(COLUMN_FAMILY, COLUMN_PLATE_NUMBER, Bytes.toBytes(plateNumber))
          val gpsMile = i.getGpsMile
          if (gpsMile != null)
            put.addColumn(COLUMN_FAMILY, COLUMN_GPS_MILE, PhTypeUtil.toBytes(gpsMile, PhType.DOUBLE))
          val travelTime = i.getTravelTime.toLong
          put.addColumn(COLUMN_FAMILY, COLUMN_TRAVEL_TIME,
            PhTypeUtil.toBytes(travelTime, PhType.BIGINT))
          val downTime = i.getDownTime.toLong
          put.addColumn(COLUMN_FAMILY, COLUMN_DOWN_TIME,
            PhTypeUtil.toBytes(downTime, PhType.BIGINT))
          val overSpeedTimes = i.getOverSpeedTimes.toLong
          put.addColumn(COLUMN_FAMILY, COLUMN_OVER_SPEED_TIMES,
            PhTypeUtil.toBytes(overSpeedTimes, PhType.BIGINT))
          val travelTimes = i.getTravelTimes.toLong
          put.addColumn(COLUMN_FAMILY, COLUMN_TRAVEL_TIMES,
            PhTypeUtil.toBytes(travelTimes, PhType.BIGINT))
          val alarmTimes = i.getAlarmTimes.toLong
          put.addColumn(COLUMN_FAMILY, COLUMN_ALARM_TIMES,
            PhTypeUtil.toBytes(alarmTimes, PhType.BIGINT))
          val nightTravelMile = i.getNightTravelMile
          if (nightTravelMile != null)
            put.addColumn(COLUMN_FAMILY, COLUMN_NIGHT_TRAVEL_MILE,
              PhTypeUtil.toBytes(nightTravelMile, PhType.DOUBLE))
          // Guava's Joiner throws on a null element, and an empty list yields "", so the column is
          // skipped in that case.
          val firstDataTime = Joiner.on(",").join(i.getFirstDataTime)
          if (StringUtils.isNotBlank(firstDataTime))
            put.addColumn(COLUMN_FAMILY, COLUMN_FIRST_DATA_TIME, Bytes.toBytes(firstDataTime))
          put.addColumn(COLUMN_FAMILY, ONLINE_DURATION,
            PhTypeUtil.toBytes(i.getOnlineDuration, PhType.BIGINT))
          // ONLINE_COUNT and SENSOR_FLAG are encoded as INTEGER while the other counts use BIGINT;
          // readers must decode each column with the same PhType to get correct values.
          put.addColumn(COLUMN_FAMILY, ONLINE_COUNT,
            PhTypeUtil.toBytes(i.getOnlineCount, PhType.INTEGER))
          put.addColumn(COLUMN_FAMILY, COLUMN_TRAVEL_MILE,
            PhTypeUtil.toBytes(i.getTravelMile, PhType.DOUBLE))
          put.addColumn(COLUMN_FAMILY, COLUMN_DOWN_MILE,
            PhTypeUtil.toBytes(i.getDownMile, PhType.DOUBLE))
          put.addColumn(COLUMN_FAMILY, COLUMN_DOWN_TIMES,
            PhTypeUtil.toBytes(i.getDownTimes, BIGINT))
          put.addColumn(COLUMN_FAMILY, COLUMN_SENSOR_FLAG,
            PhTypeUtil.toBytes(i.getSensorFlag, PhType.INTEGER))

          // Device columns always carry GPS-derived totals whatever sensorFlag says, so they can
          // be compared with the sensor columns below.
          put.addColumn(COLUMN_FAMILY, COLUMN_DEVICE_MILE,
            PhTypeUtil.toBytes(i.getDeviceMile, PhType.DOUBLE))
          put.addColumn(COLUMN_FAMILY, COLUMN_DEVICE_TRAVEL_MILE,
            PhTypeUtil.toBytes(i.getDeviceTravelMile, PhType.DOUBLE))
          put.addColumn(COLUMN_FAMILY, COLUMN_DEVICE_TRAVEL_TIME,
            PhTypeUtil.toBytes(i.getDeviceTravelTime, BIGINT))
          put.addColumn(COLUMN_FAMILY, COLUMN_DEVICE_TRAVEL_TIMES,
            PhTypeUtil.toBytes(i.getDeviceTravelTimes, BIGINT))
          put.addColumn(COLUMN_FAMILY, COLUMN_DEVICE_DOWN_MILE,
            PhTypeUtil.toBytes(i.getDeviceDownMile, PhType.DOUBLE))
          put.addColumn(COLUMN_FAMILY, COLUMN_DEVICE_DOWN_TIME,
            PhTypeUtil.toBytes(i.getDeviceDownTime, BIGINT))
          put.addColumn(COLUMN_FAMILY, COLUMN_DEVICE_DOWN_TIMES,
            PhTypeUtil.toBytes(i.getDeviceDownTimes, BIGINT))

          // Sensor columns are written even for vehicles without a sensor, holding whatever totals
          // the sensor pass produced.
          put.addColumn(COLUMN_FAMILY, COLUMN_SENSOR_MILE,
            PhTypeUtil.toBytes(i.getSensorMile, PhType.DOUBLE))
          put.addColumn(COLUMN_FAMILY, COLUMN_SENSOR_TRAVEL_MILE,
            PhTypeUtil.toBytes(i.getSensorTravelMile, PhType.DOUBLE))
          put.addColumn(COLUMN_FAMILY, COLUMN_SENSOR_TRAVEL_TIME,
            PhTypeUtil.toBytes(i.getSensorTravelTime, BIGINT))
          put.addColumn(COLUMN_FAMILY, COLUMN_SENSOR_TRAVEL_TIMES,
            PhTypeUtil.toBytes(i.getSensorTravelTimes, BIGINT))
          put.addColumn(COLUMN_FAMILY, COLUMN_SENSOR_DOWN_MILE,
            PhTypeUtil.toBytes(i.getSensorDownMile, PhType.DOUBLE))
          put.addColumn(COLUMN_FAMILY, COLUMN_SENSOR_DOWN_TIME,
            PhTypeUtil.toBytes(i.getSensorDownTime, BIGINT))
          put.addColumn(COLUMN_FAMILY, COLUMN_SENSOR_DOWN_TIMES,
            PhTypeUtil.toBytes(i.getSensorDownTimes, BIGINT))
  }
}
