/*
 * Turns each monitor's alarm records into one HBase Put per plate and alarm type, holding the
 * alarm count, speed statistics, the first and last alarm's time, place and speed, summed duration
 * and three record counts. Call open before process, because open adds any HBase namespace prefix
 * to the sink table name. process reads the grouped alarm RDD, pairs each statistic with the
 * monitor's MonitorInfo, and builds row keys from the vehicle id, the start of a target day, the
 * alarm type and the plate. It returns the Puts with the table name plus the target day's yyyyMM
 * suffix. Records whose Put cannot be built are counted in an accumulator that is passed to the
 * end-of-task devops message.
 */
package com.zw.service.transform.newapi

import java.util
import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.GatherKeys
import com.zw.conf.GatherKeys.SOURCE_ADVANCE_DAY
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.domain.oil.AlarmHandle
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{AlarmHandleEntity, AlarmSourceEntity, PhType}
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.slf4j.LoggerFactory
import scala.reflect.ClassTag
import org.apache.spark.sql.{Encoder, Encoders}
import com.zw.service.util.{RedisUtil, PhTypeUtil}
import org.joda.time.DateTime
import com.zw.service.conf.ConfKeys.COLUMN_FAMILY
import com.zw.conf.DevopsConstant
import com.zw.service.util.DevOpsUtil

/**
  * 报警报表Transform类
  * 报表逻辑: 根据车牌号, 报警类型分组
  */
class AlarmReportTransform extends TransformNewAPI[AlarmSourceEntity] {
  /**
   * Set by open and not read again in the shown code; process uses its own params argument.
   */
  override var params: util.Map[String, AnyRef] = _
  var namespace = ""
  override var transformChinese: String = "报警报表"

  /**
   * Column qualifiers within COLUMN_FAMILY; the names are plain ASCII, so the platform charset
   * used by getBytes gives the same bytes everywhere.
   */
  val COLUMN_MONITOR_NAME = "MONITOR_NAME".getBytes() //列字节名--监控对象名称
  val COLUMN_GROUP_NAME = "GROUP_NAME".getBytes() //列字节名--分组名称
  val COLUMN_EMPLOYEE = "EMPLOYEE".getBytes()
  val COLUMN_PLATE_COLOR = "PLATE_COLOR".getBytes()
  val COLUMN_MONITOR_TYPE = "MONITOR_TYPE".getBytes()
  val COLUMN_ALARM_NUM = "ALARM_NUM".getBytes()
  val COLUMN_MIN_SPEED = "MIN_SPEED".getBytes()
  val COLUMN_MAX_SPEED = "MAX_SPEED".getBytes()
  val COLUMN_TOTAL_SPEED = "TOTAL_SPEED".getBytes()
  val COLUMN_TOTAL_NUM = "TOTAL_NUM".getBytes()
  val ALARM_START_TIME = "ALARM_START_TIME".getBytes()
  val ALARM_START_LOCATION = "ALARM_START_LOCATION".getBytes()
  val ALARM_START_SPEED = "ALARM_START_SPEED".getBytes()
  val ALARM_END_TIME = "ALARM_END_TIME".getBytes()
  val ALARM_END_LOCATION = "ALARM_END_LOCATION".getBytes()
  val ALARM_END_SPEED = "ALARM_END_SPEED".getBytes()
  val DURATION = "DURATION".getBytes()
  val ALARM_SOURCE = "ALARM_SOURCE".getBytes()
  /**
   * These three hold, per group, the count of records with push type 1, the count with push type
   * 2, and the count with a non-zero status.
   */
  val PART_NUM = "PART_NUM".getBytes()
  val GLOBAL_NUM = "GLOBAL_NUM".getBytes()
  val PROCESSED_NUM = "PROCESSED_NUM".getBytes()

  /**
   * Base table name; open may put a namespace before it, and process appends the year-month of the
   * target day.
   */
  override var SINK_TABLE_NAME: String = "ALARM_INFO_REPORT_"

  private val log = LoggerFactory.getLogger(this.getClass)

  /**
   * Lets Spark encode any type through Kryo when no other encoder is in scope.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] =
    Encoders.kryo[A](ct)

  override def open(params: util.Map[String, AnyRef]): Unit = {
    this.params = params
    // getOrDefault returns the default only when the key is absent, so a key mapped to null still
    // yields null, hence the null check below.
    namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
    // The namespace prefix is added only when it is set, not blank and not the default namespace.
    if (namespace != null && !namespace.trim.equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT) && !namespace.trim.equals("")) {
      // For example namespace "ns" gives "ns:ALARM_INFO_REPORT_".
      SINK_TABLE_NAME = namespace + ":" + SINK_TABLE_NAME
    }
  }

  override def close(): Unit = {

  }

  /**
    * 创建RedisClient对象
    */
  def createRedisConn(params: util.Map[String, AnyRef]): Unit = {
    // Each require throws IllegalArgumentException before any Redis setup, and initConf must run
    // before poolInit builds the pool for host.
    val redistHost: String = params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String]
    val redistPass: String = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val host: String = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    require(redistHost != null, "参数:redis.hosts不能为空.")
    require(redistPass != null, "参数:redis.password不能为空.")
    // Hosts and password only need to be present, while host must also be non-empty.
    require(host != null && !host.equals(""), "参数:redis.host不能为空")
    RedisUtil.initConf(redistHost, redistPass, host)
    RedisUtil.poolInit(host)
  }

  override def process(alarmRDD: RDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))], params: util.Map[String, AnyRef])
  : (RDD[Put], String) = {

    // The returned task entity is handed back to pushEndTaskMessage so start and end messages
    // refer to the same task.
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A02001, namespace)

    // Counts records whose Put building threw; its value grows only as the map below actually runs
    // on executors.
    val errorNum = alarmRDD.sparkContext.longAccumulator

    //提前SOURCE_ADVANCE_DAY天的当日零点
    val time: DateTime = new DateTime().plusDays(-1 * params.get(SOURCE_ADVANCE_DAY).asInstanceOf[Int])
      .dayOfYear().roundFloorCopy()
    //报警
    val outRDD = alarmRDD
      .map {
        // Each group becomes a tuple of plate, type, record count, non-null speeds as doubles, the
        // records, push-type-1 records, push-type-2 records and non-zero-status records; groups
        // with no speed at all are dropped so min and max cannot fail. For example speeds null,
        // 30, 50, 70 give count 4, min 30, max 70, total 150 and speed count 3.
        m => {
          // Within one monitor, records without a plate are dropped and the rest are sorted by
          // start time before grouping, so head and last of each (plate, alarm type) group are its
          // earliest and latest alarms.
          m._2._1.toArray
            .filter(_.getPlateNum != null)
            .sortBy(_.getAlarmStartTime)
            .groupBy(x => (x.getPlateNum, x.getAlarmType))
            .map(x => (x._1._1, x._1._2, x._2.length, x._2.map(_.getSpeed).filter(_ != null).map(_.toDouble),
              x._2, x._2.map(_.getPushType).filter(_ == 1), x._2.map(_.getPushType).filter(_ == 2),
              x._2.map(_.getStatus).filter(_ != 0)))
            .filter(_._4.nonEmpty)
            .map(x => (x._1, x._2, x._3, x._4.min, x._4.max, x._4.sum, x._4.length,
              x._5.head.getAlarmStartTime, x._5.head.getAlarmStartLocation, speedOf(x._5.head), x._5.last.getAlarmEndTime, x._5.last.getAlarmEndLocation,
              speedOf(x._5.last), x._5.map(x => x.getAlarmEndTime - x.getAlarmStartTime).sum, x._5.head.getAlarmSouce, x._6.length, x._7.length, x._8.length))
            .map { x =>
              // A fresh entity and nested AlarmHandle per group, returned together with the
              // monitor's MonitorInfo so the Put can add group, employee, plate colour and type
              // columns.
              val alarmHandleEntity: AlarmHandleEntity = new AlarmHandleEntity
              val alarmHandle: AlarmHandle = new AlarmHandle()
              alarmHandle.setVehicleId(m._1.toString)
              // The vehicle id comes from the RDD key, not from the records, and its bytes start
              // the row key.
              alarmHandle.setVehicleIdHbase(UuidUtils.getBytesFromUUID(m._1))
              alarmHandle.setPlateNumber(x._1)
              alarmHandle.setAlarmType(x._2)
              alarmHandle.setAlarmNumber(x._3)

              alarmHandleEntity.setMinSpeed(x._4)
              alarmHandleEntity.setMaxSpeed(x._5)
              // Total speed and total number together give the average, e.g. speeds 40 and 60
              // store 100 and 2.
              alarmHandleEntity.setTotalSpeed(x._6)
              alarmHandleEntity.setTotalNum(x._7)
              alarmHandleEntity.setAlarmStartTime(x._8)
              alarmHandleEntity.setAlarmStartLocation(x._9)
              alarmHandleEntity.setAlarmStartSpeed(x._10)
              alarmHandleEntity.setAlarmEndTime(x._11)
              alarmHandleEntity.setAlarmEndLocation(x._12)
              alarmHandleEntity.setAlarmEndSpeed(x._13)
              // Duration is the sum of each record's own end minus start, so records spanning 0 to
              // 30 and 100 to 160 give 90, not the 160 between first start and last end.
              alarmHandleEntity.setDuration(x._14)
              // The source code is taken from the earliest record only and turned into a name
              // here.
              alarmHandleEntity.setAlarmSource(getAlarmSourceName(x._15))
              alarmHandleEntity.setAlarmHandle(alarmHandle)
              alarmHandleEntity.setPart(x._16)
              alarmHandleEntity.setGlobal(x._17)
              alarmHandleEntity.setProcessed(x._18)
              (m._2._2, alarmHandleEntity)
            }
        }
      }
      .flatMap(x => x)
      .map(r => {
        var put: Put = null
        try {
          // time is midnight at the start of the day SOURCE_ADVANCE_DAY days back, in the JVM's
          // default zone; with 1, a run at any hour today uses the start of yesterday, and a
          // missing key unboxes to 0, meaning today.
          put = alarmReportPut(r._2, r._1, time)
        } catch {
          // A failed record yields null instead of a Put, so consumers of the returned RDD must
          // skip nulls.
          case e: Exception =>
            errorNum.add(1)
            log.error(transformChinese + "异常:ID" + r._2.getAlarmHandle.getVehicleId + ":异常原因：" + e)
            put = null
        }
        put
      })
    log.info("+++完成" + transformChinese + "统计")
    // Receives the accumulator and outRDD itself, so any count it reads depends on when outRDD is
    // evaluated.
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace, outRDD)
    (outRDD, SINK_TABLE_NAME + time.toString("yyyyMM"))
  }

  /**
    * 一辆车一个报警类型、车牌的统计行，行键为车辆id+统计日+报警类型+车牌
    */
  def alarmReportPut(a: AlarmHandleEntity, monitorInfo: MonitorInfo, time: DateTime): Put = {
          val alarmHandle: AlarmHandle = a.getAlarmHandle
          val vcIdBytes = alarmHandle.getVehicleIdHbase
          // The alarm type goes through PhTypeUtil as an INTEGER, while the plate is encoded by
          // Bytes.toBytes as UTF-8 with no padding, so the plate is the variable-length tail of
          // the key.
          val alarmType = PhTypeUtil.toBytes(alarmHandle.getAlarmType, PhType.INTEGER)
          val plateNumber: Array[Byte] = Bytes.toBytes(alarmHandle.getPlateNumber)
          // Every row of one run carries the same day-start seconds, so rerunning for the same day
          // overwrites rows with equal vehicle, alarm type and plate.
          val row: Array[Byte] = Bytes.add(Bytes.add(vcIdBytes, PhTypeUtil.toBytes(
            time.getMillis / 1000, PhType.BIGINT)), alarmType, plateNumber) // 车辆ID+时间+报警类型+车牌号
          val put = new Put(row)
          // Monitor descriptive columns come from MonitorInfo, not from the alarm records, and
          // each is written only when non-null.
          val groupName = monitorInfo.getAssignmentName
          if (groupName != null) {
            put.addColumn(COLUMN_FAMILY, COLUMN_GROUP_NAME, Bytes.toBytes(groupName))
          }
          val employee = monitorInfo.getProfessionalsName
          if (employee != null) {
            put.addColumn(COLUMN_FAMILY, COLUMN_EMPLOYEE, Bytes.toBytes(employee))
          }
          val plateColor = monitorInfo.getPlateColorName
          if (plateColor != null) {
            put.addColumn(COLUMN_FAMILY, COLUMN_PLATE_COLOR, Bytes.toBytes(plateColor))
          }
          val monitorType = monitorInfo.getVehicleType
          if (monitorType != null) {
            put.addColumn(COLUMN_FAMILY, COLUMN_MONITOR_TYPE, Bytes.toBytes(monitorType))
          }

          val alarmNum = alarmHandle.getAlarmNumber
          // Columns whose value is null are left out of the Put rather than written empty.
          if (alarmNum != null) {
            put.addColumn(COLUMN_FAMILY, COLUMN_ALARM_NUM, PhTypeUtil.toBytes(alarmNum, PhType.INTEGER))
          }
          // Speed, time, duration and count columns below have no null guard, unlike alarm number,
          // total number, locations and source.
          val minSpeed = a.getMinSpeed
          put.addColumn(COLUMN_FAMILY, COLUMN_MIN_SPEED, PhTypeUtil.toBytes(minSpeed, PhType.DOUBLE))
          val maxSpeed = a.getMaxSpeed
          put.addColumn(COLUMN_FAMILY, COLUMN_MAX_SPEED, PhTypeUtil.toBytes(maxSpeed, PhType.DOUBLE))
          val totalSpeed = a.getTotalSpeed
          put.addColumn(COLUMN_FAMILY, COLUMN_TOTAL_SPEED, PhTypeUtil.toBytes(totalSpeed, PhType.DOUBLE))
          // Total number is the count of non-null speeds, which can be lower than the alarm number
          // written above.
          val totalNum = a.getTotalNum
          if (totalNum != null) {
            put.addColumn(COLUMN_FAMILY, COLUMN_TOTAL_NUM, PhTypeUtil.toBytes(totalNum, PhType.INTEGER))
          }
          val alarmStartTime = a.getAlarmStartTime
          put.addColumn(COLUMN_FAMILY, ALARM_START_TIME, PhTypeUtil.toBytes(alarmStartTime, PhType.BIGINT))
          val alarmStartLocation = a.getAlarmStartLocation
          if (alarmStartLocation != null) {
            put.addColumn(COLUMN_FAMILY, ALARM_START_LOCATION, PhTypeUtil.toBytes(alarmStartLocation, PhType.VARCHAR))
          }
          val alarmStartSpeed = a.getAlarmStartSpeed
          put.addColumn(COLUMN_FAMILY, ALARM_START_SPEED, PhTypeUtil.toBytes(alarmStartSpeed, PhType.DOUBLE))
          val alarmEndTime = a.getAlarmEndTime
          put.addColumn(COLUMN_FAMILY, ALARM_END_TIME, PhTypeUtil.toBytes(alarmEndTime, PhType.BIGINT))
          val alarmEndLocation = a.getAlarmEndLocation
          if (alarmEndLocation != null) {
            put.addColumn(COLUMN_FAMILY, ALARM_END_LOCATION, PhTypeUtil.toBytes(alarmEndLocation, PhType.VARCHAR))
          }
          val alarmEndSpeed = a.getAlarmEndSpeed
          put.addColumn(COLUMN_FAMILY, ALARM_END_SPEED, PhTypeUtil.toBytes(alarmEndSpeed, PhType.DOUBLE))
          val duration = a.getDuration
          put.addColumn(COLUMN_FAMILY, DURATION, PhTypeUtil.toBytes(duration, PhType.BIGINT))
          val alarmSource = a.getAlarmSource
          if (alarmSource != null) {
            put.addColumn(COLUMN_FAMILY, ALARM_SOURCE, PhTypeUtil.toBytes(alarmSource, PhType.VARCHAR))
          }
          // Part, global and processed are the push-type-1, push-type-2 and non-zero-status counts
          // from process.
          val part = a.getPart
          put.addColumn(COLUMN_FAMILY, PART_NUM, PhTypeUtil.toBytes(part, PhType.INTEGER))
          val global = a.getGlobal
          put.addColumn(COLUMN_FAMILY, GLOBAL_NUM, PhTypeUtil.toBytes(global, PhType.INTEGER))
          val processed = a.getProcessed
          put.addColumn(COLUMN_FAMILY, PROCESSED_NUM, PhTypeUtil.toBytes(processed, PhType.INTEGER))
          put
  }

  /**
    * The start or end speed of an alarm: that record's own speed, null where it has none.
    */
  private def speedOf(alarm: AlarmSourceEntity): java.lang.Double =
    // Returns a boxed Double so a missing speed can stay null instead of becoming 0.0.
    if (alarm.getSpeed == null) null else alarm.getSpeed.toDouble

  /**
    * 根据code获取报警来源名称
    */
  private def getAlarmSourceName(alarmSource: Int): String = {
    // Unknown codes map to an empty string, which is still written since it is not null.
    alarmSource match {
      case 0 => "终端报警"
      case 1 => "平台报警"
      case _ => ""
    }
  }

}
