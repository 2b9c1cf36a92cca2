/*
 * Builds one daily statistics row for each monitor and writes the rows to a monthly HBase table.
 * load sets the report day in time and left-joins every monitor from SourceUtils.getMonitorRdd
 * with its position and alarm data. It passes the result to statsMonitorData, which counts alarms,
 * positions, drift and track mileage into one MonitorStatsInfo per monitor. saveData then turns
 * each record into a Put keyed by day and monitor id, and setCol fills column family "0". The rows
 * go to HBaseSink, and the RDD returned by load is always empty, so the output exists only in
 * HBase.
 */
package com.zw.service.source.newapi

import java.util.UUID

import com.zw.api.newapi.SourceNewAPI
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{AlarmSourceEntity, MileStatsData, MonitorStatsInfo, PhType, Positional}
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.util.PhTypeUtil
import com.zw.util.OtherUtil
import org.apache.commons.collections4.queue.CircularFifoQueue
import org.apache.commons.lang3.math.NumberUtils
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoders, SparkSession}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.reflect.ClassTag
/**
  * 车辆信息统计（日表）
  */
class MonitorInfoStatsSource extends SourceNewAPI[Positional] {
  /**
   * Implicit Kryo Encoder for any type with a ClassTag, so Dataset operations in scope can encode
   * classes that have no built-in encoder.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]) = Encoders.kryo[A](ct)
  private val log: Logger = LoggerFactory.getLogger(this.getClass)
  override val sourceChinese: String = "车辆信息统计天表数据源"
  /**
   * Each alarm with one of these type ids adds one to the over-speed count.
   */
  private val overSpeedAlarm = List(1, 164, 76, 67, 74) //超速报警Id
  /**
   * For alarms with these type ids, the speed time is summed into the fatigue duration instead of
   * being counted.
   */
  private val fatigueAlarm = List(2, 79) //疲劳驾驶报警ID
  private val oneHundred = new java.math.BigDecimal("100")
  private val sinkTableName = "MONITOR_INFO_STATS_"
  /**
   * Report day. load sets it from params before statsMonitorData and saveData run, and both read
   * it for the day field and the table month, so it must be set first.
   */
  var time: DateTime = _

  override def load(ss: SparkSession, params: java.util.Map[String, Object]):  RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    log.info("开始车辆信息统计（日表），MONITOR_INFO_STATS")
    try {
      time = initTime(params)
      val unionRdd = SourceUtils.getUnionData(ss, params)
      val monitorRdd = SourceUtils.getMonitorRdd()
      if (monitorRdd != null) {
        // leftOuterJoin keeps monitors that have no position data, so each of them still gets a
        // row with zero counts. If getMonitorRdd returns null, nothing is computed or written.
        val statsRDD = statsMonitorData(monitorRdd.leftOuterJoin(unionRdd))
        saveData(statsRDD, params)
      }
    } catch {
      // Failures are logged and thrown on, so the task fails.
      case e: Exception =>
        log.error("车辆信息统计（日表）算法异常！", e)
        throw e
    }
    log.info("结束车辆信息统计（日表），MONITOR_INFO_STATS")
    // Results go only to HBase, so callers receive an empty RDD.
    ss.sparkContext.emptyRDD
  }

  /**
    * 车辆日表统计
    */
  private def statsMonitorData(unionRdd: RDD[(UUID, (MonitorInfo, Option[((Iterable[Positional], MonitorInfo), Option[(Iterable[AlarmSourceEntity], MonitorInfo)])]))]): RDD[MonitorStatsInfo] = {
    // Holds the speeds of the current run of positions above 160. Being circular with capacity 3,
    // a fourth offer drops the oldest and the size stays 3. One queue serves every record of a
    // task, which is why it is cleared at the start of each monitor.
    val driftQueue = new CircularFifoQueue[Double](3)
    unionRdd.map(monitorData => {
      driftQueue.clear()
      val monitorInfo = monitorData._2._1
      //车辆信息
      val statsInfo = new MonitorStatsInfo()
      // Day is stored in seconds, e.g. 86400000 ms becomes 86400.
      statsInfo.setDay(time.getMillis / 1000)
      statsInfo.setMonitorId(UuidUtils.getBytesFromStr(monitorInfo.getMonitorId))
      statsInfo.setMonitorName(monitorInfo.getMonitorName)
      statsInfo.setPlateColor(monitorInfo.getPlateColor)
      statsInfo.setVehicleType(monitorInfo.getVehicleType)
      statsInfo.setMonitorType(monitorInfo.getMonitorType)
      statsInfo.setGroupId(monitorInfo.getGroupId)
      statsInfo.setGroupName(monitorInfo.getGroupName)
      statsInfo.setMonitorRegionId(monitorInfo.getMonitorRegionId)
      statsInfo.setMonitorRegionName(monitorInfo.getMonitorRegionName)
      statsInfo.setOrgRegionId(monitorInfo.getOrgRegionId)
      statsInfo.setOrgRegionName(monitorInfo.getOrgRegionName)
      statsInfo.setOrgMail(monitorInfo.getOrgMail)
      statsInfo.setSendMail(monitorInfo.getSendMail)
      statsInfo.setOrgOperation(monitorInfo.getOperation)
      // Access status and operation keep the MonitorStatsInfo defaults when the source values are
      // null.
      if (monitorInfo.getAccessNetwork != null) {
        statsInfo.setAccessStatus(monitorInfo.getAccessNetwork)
      }
      if (monitorInfo.getIsStart != null) {
        statsInfo.setOperation(monitorInfo.getIsStart)
      }
      //实时数据和报警数据迭代，无数据时不计算完整率
      monitorData._2._2.foreach(posAlarmData => {
        // Holds the last valid coordinate and the number of consecutive 2000 to 10000 segments
        // counted as full. It is created fresh for each monitor.
        val mileStatsData = new MileStatsData()
        //车辆报警
        if (posAlarmData._2.isDefined) {
          val alarmData = posAlarmData._2.get._1
          //疲劳驾驶，超速报警
          alarmData.filter(a => (overSpeedAlarm.contains(a.getAlarmType) || fatigueAlarm.contains(a.getAlarmType))).foreach(a => {
            //超速报警
            if (overSpeedAlarm.contains(a.getAlarmType)) {
              statsInfo.setOverSpeedNum(statsInfo.getOverSpeedNum + 1)
            }
            //疲劳驾驶
            if (fatigueAlarm.contains(a.getAlarmType)) {
              // The speed time of each fatigue alarm, divided by 1000, adds to the duration.
              statsInfo.setFatigueDuration(statsInfo.getFatigueDuration + a.getSpeedTime / 1000)
            }
          })
        }

        //车辆定位
        posAlarmData._1._1.foreach(p => {
          //定位总条数
          statsInfo.setPositionalNum(statsInfo.getPositionalNum + 1)
          //上线状态
          if (p.getInvalid == 1) {
            // A position whose invalid flag equals 1 marks the monitor as online and counts as a
            // passing position for the pass rate.
            statsInfo.setUplineStatus(1)
            statsInfo.setPositionalPassNum(statsInfo.getPositionalPassNum + 1)
          }

          var speed = 0.0
          // A non-numeric speed counts as 0, which also ends a drift run.
          if (NumberUtils.isNumber(p.getSpeed)) {
            speed = p.getSpeed.toDouble
          }
          //漂移数据
          if (speed > 160) {
            driftQueue.offer(speed)
          } else {
            driftQueue.clear()
          }
          // Example: speeds 170, 180, 190 and 200 in a row add 1 at 190 and another 1 at 200. A
          // speed of 150 among them clears the queue and restarts the run.
          if (driftQueue.size == 3) {
            statsInfo.setDriftNum(statsInfo.getDriftNum + 1)
          }

          var (longitude, latitude) = (0.0, 0.0)
          // Unless both coordinates parse, they stay 0 and the point is skipped for mileage
          // without moving the last coordinate.
          if (NumberUtils.isNumber(p.getLongtitude) && NumberUtils.isNumber(p.getLatitude)) {
            longitude = p.getLongtitude.toDouble
            latitude = p.getLatitude.toDouble
          }

          //车辆定位里程
          if (longitude != 0 && latitude != 0) {
            // The first valid point only seeds the last coordinate, so distance is summed from the
            // second point on.
            if (mileStatsData.getLastLongitude() == null) {
              mileStatsData.setLastLongitude(longitude)
              mileStatsData.setLastLatitude(latitude)
            } else {
              var mile: Double = OtherUtil.getDistance(longitude, latitude, mileStatsData.getLastLongitude, mileStatsData.getLastLatitude)
              // The distance is rounded half-up to two decimals before it is compared and summed.
              mile = new java.math.BigDecimal(mile.toString).setScale(2, java.math.BigDecimal.ROUND_HALF_UP).doubleValue()
              // Segments under 2000 count toward both totals and reset the run counter.
              if (mile < 2000) {
                statsInfo.setTrackTotalMileFull(statsInfo.getTrackTotalMileFull + mile)
                statsInfo.setTrackTotalMile(statsInfo.getTrackTotalMile + mile)
                mileStatsData.setContinueMiddlePoint(0)
              } else if (2000 <= mile && mile <= 10000) {
                // Up to five consecutive mid-range segments count as full. From the sixth on, they
                // go only to the total until a short or long segment resets the counter. E.g.
                // seven consecutive segments of 3000 add 21000 to the total and 15000 to the full
                // total.
                if (mileStatsData.getContinueMiddlePoint < 5) {
                  statsInfo.setTrackTotalMileFull(statsInfo.getTrackTotalMileFull + mile)
                  statsInfo.setTrackTotalMile(statsInfo.getTrackTotalMile + mile)
                  mileStatsData.setContinueMiddlePoint(mileStatsData.getContinueMiddlePoint + 1)
                } else {
                  statsInfo.setTrackTotalMile(statsInfo.getTrackTotalMile + mile)
                }
              } else {
                // Segments above 10000 add only to the total, which lowers the full rate.
                statsInfo.setTrackTotalMile(statsInfo.getTrackTotalMile + mile)
                mileStatsData.setContinueMiddlePoint(0)
              }
              mileStatsData.setLastLongitude(longitude)
              mileStatsData.setLastLatitude(latitude)
            }
          }
        })
        //车辆定位里程完整率
        if (statsInfo.getTrackTotalMile == 0.0) {
          statsInfo.setTrackFullRate(0.0)
        } else {
          val mile = new java.math.BigDecimal(statsInfo.getTrackTotalMile.toString)
          val fullMile = new java.math.BigDecimal(statsInfo.getTrackTotalMileFull.toString)
          // Example: a full total of 80.0 out of 100.0 gives 0.8000 times 100, so 80.00.
          val mileRate = fullMile.divide(mile, 4, java.math.BigDecimal.ROUND_HALF_UP).multiply(oneHundred)
          statsInfo.setTrackFullRate(mileRate.doubleValue())
        }
        //车辆定位完整率
        val totalP = new java.math.BigDecimal(statsInfo.getPositionalNum.toString)
        val passP = new java.math.BigDecimal(statsInfo.getPositionalPassNum.toString)
        // Example: 3 passing positions out of 4 give 0.7500 times 100, so 75.00.
        val passRate = passP.divide(totalP, 4, java.math.BigDecimal.ROUND_HALF_UP).multiply(oneHundred)
        statsInfo.setPositionalPassRate(passRate.doubleValue())
      })
      statsInfo
    })
  }

  private def saveData(monitorStatsInfo: RDD[MonitorStatsInfo], params: java.util.Map[String, Object]): Unit = {
    if (monitorStatsInfo == null) {
      return
    }
    val puts = monitorStatsInfo.map(s => {
      // The row key is the day encoded by PhTypeUtil as BIGINT followed by the monitor id bytes,
      // so rows of one day sort together and each monitor has one row per day.
      val rowKey = Bytes.add(PhTypeUtil.toBytes(s.getDay, PhType.BIGINT), s.getMonitorId)
      val put = new Put(rowKey)
      setCol(s, put)
      put
    })
    // The table name is the prefix plus the yyyyMM of time, so each month is written to its own
    // table.
    val tableSuffix = time.toString("yyyyMM")
    val sink = new HBaseSink
    // The sink is opened with params before output writes the Puts.
    sink.open(params)
    sink.output(puts, SourceUtils.getHbaseTableNameWithNameSpace(params, sinkTableName + tableSuffix))
  }

  /**
   * Writes each statistics field into column family "0", encoded by PhTypeUtil with the PhType
   * given beside it. Column names and types must match the target table.
   */
  private def setCol(s: MonitorStatsInfo, put: Put) = {
    put.addColumn("0".getBytes, "MONITOR_NAME".getBytes, PhTypeUtil.toBytes(s.getMonitorName, PhType.VARCHAR))
    put.addColumn("0".getBytes, "PLATE_COLOR".getBytes, PhTypeUtil.toBytes(s.getPlateColor, PhType.INTEGER))
    put.addColumn("0".getBytes, "GROUP_ID".getBytes, PhTypeUtil.toBytes(s.getGroupId, PhType.VARCHAR))
    put.addColumn("0".getBytes, "GROUP_NAME".getBytes, PhTypeUtil.toBytes(s.getGroupName, PhType.VARCHAR))
    put.addColumn("0".getBytes, "ACCESS_STATUS".getBytes, PhTypeUtil.toBytes(s.getAccessStatus, PhType.INTEGER))
    put.addColumn("0".getBytes, "OPERATION".getBytes, PhTypeUtil.toBytes(s.getOperation, PhType.INTEGER))
    put.addColumn("0".getBytes, "UPLINE_STATUS".getBytes, PhTypeUtil.toBytes(s.getUplineStatus, PhType.INTEGER))
    put.addColumn("0".getBytes, "TRACK_TOTAL_MILE".getBytes, PhTypeUtil.toBytes(s.getTrackTotalMile, PhType.DOUBLE))
    put.addColumn("0".getBytes, "TRACK_TOTAL_MILE_FULL".getBytes, PhTypeUtil.toBytes(s.getTrackTotalMileFull, PhType.DOUBLE))
    put.addColumn("0".getBytes, "TRACK_FULL_RATE".getBytes, PhTypeUtil.toBytes(s.getTrackFullRate, PhType.DOUBLE))
    put.addColumn("0".getBytes, "POSITIONAL_NUM".getBytes, PhTypeUtil.toBytes(s.getPositionalNum, PhType.INTEGER))
    put.addColumn("0".getBytes, "POSITIONAL_PASS_NUM".getBytes, PhTypeUtil.toBytes(s.getPositionalPassNum, PhType.INTEGER))
    put.addColumn("0".getBytes, "POSITIONAL_PASS_RATE".getBytes, PhTypeUtil.toBytes(s.getPositionalPassRate, PhType.DOUBLE))
    put.addColumn("0".getBytes, "DRIFT_NUM".getBytes, PhTypeUtil.toBytes(s.getDriftNum, PhType.INTEGER))
    put.addColumn("0".getBytes, "OVER_SPEED_NUM".getBytes, PhTypeUtil.toBytes(s.getOverSpeedNum, PhType.INTEGER))
    put.addColumn("0".getBytes, "FATIGUE_DURATION".getBytes, PhTypeUtil.toBytes(s.getFatigueDuration, PhType.BIGINT))
    put.addColumn("0".getBytes, "MONITOR_REGION_ID".getBytes, PhTypeUtil.toBytes(s.getMonitorRegionId, PhType.INTEGER))
    put.addColumn("0".getBytes, "MONITOR_REGION_NAME".getBytes, PhTypeUtil.toBytes(s.getMonitorRegionName, PhType.VARCHAR))
    put.addColumn("0".getBytes, "ORG_REGION_ID".getBytes, PhTypeUtil.toBytes(s.getOrgRegionId, PhType.INTEGER))
    put.addColumn("0".getBytes, "ORG_REGION_NAME".getBytes, PhTypeUtil.toBytes(s.getOrgRegionName, PhType.VARCHAR))
    put.addColumn("0".getBytes, "ORG_MAIL".getBytes, PhTypeUtil.toBytes(s.getOrgMail, PhType.VARCHAR))
    put.addColumn("0".getBytes, "SEND_MAIL".getBytes, PhTypeUtil.toBytes(s.getSendMail, PhType.VARCHAR))
    put.addColumn("0".getBytes, "ORG_OPERATION".getBytes, PhTypeUtil.toBytes(s.getOrgOperation, PhType.VARCHAR))
    put.addColumn("0".getBytes, "VEHICLE_TYPE".getBytes, PhTypeUtil.toBytes(s.getVehicleType, PhType.VARCHAR))
    put.addColumn("0".getBytes, "MONITOR_TYPE".getBytes, PhTypeUtil.toBytes(s.getMonitorType, PhType.INTEGER))
  }
}
