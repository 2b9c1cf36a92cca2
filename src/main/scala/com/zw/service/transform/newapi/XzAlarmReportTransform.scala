/*
 * Turns one day's alarms, grouped per monitor, into fatigue, over-speed, device-fault and
 * abnormal-movement statistics, and writes each category to HBase twice: once per monitor and once
 * per region. open must run first, because it stores the namespace that process passes to the
 * DevOps start and end task messages. process folds each monitor's alarm list into one
 * XZAlarmStatsData, filters the result once per category, and builds Put rows keyed by the day's
 * epoch seconds followed by a monitor or region id. It then hands the eight Put RDDs to an
 * HBaseSink, using monthly table names. Because the results go straight to HBase, process returns
 * (null, null).
 */
package com.zw.service.transform.newapi

import java.util
import java.util.UUID
import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.conf.DevopsConstant
import com.zw.platform.util.common.UuidUtils
import com.zw.service.conf.ConfKeys
import com.zw.service.entity.{AlarmSourceEntity, PhType, XZAlarmStatsData}
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.{DevOpsUtil, PhTypeUtil}
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

/**
  * 西藏报警统计报表转换逻辑
  *
  */
class XzAlarmReportTransform extends TransformNewAPI[AlarmSourceEntity] {
  /**
   * Set by open. process reads the params argument passed to it, which shadows this field inside
   * that method.
   */
  override var params: util.Map[String, Object] = _
  override var transformChinese: String = "西藏报警统计报表"
  override var SINK_TABLE_NAME: String = _
  // 命名空间
  var namespace: String = ""

  // 疲劳驾驶表前缀
  var TIRE_ALARM_MONITOR_DAY: String = "TIRE_ALARM_MONITOR_DAY_"
  /**
   * Each prefix gets the stats day's year and month appended as yyyyMM in process, so every
   * calendar month writes to its own table for each category and dimension.
   */
  var TIRE_ALARM_REGION_DAY: String = "TIRE_ALARM_REGION_DAY_"
  // 超速报警表前缀
  var OVERSPEED_ALARM_MONITOR_DAY: String = "OVERSPEED_ALARM_MONITOR_DAY_"
  var OVERSPEED_ALARM_REGION_DAY: String = "OVERSPEED_ALARM_REGION_DAY_"
  // 车载终端
  var DEVICE_ALARM_MONITOR_DAY: String = "DEVICE_ALARM_MONITOR_DAY_"
  var DEVICE_ALARM_REGION_DAY: String = "DEVICE_ALARM_REGION_DAY_"
  // 异常移动
  var EXMOVE_ALARM_MONITOR_DAY: String = "EXMOVE_ALARM_MONITOR_DAY_"
  var EXMOVE_ALARM_REGION_DAY: String = "EXMOVE_ALARM_REGION_DAY_"

  // 报表列
  val COLUMN_MONITOR_NAME: Array[Byte] = "MONITOR_NAME".getBytes
  /**
   * These qualifiers are shared by the monitor tables and the region tables, and every value goes
   * into ConfKeys.COLUMN_FAMILY. Monitor rows carry the name, org, plate, type, region and
   * operation columns; region rows carry only REGION_NAME plus the aggregates.
   */
  val COLUMN_ORG_NAME: Array[Byte] = "ORG_NAME".getBytes
  val COLUMN_PLATE_COLOR: Array[Byte] = "PLATE_COLOR".getBytes
  // 列(车辆类型)
  val COLUMN_VEHICLE_TYPE: Array[Byte] = "VEHICLE_TYPE".getBytes
  // 列(车辆所属区域名称)
  val COLUMN_MONITOR_REGION_NAME: Array[Byte] = "MONITOR_REGION_NAME".getBytes
  // 列(运营性质)
  val COLUMN_OPERATION: Array[Byte] = "OPERATION".getBytes
  // 列(报警数)
  val COLUMN_CNT_SUM: Array[Byte] = "CNT_SUM".getBytes
  val COLUMN_REGION_NAME: Array[Byte] = "REGION_NAME".getBytes // 列(区域名称)
  val COLUMN_TIRE_TIME: Array[Byte] = "TIRE_TIME".getBytes // 列(疲劳报警时间)
  /**
   * Only the fatigue tables receive the start and end columns.
   */
  val COLUMN_ALARM_START_TIME: Array[Byte] = "ALARM_START_TIME".getBytes // 列(报警开始时间)
  val COLUMN_ALARM_END_TIME: Array[Byte] = "ALARM_END_TIME".getBytes // 列(报警结束时间)
  val COLUMN_OVERSPEED_TIME: Array[Byte] = "OVERSPEED_TIME".getBytes // 列(超速报警时间)
  val COLUMN_MAX_SPEED: Array[Byte] = "MAX_SPEED".getBytes // 列(最高速度)
  val COLUMN_EXMOVE_TIME: Array[Byte] = "EXMOVE_TIME".getBytes // 列(异常移动时间)
  val COLUMN_MILE_TOTAL: Array[Byte] = "MILE_TOTAL".getBytes // 列(累计里程)
  private val log = LoggerFactory.getLogger(this.getClass)

  /**
   * If HBASE_NAME_SPACE is absent, namespace falls back to the empty string. It must be set before
   * process runs, because process passes it to both DevOps messages.
   */
  override def open(params: util.Map[String, Object]): Unit = {
    this.params = params
    this.namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String];
  }

  /**
   * Nothing is held open between calls, since process opens its own HBaseSink each time it runs.
   */
  override def close(): Unit = {}

  /**
    * 核心处理逻辑
    *
    * @param alarmRDD     分组后报警数据
    * @param params task config info
    * @return 结果已写入HBase，返回(null, null)
    */
  override def process(alarmRDD: RDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))], params: util.Map[String, Object]): (RDD[Put], String) = {
    // 1.1 推送消息
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A02002, this.namespace)
    // Sent as the error count in the end-task message. Nothing in process changes it, so the
    // message always reports 0.
    val errorNum: Int = 0

    // The stats day is the start of the day (in the JVM default time zone) that lies
    // SOURCE_ADVANCE_DAY days before now. For example, an advance of 1 on a run at 10:30 gives
    // 00:00 of the previous day. An absent key unboxes to 0 and so selects today.
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()

    // Builds one stats object per monitor group and ignores the UUID key. The output tuple is
    // (monitorId, regionId, stats); the later filters and groupBy calls read its fields by
    // position.
    val outRDD = alarmRDD.map { case (_, (alarmList, monitorInfo)) =>
      val statsData = new XZAlarmStatsData(monitorInfo)
      // Alarms are handled in iteration order, and the fatigue start/end times and the mileage
      // below depend on that order.
      alarmList.foreach(a => {
        a.getAlarmType() match {
          // 疲劳驾驶
          // 疲劳驾驶数、疲劳驾驶时长
          case 2 | 79 | 203 =>
            // The start time comes from the first fatigue alarm seen, and the end time is
            // overwritten by each later one. The two are the earliest and latest only when the
            // list is ordered by time.
            if (statsData.getTiredAlarmStartTime == null) {
              statsData.setTiredAlarmStartTime(a.getAlarmStartTime)
            }
            statsData.setTiredAlarmEndTime(a.getAlarmEndTime)
            // 疲劳报警数
            statsData.setTiredCntSum(statsData.getTiredCntSum + 1)
            // 疲劳报警时长
            statsData.setTiredTime(statsData.getTiredTime + a.getSpeedTime)

          // 设备故障
          case 4 | 5 | 6 | 7 | 8 | 9 | 10 | 11 | 12 | 16 | 17 |
               // 设备故障报警，进行报警数统计
               12711 | 12712 | 12713 | 12714 | 12715 | 12716 | 12717 | 12718 | 12719 | 12720 | 12721 | 12722 | 12723 | 12724 | 12725 | 12726 =>
            // Device faults are only counted. No duration or speed is kept for them.
            statsData.setDeviceCntSum(statsData.getDeviceCntSum + 1)

          // 超速报警
          // 车辆超速：超速报警数、超速报警时间、最高速度
          case 76 =>
            // 超速报警数
            statsData.setOverSpeedCntSum(statsData.getOverSpeedCntSum + 1)
            // 超速报警时长
            statsData.setOverSpeedTime(statsData.getOverSpeedTime + a.getSpeedTime)
            // 最高速度
            if (statsData.getMaxSpeed == null || a.getMaxSpeed > statsData.getMaxSpeed) {
              // The first over-speed alarm sets the maximum, because the stored value starts out
              // null. After that only a higher value replaces it, so speeds of 80, 95 and 90 leave
              // 95.
              statsData.setMaxSpeed(a.getMaxSpeed)
            }

          // 异常移动 ：异常移动时间,累计里程
          case 77 | 7702 | 7703 =>
            // 异常移动报警数
            statsData.setExceptionMoveCntSum(statsData.getExceptionMoveCntSum + 1)
            // 异常移动时间
            statsData.setExceptionMoveTime(statsData.getExceptionMoveTime + a.getSpeedTime)
            // Mileage is overwritten, not added, so the last non-null value wins. For example,
            // 12.5, then null, then 14.0 stores 14.0.
            if (a.getMileage != null) {
              statsData.setMileTotal(a.getMileage)
            }
          // Other alarm types leave the stats unchanged. A monitor with no matching alarms keeps
          // zero counts and is dropped by each category filter below.
          case _ =>
        }
      }
      )

      (statsData.getMonitorId(), statsData.getRegionId(), statsData)
    }

    // 疲劳报警车辆维度存储列
    val tiredRdd = outRDD.filter(_._3.getTiredCntSum > 0)
    // Builds one row per monitor with at least one fatigue alarm.
    val tiredAlarmMonitorPuts = tiredRdd.map(v => {
      val d = v._3
      //RowKey
      val idBytes = UuidUtils.getBytesFromStr(v._1)
      // The row key is the stats day in epoch seconds as a BIGINT, followed by the monitor UUID
      // bytes. All four monitor tables use this key layout, so rerunning the same day overwrites
      // the same rows.
      val row = Bytes.add(PhTypeUtil.toBytes(time.getMillis / 1000, PhType.BIGINT), idBytes)

      val put = new Put(row)
      //列(监控对象名称)--VARCHAR
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_MONITOR_NAME, PhTypeUtil.toBytes(d.getMonitorName, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_ORG_NAME, PhTypeUtil.toBytes(d.getOrgName, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_PLATE_COLOR, PhTypeUtil.toBytes(d.getPlateColor, PhType.VARCHAR))

      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_VEHICLE_TYPE, PhTypeUtil.toBytes(d.getVehicleType, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_MONITOR_REGION_NAME, PhTypeUtil.toBytes(d.getMonitorRegionName, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_OPERATION, PhTypeUtil.toBytes(d.getOperation, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_CNT_SUM, PhTypeUtil.toBytes(d.getTiredCntSum, PhType.INTEGER))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_TIRE_TIME, PhTypeUtil.toBytes(d.getTiredTime, PhType.BIGINT))
      // Both times come from the per-monitor fold above, so they follow the iteration order of
      // that monitor's alarms.
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_ALARM_START_TIME, PhTypeUtil.toBytes(d.getTiredAlarmStartTime, PhType.BIGINT))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_ALARM_END_TIME, PhTypeUtil.toBytes(d.getTiredAlarmEndTime, PhType.BIGINT))

      put
    })

    // 疲劳报警行政区域维度存储列
    val tiredAlarmRegionPuts = tiredRdd.filter(_._2 != null).groupBy(_._2).map { case (k, vs) =>
      (k, vs.last._3, vs.map(_._3.getTiredCntSum).sum,
        vs.map(_._3.getTiredTime).sum,
        vs.map(_._3.getTiredAlarmStartTime).min,
        vs.map(_._3.getTiredAlarmEndTime).max
      )
    }.map(v => {
      // The tuple holds the region id, the last member's stats (read only for its region name),
      // the summed counts and durations, the earliest start and the latest end. For example,
      // monitors with 3 and 2 fatigue alarms give a region count of 5. Monitors without a region
      // id are left out.
      val d = v._2
      //RowKey
      val idBytes = PhTypeUtil.toBytes(v._1, PhType.INTEGER)
      val row = Bytes.add(PhTypeUtil.toBytes(time.getMillis / 1000, PhType.BIGINT), idBytes)

      val put = new Put(row)
      //列(区域名称)--VARCHAR
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_REGION_NAME, PhTypeUtil.toBytes(d.getRegionName, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_CNT_SUM, PhTypeUtil.toBytes(v._3, PhType.INTEGER))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_TIRE_TIME, PhTypeUtil.toBytes(v._4, PhType.BIGINT))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_ALARM_START_TIME, PhTypeUtil.toBytes(v._5, PhType.BIGINT))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_ALARM_END_TIME, PhTypeUtil.toBytes(v._6, PhType.BIGINT))

      put
    })

    // 超速报警车辆维度存储列
    val overSpeedRdd = outRDD.filter(_._3.getOverSpeedCntSum > 0)
    // Builds one row per monitor with at least one over-speed alarm.
    val overSpeedAlarmMonitorPuts = overSpeedRdd.map(v => {
      val d = v._3
      //RowKey
      val idBytes = UuidUtils.getBytesFromStr(v._1)
      val row = Bytes.add(PhTypeUtil.toBytes(time.getMillis / 1000, PhType.BIGINT), idBytes)

      val put = new Put(row)
      //列(监控对象名称)--VARCHAR
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_MONITOR_NAME, PhTypeUtil.toBytes(d.getMonitorName, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_ORG_NAME, PhTypeUtil.toBytes(d.getOrgName, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_PLATE_COLOR, PhTypeUtil.toBytes(d.getPlateColor, PhType.VARCHAR))

      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_VEHICLE_TYPE, PhTypeUtil.toBytes(d.getVehicleType, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_MONITOR_REGION_NAME, PhTypeUtil.toBytes(d.getMonitorRegionName, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_OPERATION, PhTypeUtil.toBytes(d.getOperation, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_CNT_SUM, PhTypeUtil.toBytes(d.getOverSpeedCntSum, PhType.INTEGER))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_OVERSPEED_TIME, PhTypeUtil.toBytes(d.getOverSpeedTime, PhType.BIGINT))
      // This is the highest speed among that monitor's type-76 alarms, encoded as DOUBLE.
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_MAX_SPEED, PhTypeUtil.toBytes(d.getMaxSpeed, PhType.DOUBLE))

      put
    })
    // 超速报警行政区域维度存储列
    val overSpeedAlarmRegionPuts = overSpeedRdd.filter(_._2 != null).groupBy(_._2).map { case (k, vs) =>
      (k, vs.last._3, vs.map(_._3.getOverSpeedCntSum).sum,
        vs.map(_._3.getOverSpeedTime).sum,
        vs.map(_._3.getMaxSpeed).filter(_ != null).max)
    }.map(v => {
      // The region's maximum speed is the largest non-null monitor maximum, so monitor values of
      // 95 and 88 give 95. The count and the duration are plain sums.
      val d = v._2
      //RowKey
      val idBytes = PhTypeUtil.toBytes(v._1, PhType.INTEGER)
      val row = Bytes.add(PhTypeUtil.toBytes(time.getMillis / 1000, PhType.BIGINT), idBytes)

      val put = new Put(row)
      //列(区域名称)--VARCHAR
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_REGION_NAME, PhTypeUtil.toBytes(d.getRegionName, PhType.VARCHAR))

      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_CNT_SUM, PhTypeUtil.toBytes(v._3, PhType.INTEGER))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_OVERSPEED_TIME, PhTypeUtil.toBytes(v._4, PhType.BIGINT))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_MAX_SPEED, PhTypeUtil.toBytes(v._5, PhType.DOUBLE))

      put
    })

    // 设备报警车辆维度存储列
    val deviceAlarmRdd = outRDD.filter(_._3.getDeviceCntSum > 0)
    // Device rows carry only the shared descriptive columns plus the fault count.
    val deviceAlarmMonitorPuts = deviceAlarmRdd.map(v => {
      val d = v._3
      //RowKey
      val idBytes = UuidUtils.getBytesFromStr(v._1)
      val row = Bytes.add(PhTypeUtil.toBytes(time.getMillis / 1000, PhType.BIGINT), idBytes)

      val put = new Put(row)
      //列(监控对象名称)--VARCHAR
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_MONITOR_NAME, PhTypeUtil.toBytes(d.getMonitorName, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_ORG_NAME, PhTypeUtil.toBytes(d.getOrgName, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_PLATE_COLOR, PhTypeUtil.toBytes(d.getPlateColor, PhType.VARCHAR))

      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_VEHICLE_TYPE, PhTypeUtil.toBytes(d.getVehicleType, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_MONITOR_REGION_NAME, PhTypeUtil.toBytes(d.getMonitorRegionName, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_OPERATION, PhTypeUtil.toBytes(d.getOperation, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_CNT_SUM, PhTypeUtil.toBytes(d.getDeviceCntSum, PhType.INTEGER))

      put
    })

    // 设备报警行政区域维度存储列
    val deviceAlarmRegionPuts = deviceAlarmRdd.filter(_._2 != null).groupBy(_._2).map { case (k, vs) =>
      (k, vs.last._3, vs.map(_._3.getDeviceCntSum).sum)
    }.map(v => {
      // The region device count is the sum of its monitors' counts, so 4 and 1 give 5.
      val d = v._2
      //RowKey
      val idBytes = PhTypeUtil.toBytes(v._1, PhType.INTEGER)
      val row = Bytes.add(PhTypeUtil.toBytes(time.getMillis / 1000, PhType.BIGINT), idBytes)

      val put = new Put(row)
      //列(区域名称)--VARCHAR
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_REGION_NAME, PhTypeUtil.toBytes(d.getRegionName, PhType.VARCHAR))

      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_CNT_SUM, PhTypeUtil.toBytes(v._3, PhType.INTEGER))

      put
    })

    // 异常移动报警车辆维度存储列
    val exceptionMoverRdd = outRDD.filter(_._3.getExceptionMoveCntSum > 0)
    // Builds one row per monitor with at least one abnormal-movement alarm.
    val exceptionMoveAlarmMonitorPuts = exceptionMoverRdd.map(v => {
      val d = v._3
      //RowKey
      val idBytes = UuidUtils.getBytesFromStr(v._1)
      val row = Bytes.add(PhTypeUtil.toBytes(time.getMillis / 1000, PhType.BIGINT), idBytes)

      val put = new Put(row)
      //列(监控对象名称)--VARCHAR
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_MONITOR_NAME, PhTypeUtil.toBytes(d.getMonitorName, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_ORG_NAME, PhTypeUtil.toBytes(d.getOrgName, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_PLATE_COLOR, PhTypeUtil.toBytes(d.getPlateColor, PhType.VARCHAR))

      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_VEHICLE_TYPE, PhTypeUtil.toBytes(d.getVehicleType, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_MONITOR_REGION_NAME, PhTypeUtil.toBytes(d.getMonitorRegionName, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_OPERATION, PhTypeUtil.toBytes(d.getOperation, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_CNT_SUM, PhTypeUtil.toBytes(d.getExceptionMoveCntSum, PhType.INTEGER))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_EXMOVE_TIME, PhTypeUtil.toBytes(d.getExceptionMoveTime, PhType.BIGINT))
      // This is the mileage from the last abnormal-movement alarm that carried one, not a sum
      // across alarms.
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_MILE_TOTAL, PhTypeUtil.toBytes(d.getMileTotal, PhType.DOUBLE))

      put
    })

    // 异常移动报警行政区域维度存储列
    val exceptionMoveAlarmRegionPuts = exceptionMoverRdd.filter(_._2 != null).groupBy(_._2).map { case (k, vs) =>
      (k, vs.last._3, vs.map(_._3.getExceptionMoveCntSum).sum,
        vs.map(_._3.getExceptionMoveTime).sum,
        vs.map(_._3.getMileTotal).filter(_ != null).map(_.doubleValue).sum)
    }.map(v => {
      // Region mileage is the sum of its monitors' mileages.
      val d = v._2
      //RowKey
      val idBytes = PhTypeUtil.toBytes(v._1, PhType.INTEGER)
      // Monitors with null mileage are skipped before adding, so 14.0, null and 6.5 give 20.5.
      val row = Bytes.add(PhTypeUtil.toBytes(time.getMillis / 1000, PhType.BIGINT), idBytes)

      val put = new Put(row)
      //列(区域名称)--VARCHAR
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_REGION_NAME, PhTypeUtil.toBytes(d.getRegionName, PhType.VARCHAR))

      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_CNT_SUM, PhTypeUtil.toBytes(v._3, PhType.INTEGER))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_EXMOVE_TIME, PhTypeUtil.toBytes(v._4, PhType.BIGINT))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_MILE_TOTAL, PhTypeUtil.toBytes(v._5, PhType.DOUBLE))

      put
    })

    // The sink is opened with the params passed to process, and it receives the eight category
    // RDDs one after another.
    val sink = new HBaseSink()
    sink.open(params)
    // The table name is the prefix plus the stats day's yyyyMM, and SourceUtils adds the namespace
    // from params.
    sink.output(tiredAlarmMonitorPuts, SourceUtils.getHbaseTableNameWithNameSpace(params, TIRE_ALARM_MONITOR_DAY + time.toString("yyyyMM")))
    sink.output(tiredAlarmRegionPuts, SourceUtils.getHbaseTableNameWithNameSpace(params, TIRE_ALARM_REGION_DAY + time.toString("yyyyMM")))
    sink.output(overSpeedAlarmMonitorPuts, SourceUtils.getHbaseTableNameWithNameSpace(params, OVERSPEED_ALARM_MONITOR_DAY + time.toString("yyyyMM")))
    sink.output(overSpeedAlarmRegionPuts, SourceUtils.getHbaseTableNameWithNameSpace(params, OVERSPEED_ALARM_REGION_DAY + time.toString("yyyyMM")))
    sink.output(deviceAlarmMonitorPuts, SourceUtils.getHbaseTableNameWithNameSpace(params, DEVICE_ALARM_MONITOR_DAY + time.toString("yyyyMM")))
    sink.output(deviceAlarmRegionPuts, SourceUtils.getHbaseTableNameWithNameSpace(params, DEVICE_ALARM_REGION_DAY + time.toString("yyyyMM")))
    sink.output(exceptionMoveAlarmMonitorPuts, SourceUtils.getHbaseTableNameWithNameSpace(params, EXMOVE_ALARM_MONITOR_DAY + time.toString("yyyyMM")))
    sink.output(exceptionMoveAlarmRegionPuts, SourceUtils.getHbaseTableNameWithNameSpace(params, EXMOVE_ALARM_REGION_DAY + time.toString("yyyyMM")))

    // The end message is sent only after all eight output calls return, and it reuses the task
    // entity from the start message.
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, this.namespace)
    log.info(s"+++完成${this.transformChinese}统计")
    (null, null)
  }

  // 报警来源名称(0终端报警、1平台报警)
  private def getAlarmSourceName(alarmSource: Int): String = {
    // Source 0 and source 1 map to the two labels. Any other value returns the empty string.
    var alarmSourceName = ""
    if (alarmSource == 0) alarmSourceName = "终端报警"
    else if (alarmSource == 1) alarmSourceName = "平台报警"
    alarmSourceName
  }

  // 普通类的 Kryo 编码器
  implicit def kryoEncoder[A](implicit ct: scala.reflect.ClassTag[A]): org.apache.spark.sql.Encoder[A] = org.apache.spark.sql.Encoders.kryo[A](ct)
}
