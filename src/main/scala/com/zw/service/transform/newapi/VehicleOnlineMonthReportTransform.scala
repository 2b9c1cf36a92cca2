/*
 * Computes each vehicle's online minutes for one statistics day and writes them as a day column
 * into month-keyed HBase rows at vehicle, enterprise and administrative-area level. open must run
 * first, because it stores the params and HBase namespace that process and the private online-rate
 * overload read. process joins monitor records with grouped position data, sorts each vehicle's
 * positions and counts ten-minute slots that have data. It then derives three Put streams from one
 * cached result and hands each to an HBaseSink. Per-record failures are logged, dropped and
 * tallied in an accumulator that is reported with the task end message.
 */
package com.zw.service.transform.newapi

import java.util.{List => JList, Map => JMap, UUID}

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.conf.ConfKeys
import com.zw.service.entity.{PhType, Positional}
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.{DevOpsUtil, PhTypeUtil}
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders}
import org.joda.time.{DateTime, DateTimeFieldType}
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag
import scala.collection.JavaConverters._

/**
  * 车辆上线率月监控报表(按月分表)
  */
class VehicleOnlineMonthReportTransform extends TransformNewAPI[Positional] {
  /**
   * Set by open; the one-argument online-rate overload reads the advance-day count from this
   * field, not from the params passed to process.
   */
  override var params: JMap[String, Object] = _
  override var transformChinese: String = "车辆上线率监控报表"

  override var SINK_TABLE_NAME: String = _
  var MONITOR_SINK_TABLE_NAME = "VEHICLE_ONLINE_MONTH" //车辆上线率监控报表(按月分表)
  var MONITOR_SINK_TABLE_NAME_NEW = "MONITOR_ONLINE_MONTH" //车辆/设备在线率监控报表(按月分表)
  var GROUP_SINK_TABLE_NAME = "GROUP_ONLINE_MONTH" //企业车辆上线率监控报表(按月分表)
  var AREA_SINK_TABLE_NAME = "AREA_ONLINE_MONTH" //行政区域车辆上线率监控报表(按月分表)
  /**
   * Empty until open runs; passed to the DevOps start and end task messages.
   */
  var namespace: String = ""

  val COLUMN_MONITOR_NAME: Array[Byte] = "MONITOR_NAME".getBytes
  val COLUMN_PLATE_COLOR: Array[Byte] = "PLATE_COLOR".getBytes
  val COLUMN_VEHICLE_TYPE: Array[Byte] = "VEHICLE_TYPE".getBytes
  val COLUMN_GROUP_NAME: Array[Byte] = "GROUP_NAME".getBytes
  val COLUMN_PROVINCE: Array[Byte] = "PROVINCE".getBytes
  val COLUMN_CITY: Array[Byte] = "CITY".getBytes
  val COLUMN_COUNTY: Array[Byte] = "COUNTY".getBytes
  /**
   * Slot length in seconds; calculationOnlineRate multiplies its slot count by 10, so both assume
   * ten-minute slots.
   */
  val TIME_STEP = 600 //以10分钟为单位补点

  private val log = LoggerFactory.getLogger(this.getClass)

  override def open(params: JMap[String, Object]): Unit = {
    this.params = params
    namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
  }

  override def close(): Unit = {}

  /**
    * 计算在线率,如果某一个10分钟有定位数据,则认为该10分钟在线
    *
    * @param positionals 排过序的定位数据
    */
  private def calculationOnlineRate(positionals: JList[Positional]): Int = {
    // Statistics day at local midnight: now minus SOURCE_ADVANCE_DAY days, floored. process
    // computes the same value, so the counting base and the DAY column refer to the same day.
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    calculationOnlineRate(positionals, time)
  }

  /**
    * 从统计日零点起每10分钟有定位数据即在线10分钟
    */
  def calculationOnlineRate(positionals: JList[Positional], time: DateTime): Int = {
    var count = 0
    // tmpTime is the earliest instant that opens a new slot; it only moves forward, so the input
    // must be sorted by vtime.
    var tmpTime = time.getMillis
    positionals.asScala.foreach(p => {
      val vTime = p.getVtime * 1000L
      // Example with time at 00:00 and points at 00:03, 00:07 and 00:12: 00:03 counts and moves
      // tmpTime to 00:10, 00:07 is skipped, and 00:12 counts and moves it to 00:20, giving 20
      // minutes. Points before time never count.
      if (vTime >= tmpTime) {
        count += 1
        var date: DateTime = new DateTime(vTime)
        // Floors the point to its ten-minute boundary and adds one slot, so later points in the
        // same slot are ignored.
        date = date.withSecondOfMinute(0)
          .withMinuteOfHour(date.get(DateTimeFieldType.minuteOfHour) / 10 * 10)
          .plusSeconds(TIME_STEP)
        tmpTime = date.getMillis
      }
    })
    // Returns minutes, not a rate; an empty list gives 0.
    count * 10
  }

  def process(positonalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))],
              params: JMap[String, Object]): (RDD[Put], String) = {
    // Paired with the end message sent after all outputs.
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A01008, this.namespace)
    // Counts records dropped by any of the three try blocks below.
    val errorNum = positonalRDD.sparkContext.longAccumulator
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    // First day of the statistics month at midnight, in seconds, encoded as BIGINT; it is part of
    // every row key, so each month's day columns land in one row. For example, a statistics day on
    // the 15th yields the 1st.
    val monthTime = PhTypeUtil.toBytes(time.dayOfMonth().withMinimumValue().getMillis / 1000L, PhType.BIGINT) //当月第一天(秒)
    val monitorRdd = SourceUtils.getMonitorRdd
    // Inner join: only vehicles present in both the monitor data and the position data are
    // reported.
    val unionRdd = monitorRdd.join(positonalRDD)
    //1:车辆id ，2:企业id, 3:省, 4:市, 5:在线数量 , 6:monitorInfo
    val outRDD = unionRdd.map(vcIdData => {
      try {
        val monitorInfo = vcIdData._2._1
        val vcId = vcIdData._1
        // Sorting is required by calculationOnlineRate, whose slot threshold only moves forward.
        val pList: JList[Positional] = vcIdData._2._2._1.toList.sortBy(x => x.getVtime).asJava
        // Uses this.params, so open must have stored params before process runs.
        val onlineCount = calculationOnlineRate(pList)
        (vcId.toString, monitorInfo.getGroupId, monitorInfo.getProvinceId, monitorInfo.getCityId, onlineCount, monitorInfo)
      } catch {
        case ex: Exception =>
          errorNum.add(1)
          log.error(vcIdData._1.toString + " 数据异常", ex)
          null
      }
    // A failed vehicle is left out. Cached: every output below reads it, and each vehicle counts once.
    }).filter(_ != null).cache()
    //车辆_日期, 1:车辆id, 2:企业id, 6:monitorInfo,
    val monitorPuts = outRDD.filter(x => reportable(x._1, x._6)).map(p => {
      try {
        val m = p._6
        val onlineCount = p._5
        val vcIdBytes = UuidUtils.getBytesFromStr(p._1)
        val put1 = vehiclePut(vcIdBytes, m, onlineCount, time, monthTime)

        val row2 = Bytes.add(monthTime, vcIdBytes)
        val put2 = new Put(row2)
        handleVehicleColumn(put2, m, onlineCount, time)
        (put1, put2)
      } catch {
        case ex: Exception =>
          errorNum.add(1)
          log.error(transformChinese + "异常：监控对象ID：" + p._1 + ":异常原因:" + ex)
          null
      }
    }).filter(_ != null).cache()
    //企业_日期 ,1:企业id,2:在线数量,3:monitorInfo
    val groupPuts = outRDD.filter(_._2 != null).groupBy(_._2).map(v => (v._1, v._2.map(x => x._5).sum, v._2.map(x => x._6).last))
      .map(v => {
        try {
          val groupId = v._1
          val onlineCount = v._2
          val gIdBytes = UuidUtils.getBytesFromStr(groupId)
          val row = Bytes.add(monthTime, gIdBytes)
          val put = new Put(row)
          val m = v._3
          // The qualifier is DAY plus the unpadded day of month, for example DAY5 or DAY23, so
          // each run fills one day column of the month row.
          put.addColumn(ConfKeys.COLUMN_FAMILY, ("DAY" + time.toString("d")).getBytes, PhTypeUtil.toBytes(onlineCount, PhType.INTEGER))
          put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_GROUP_NAME, Bytes.toBytes(m.getGroupName))
          put
        } catch {
          case ex: Exception =>
            errorNum.add(1)
            log.error(transformChinese + "异常：企业ID：" + v._1 + ":异常原因:" + ex)
            null
        }
      }).filter(_ != null)
    //行政区域 ：省市, 1:省ID, 2:市ID, 3:在线数量, 4:monitorInfo
    val areaPuts = outRDD.filter(x => {
      // Keeps only 2-character province ids and 4-character city ids, which the fixed substrings
      // below rely on.
      x._3 != null && x._4 != null && x._3.length == 2 && x._4.length == 4
    }).groupBy(v => (v._3, v._4)).map(v => (v._1._1, v._1._2, v._2.map(x => x._5).sum, v._2.map(x => x._6).last))
      .map(v => {
        try {
          // Example: province 43 and city 4301 give cityId 43 and countyId 01, so the row key is
          // month + 43 + BYTES0 + 43 + BYTES0 + 01.
          val provinceId = v._1; val cityId = v._2.substring(0, 2);
          val countyId = v._2.substring(2, 4);
          val onlineCount = v._3;
          val pIdBytes = provinceId.getBytes;
          val cityIdBytes = cityId.getBytes;
          val countyIdBytes = countyId.getBytes
          val row = Bytes.add(Bytes.add(Bytes.add(monthTime, pIdBytes, PhTypeUtil.BYTES0), cityIdBytes, PhTypeUtil.BYTES0), countyIdBytes)
          val put = new Put(row)
          val m = v._4
          put.addColumn(ConfKeys.COLUMN_FAMILY, ("DAY" + time.toString("d")).getBytes, PhTypeUtil.toBytes(onlineCount, PhType.INTEGER))
          // Area names are optional; a missing one is simply not written.
          if (m.getProvince != null) {
            put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_PROVINCE, Bytes.toBytes(m.getProvince))
          }
          if (m.getCity != null) {
            put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_CITY, Bytes.toBytes(m.getCity))
          }
          if (m.getCounty != null) {
            put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_COUNTY, Bytes.toBytes(m.getCounty))
          }
          put
        } catch {
          case ex: Exception =>
            errorNum.add(1)
            log.error(transformChinese + "异常：行政区划ID：" + v._1 + v._2 + " :异常原因:" + ex)
            null

        }
      }).filter(_ != null)
    val sink = new HBaseSink
    sink.open(params)
    // The same Put pair feeds two tables: first elements go to VEHICLE_ONLINE_MONTH and second
    // elements to MONITOR_ONLINE_MONTH.
    sink.output(monitorPuts.map(x => x._1), SourceUtils.getHbaseTableNameWithNameSpace(params, MONITOR_SINK_TABLE_NAME))
    sink.output(monitorPuts.map(x => x._2), SourceUtils.getHbaseTableNameWithNameSpace(params, MONITOR_SINK_TABLE_NAME_NEW))
    sink.output(groupPuts, SourceUtils.getHbaseTableNameWithNameSpace(params, GROUP_SINK_TABLE_NAME))
    sink.output(areaPuts, SourceUtils.getHbaseTableNameWithNameSpace(params, AREA_SINK_TABLE_NAME))
    // Placed after the four outputs; errorNum is reported here as the task's failure count.
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, this.namespace)
    log.info("+++完成" + transformChinese + "统计")
    (null, null)
  }

  /**
    * 有企业id、监控对象名称和企业名称的车辆才写入
    */
  def reportable(vcId: String, monitorInfo: MonitorInfo): Boolean = {
      // A rejection logs the vehicle id and the missing field. Vehicles lacking only a name are
      // still counted in enterprise and area totals.
      if (monitorInfo.getGroupId == null) {
        log.error(" " + transformChinese + "统计，vehicleId：" + vcId + "未在redis数据库找到字段：" + ConfKeys.REDIS_10_ORG_ID + "的配置。")
        false
      } else if (monitorInfo.getMonitorName == null || monitorInfo.getGroupName == null) {
        log.error(transformChinese + "统计，vehicleId：" + vcId + "未在redis数据库找到字段：" + new String(COLUMN_MONITOR_NAME) + "或者字段：" + new String(COLUMN_GROUP_NAME) + "的配置。")
        false
      } else {
        true
      }
  }

  /**
    * 车辆当月行的统计日列，行键为车辆id+企业id+月初
    */
  def vehiclePut(vcIdBytes: Array[Byte], m: MonitorInfo, onlineCount: Int, time: DateTime, monthTime: Array[Byte]): Put = {
        // The group id must parse as a UUID; a malformed one throws, and process catches, counts
        // and drops that vehicle.
        val row = Bytes.add(vcIdBytes, UuidUtils.getBytesFromUUID(java.util.UUID.fromString(m.getGroupId)), monthTime)
        val put = new Put(row)
        handleVehicleColumn(put, m, onlineCount, time)
        put
  }

  def handleVehicleColumn(put: Put, m: MonitorInfo, onlineCount: Int, time: DateTime): Unit = {
    // Monitor and group names are written without a null check; process calls this only after
    // reportable has confirmed both are non-null.
    put.addColumn(ConfKeys.COLUMN_FAMILY, ("DAY" + time.toString("d")).getBytes, PhTypeUtil.toBytes(onlineCount, PhType.INTEGER))
    put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_MONITOR_NAME, Bytes.toBytes(m.getMonitorName))
    put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_GROUP_NAME, Bytes.toBytes(m.getGroupName))
    if (m.getPlateColorName() != null)
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_PLATE_COLOR, Bytes.toBytes(m.getPlateColorName))
    if (m.getVehicleType != null) {
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_VEHICLE_TYPE, Bytes.toBytes(m.getVehicleType))
    }
  }

  /**
   * Supplies an Encoder for any type by serializing it with Kryo.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

}
