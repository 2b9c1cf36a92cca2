/*
 * Builds a daily track-completeness report from vehicle position points on Spark and writes it to
 * HBase. process joins monitor metadata with each vehicle's points, sorts the points by time and
 * hands them to calculationTrackFullRate, which cuts the track into complete and incomplete
 * segments by the distance between consecutive valid points. The cached per-vehicle segment lists
 * then feed six Put streams (segment detail, monitor day and month, group day and month, region
 * day), each sent to its own table through HBaseSink. open must run first, since it sets the
 * namespace that the DevOps start and end messages carry. Records that throw in the caught stages
 * are counted in one accumulator that the end message reports.
 */
package com.zw.service.transform.newapi

import java.math.BigDecimal
import java.util
import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.conf.GatherKeys._
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.conf.ConfKeys.{COLUMN_FAMILY, REDIS_10_ORG_ID}
import com.zw.service.entity.{MileStatsData, PhType, Positional, TrackFullData}
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.DevOpsUtil
import com.zw.service.util.PhTypeUtil.toBytes
import com.zw.util.OtherUtil.getDistance
import org.apache.commons.lang3.math.NumberUtils
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

/**
 * SINK_TABLE_NAME stays unset; process builds its six target table names from the name fields
 * below.
 */
class TrackFullTransform extends TransformNewAPI[Positional] {
  override var params: util.Map[String, AnyRef] = null

  override var transformChinese: String = "轨迹完整率统计报表"
  override var SINK_TABLE_NAME: String = _

  var MONITOR_SINK_TABLE_NAME = "MONITOR_TRACK_DETAIL"

  var MONITOR_MONTH_SINK_TABLE_NAME = "MONITOR_TRACK_MONTH"
  var GROUP_MONTH_SINK_TABLE_NAME = "GROUP_TRACK_MONTH"

  /**
   * Day-table prefixes: process appends the report day's yyyyMM, so each calendar month gets its
   * own day tables, while the month and detail table names are fixed.
   */
  var MONITOR_DAY_SINK_TABLE_NAME = "TRACK_MONITOR_DAY_"
  var GROUP_DAY_SINK_TABLE_NAME = "TRACK_GROUP_DAY_"
  var REGION_DAY_SINK_TABLE_NAME = "TRACK_REGION_DAY_"

  /**
   * Filled by open from HBASE_NAME_SPACE, empty if absent; it is only passed to the DevOps task
   * messages, while table names are qualified from params by SourceUtils.
   */
  var namespace: String = ""

  /**
   * Qualifier names are ASCII, so getBytes() yields the same bytes under any default charset.
   */
  val COLUMN_END_TIME: Array[Byte] = "END_TIME".getBytes()

  val COLUMN_MONITOR_NAME: Array[Byte] = "MONITOR_NAME".getBytes()

  val COLUMN_GROUP_ID: Array[Byte] = "GROUP_ID".getBytes()

  val COLUMN_GROUP_NAME: Array[Byte] = "GROUP_NAME".getBytes()

  val COLUMN_PLATE_COLOR: Array[Byte] = "PLATE_COLOR".getBytes()

  val COLUMN_VEHICLE_TYPE: Array[Byte] = "VEHICLE_TYPE".getBytes()

  val COLUMN_START_TIME: Array[Byte] = "START_TIME".getBytes()

  val COLUMN_START_LOCATION: Array[Byte] = "START_LOCATION".getBytes()

  val COLUMN_END_LOCATION: Array[Byte] = "END_LOCATION".getBytes()

  val COLUMN_TRACK_TOTAL_MILE_FULL: Array[Byte] = "TRACK_TOTAL_MILE_FULL".getBytes()

  val COLUMN_TRACK_TOTAL_MILE: Array[Byte] = "TRACK_TOTAL_MILE".getBytes()


  val COLUMN_MONITOR_REGION_ID: Array[Byte] = "MONITOR_REGION_ID".getBytes()

  val COLUMN_MONITOR_REGION_NAME: Array[Byte] = "MONITOR_REGION_NAME".getBytes()

  val COLUMN_GROUP_REGION_NAME: Array[Byte] = "GROUP_REGION_NAME".getBytes()

  val COLUMN_REGION_NAME: Array[Byte] = "REGION_NAME".getBytes()

  val COLUMN_OPERATION: Array[Byte] = "OPERATION".getBytes()

  val COLUMN_CONTINUE_STATUS: Array[Byte] = "CONTINUE_STATUS".getBytes()

  val COLUMN_TRACK_FULL_RATE: Array[Byte] = "TRACK_FULL_RATE".getBytes()

  val COLUMN_ORG_MAIL: Array[Byte] = "ORG_MAIL".getBytes()

  val COLUMN_SEND_MAIL: Array[Byte] = "SEND_MAIL".getBytes()

  val COLUMN_MONITOR_TYPE: Array[Byte] = "MONITOR_TYPE".getBytes()

  private val log = LoggerFactory.getLogger(this.getClass)

  /**
   * Supplies a Kryo-based Spark Encoder for any type with a ClassTag, so Dataset operations can
   * run on types without a built-in encoder.
   */
  implicit def kryoEncoder[A](implicit ct: reflect.ClassTag[A]) =
    org.apache.spark.sql.Encoders.kryo[A](ct)

  /**
   * Keeps params and the namespace; must be called before process, whose start and end messages
   * read namespace.
   */
  override def open(params: util.Map[String, AnyRef]): Unit = {

    this.params = params
    namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
  }

  /**
    * 计算轨迹完整率
    */
  private def calculationTrackFullRate(positionals: util.List[Positional], monitorInfo: MonitorInfo): util.ArrayList[TrackFullData] = {

    // Walks the points in list order (process sorts them by vtime) and cuts the track into
    // segments whose continueStatus is 0 for complete and 1 for incomplete; the open segment is
    // closed and a new one started whenever a step's status differs from the previous step's.
    // Trace: A, then B 500 away, C 15000 from B, D 300 from C gives [A–B full 500, total 500,
    // status 0], [B–C total 15000, status 1], [C–D full 300, total 300, status 0].
    val trackFullDataList = new util.ArrayList[TrackFullData]

    // The open segment; it is replaced by a fresh TrackFullData each time it is pushed, so pushed
    // objects are not changed again.
    var trackFullData = new TrackFullData(monitorInfo)

    // Carries state between steps: the last valid point's coordinates, time and address, the
    // previous step's status and the count of consecutive middle-band steps. A fresh instance must
    // report null for last longitude and continue status, which the code reads as no previous
    // point or step.
    val mileStatsData = new MileStatsData

    // Inclusive upper bound for the range; an empty list gives -1, the loop does not run and an
    // empty list is returned.
    val dataSize = positionals.size() - 1

    for (i <- 0 to dataSize) {
      val p = positionals.get(i)

      // Points with non-numeric coordinates, or a coordinate of exactly 0.0, are skipped without
      // touching the previous-point state, so the next valid point is measured from the last valid
      // one.
      if (NumberUtils.isNumber(p.getLongtitude) && NumberUtils.isNumber(p.getLatitude)) {
        val longitude: Double = p.getLongtitude.toDouble
        val latitude: Double = p.getLatitude.toDouble

        if (!(longitude == 0.0D || latitude == 0.0D)) {

          // The first valid point only seeds the previous-point state; a segment needs two points,
          // so fewer than two valid points yields an empty list, which process then filters out.
          if (mileStatsData.getLastLongitude == null) {
            mileStatsData.setLastLongitude(longitude)
            mileStatsData.setLastLatitude(latitude)
            mileStatsData.setLastTime(p.getVtime)
            mileStatsData.setLastLocation(p.getFormattedAddress)
          } else {
            //当前点与上一个点的距离
            var mile: Double = getDistance(longitude, latitude, mileStatsData.getLastLongitude, mileStatsData.getLastLatitude)

            //小数位精确
            mile = new BigDecimal(mile.toString).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()

            // Previous step's status: null before the first step, 0 after a complete one, 1 after
            // an incomplete one. Comparing it with the status this step is about to set decides
            // whether the open segment is pushed first.
            val continueStatus: Integer = mileStatsData.getContinueStatus

            // Bands, in getDistance units: below 2000 is complete; 2000 to 10000 inclusive is
            // complete only while fewer than 5 such steps have come in a row; above 10000 is
            // incomplete. The rounded value is banded, so 1999.996 becomes 2000.0 and lands in the
            // middle band.
            if (mile < 2000) {
              //轨迹完整
              if (continueStatus != null && continueStatus == 1) {

                //绘制轨迹状态点
                trackFullData.setContinueStatus(continueStatus)

                // The previous step was incomplete: that segment is pushed with status 1 and this
                // step opens a new complete one.
                trackFullDataList.add(trackFullData)
                //下段轨迹完整路段对象
                trackFullData = new TrackFullData(monitorInfo)
              }
              // Marks this step complete for the next comparison; full and total mileage both grow
              // and the middle-band run resets to 0.
              mileStatsData.setContinueStatus(0)

              trackFullData.setTrackTotalMileFull(trackFullData.getTrackTotalMileFull + mile)
              trackFullData.setTrackTotalMile(trackFullData.getTrackTotalMile + mile)

              mileStatsData.setContinueMiddlePoint(0)

            } else if (2000 <= mile && mile <= 10000) {
              //过度路段
              if (mileStatsData.getContinueMiddlePoint < 5) {
                //过度路段少于5个 纳入轨迹完整部分
                if (continueStatus != null && continueStatus == 1) {
                  //当连续状态为不连续变为连续，需要绘制轨迹点
                  trackFullData.setContinueStatus(continueStatus)

                  trackFullDataList.add(trackFullData)

                  trackFullData = new TrackFullData(monitorInfo)
                }

                mileStatsData.setContinueStatus(0)

                trackFullData.setTrackTotalMileFull(trackFullData.getTrackTotalMileFull + mile)
                trackFullData.setTrackTotalMile(trackFullData.getTrackTotalMile + mile)

                // Counts consecutive middle-band steps: steps 1 to 5 of a run are complete; from
                // the sixth on the else branch treats them as incomplete and the counter stays at
                // 5 until a step below 2000 or above 10000 resets it.
                mileStatsData.setContinueMiddlePoint(mileStatsData.getContinueMiddlePoint + 1)
              } else {
                //过度路段不少于5个，轨迹不完整

                if (continueStatus != null && continueStatus == 0) {
                  //当连续状态为连续变为不连续，需要绘制轨迹点
                  trackFullData.setContinueStatus(continueStatus)

                  trackFullDataList.add(trackFullData)

                  trackFullData = new TrackFullData(monitorInfo)
                }

                mileStatsData.setContinueStatus(1)

                // Incomplete steps add only to total mileage, so full over total gives the
                // complete share.
                trackFullData.setTrackTotalMile(trackFullData.getTrackTotalMile + mile)
              }
            } else {
              //轨迹不完整

              if (continueStatus != null && continueStatus == 0) {
                //当连续状态为连续变为不连续，需要绘制轨迹点
                trackFullData.setContinueStatus(continueStatus)

                // The previous step was complete: that segment is pushed with status 0 before this
                // incomplete step opens a new one.
                trackFullDataList.add(trackFullData)
                //下段轨迹不完整路段对象
                trackFullData = new TrackFullData(monitorInfo)
              }

              mileStatsData.setContinueStatus(1)
              trackFullData.setTrackTotalMile(trackFullData.getTrackTotalMile + mile)

              // An outright gap also ends any middle-band run, so the next middle-band step counts
              // as the first of a new run.
              mileStatsData.setContinueMiddlePoint(0)
            }

            // A new segment starts at the previous point, not the current one, so adjacent
            // segments share their boundary point: one's end time and location equal the next
            // one's start.
            if (trackFullData.getStartTime == null) {
              trackFullData.setStartTime(mileStatsData.getLastTime)
              trackFullData.setStartLocation(mileStatsData.getLastLocation)
            }

            trackFullData.setEndTime(p.getVtime)
            trackFullData.setEndLocation(p.getFormattedAddress)

            // Only valid points advance the previous-point state.
            mileStatsData.setLastLongitude(longitude)
            mileStatsData.setLastLatitude(latitude)
            mileStatsData.setLastTime(p.getVtime)
            mileStatsData.setLastLocation(p.getFormattedAddress)
          }
        }
      }
    }
    // The segment still open after the last point, whether that point is valid or not, ends the
    // list with the continuity it has.
    if (trackFullData.getStartTime != null) {
      trackFullData.setContinueStatus(mileStatsData.getContinueStatus)
      trackFullDataList.add(trackFullData)
    }
    trackFullDataList
  }

  /**
   * Reads SOURCE_ADVANCE_DAY from the params argument rather than the field set by open; all
   * output goes to HBase through the sinks below, so the returned pair is (null, null).
   */
  def process(positonalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))], params: util.Map[String, AnyRef]): (RDD[Put], String) = {
    // Opens the DevOps task; the matching end message at the close of process carries errorNum.
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A01011, namespace)

    val errorNum = positonalRDD.sparkContext.longAccumulator

    // Report day: now minus SOURCE_ADVANCE_DAY days, floored to midnight in the JVM's default time
    // zone; a value of 1 gives the start of yesterday. Every row key and table suffix below
    // derives from it.
    val time = new DateTime().plusDays(-1 * params.get(SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()

    // Start of the report day's month in epoch seconds as BIGINT; it prefixes the month-table row
    // keys, so each daily run adds columns to the same row.
    val monthTime = toBytes(time.dayOfMonth().withMinimumValue().getMillis / 1000, PhType.BIGINT)

    // The join below is an inner join by vehicle key, so vehicles lacking either monitor info or
    // points are dropped; the MonitorInfo from monitorRdd is the one used, and the one paired with
    // the points is ignored.
    val monitorRdd = SourceUtils.getMonitorRdd()

    //计算轨迹完整率
    val unionRdd = monitorRdd.join(positonalRDD)

    val outRDD = unionRdd.map(vcIdData => {
      try {
        val monitorInfo: MonitorInfo = vcIdData._2._1
        val vcId: UUID = vcIdData._1

        // Sorting by vtime makes the distance walk chronological, and the segment order it yields
        // is what head and last rely on further down.
        val pList: util.List[Positional] = vcIdData._2._2._1.toList.sortBy(_.getVtime).asJava

        val trackFullData = calculationTrackFullRate(pList, monitorInfo)

        (vcId.toString, monitorInfo.getGroupId, trackFullData, monitorInfo, monitorInfo.getMonitorRegionId)
      } catch {
        // An exception for a vehicle counts once in errorNum and yields null, which the filter
        // below drops together with vehicles that produced no segments.
        case e: Exception => {
          errorNum.add(1)
          log.error(s"${vcIdData._1.toString} 数据异常", e)
          null
        }
      }
    // Cached: every output below reads it, and each vehicle counts once.
    }).filter(x => x != null && x._3.size() > 0).cache()

    // Detail rows, one per segment, only for vehicles with a group id and both monitor and group
    // names; the later outputs read outRDD without this filter.
    val monitorPuts =
      outRDD.filter(x => {
        val monitorInfo = x._4
        if (monitorInfo.getGroupId == null) {
          log.error(s" $transformChinese" + s"统计，vehicleId：" + x._1 + s"未在redis数据库找到字段：${REDIS_10_ORG_ID}的配置。")
          false
        } else if (monitorInfo.getMonitorName == null || monitorInfo.getGroupName == null) {
          log.error(s"$transformChinese" + s"统计，vehicleId：" + x._1 + s"未在redis数据库找到字段：$COLUMN_MONITOR_NAME" + s"或者字段：$COLUMN_GROUP_NAME" + s"的配置。")
          false
        } else {
          true
        }
      })
        .flatMap(_._3.asScala)
        .map(t => {
          try {
            val vcIdBytes = UuidUtils.getBytesFromStr(t.getMonitorId)
            // Row key: the segment's start time as BIGINT followed by the monitor UUID bytes.
            val row = Bytes.add(toBytes(t.getStartTime, PhType.BIGINT), vcIdBytes)
            val put = new Put(row)

            put.addColumn(COLUMN_FAMILY, COLUMN_END_TIME, toBytes(t.getEndTime, PhType.BIGINT))
            put.addColumn(COLUMN_FAMILY, COLUMN_MONITOR_NAME, toBytes(t.getMonitorName, PhType.VARCHAR))
            put.addColumn(COLUMN_FAMILY, COLUMN_GROUP_ID, toBytes(t.getGroupId, PhType.VARCHAR))
            put.addColumn(COLUMN_FAMILY, COLUMN_GROUP_NAME, toBytes(t.getGroupName, PhType.VARCHAR))
            put.addColumn(COLUMN_FAMILY, COLUMN_PLATE_COLOR, toBytes(t.getPlateColor, PhType.VARCHAR))
            put.addColumn(COLUMN_FAMILY, COLUMN_VEHICLE_TYPE, toBytes(t.getVehicleType, PhType.VARCHAR))
            put.addColumn(COLUMN_FAMILY, COLUMN_START_LOCATION, toBytes(t.getStartLocation, PhType.VARCHAR))
            put.addColumn(COLUMN_FAMILY, COLUMN_END_LOCATION, toBytes(t.getEndLocation, PhType.VARCHAR))

            // Mileage is divided by 1000 and rounded half-up to 2 places, e.g. 1234.567 becomes
            // 1.23; every mileage column below uses the same conversion.
            val fullMile = new BigDecimal(t.getTrackTotalMileFull.toString).divide(new BigDecimal("1000")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()
            put.addColumn(COLUMN_FAMILY, COLUMN_TRACK_TOTAL_MILE_FULL, toBytes(fullMile, PhType.DOUBLE))

            val totalMile = new BigDecimal(t.getTrackTotalMile.toString).divide(new BigDecimal("1000")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()
            put.addColumn(COLUMN_FAMILY, COLUMN_TRACK_TOTAL_MILE, toBytes(totalMile, PhType.DOUBLE))

            put.addColumn(COLUMN_FAMILY, COLUMN_MONITOR_REGION_NAME, toBytes(t.getMonitorRegionName, PhType.VARCHAR))
            put.addColumn(COLUMN_FAMILY, COLUMN_OPERATION, toBytes(t.getOperation, PhType.VARCHAR))
            // 0 marks a complete segment, 1 an incomplete one.
            put.addColumn(COLUMN_FAMILY, COLUMN_CONTINUE_STATUS, toBytes(t.getContinueStatus, PhType.INTEGER))

            put
          } catch {
            case e: Exception =>
              errorNum.add(1)
              log.error(transformChinese + s"监控对象明细统计异常，监控对象ID：${t.getMonitorId}:异常原因:$e")
              null
          }
        }).filter(_ != null)

    //(vehicleId, groupId, 完整里程，总里程, monitorInfo, 区域ID, 开始时间, 开始位置, 结束时间, 结束位置)
    val monitorMonthRdd = outRDD.map { v => (v._1, v._2, v._3.asScala.map(_.getTrackTotalMileFull).sum, v._3.asScala.map(_.getTrackTotalMile).sum, v._4, v._5, v._3.asScala.head.getStartTime, v._3.asScala.head.getStartLocation, v._3.asScala.last.getEndTime, v._3.asScala.last.getEndLocation) }

    // monitorMonthRdd sums full and total mileage over a vehicle's segments and takes the first
    // segment's start and the last segment's end; head is safe because vehicles with empty lists
    // were filtered out of outRDD.
    val monitorMonthPuts = monitorMonthRdd.map {
      v => {
        try {
          val m = v._5
          val mIdBytes = UuidUtils.getBytesFromStr(v._1)
          // Row key: month start plus monitor id, so one row per monitor per month.
          val row = Bytes.add(monthTime, mIdBytes)
          val put = new Put(row)
          put.addColumn(COLUMN_FAMILY, COLUMN_MONITOR_NAME, toBytes(m.getMonitorName, PhType.VARCHAR))
          put.addColumn(COLUMN_FAMILY, COLUMN_GROUP_ID, toBytes(m.getGroupId, PhType.VARCHAR))
          put.addColumn(COLUMN_FAMILY, COLUMN_GROUP_NAME, toBytes(m.getGroupName, PhType.VARCHAR))
          put.addColumn(COLUMN_FAMILY, COLUMN_PLATE_COLOR, toBytes(m.getPlateColorName, PhType.VARCHAR))
          put.addColumn(COLUMN_FAMILY, COLUMN_VEHICLE_TYPE, toBytes(m.getVehicleType, PhType.VARCHAR))

          val fullMile = new BigDecimal(v._3.toString).divide(new BigDecimal("1000")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()
          val totalMile = new BigDecimal(v._4.toString).divide(new BigDecimal("1000")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()

          // Unpadded day-of-month column pair: the 5th gives DAY5F for full and DAY5T for total
          // mileage, so a month row collects up to 31 pairs.
          put.addColumn(COLUMN_FAMILY, s"DAY${time.toString("d")}F".getBytes(), toBytes(fullMile, PhType.DOUBLE))
          put.addColumn(COLUMN_FAMILY, s"DAY${time.toString("d")}T".getBytes(), toBytes(totalMile, PhType.DOUBLE))
          put
        } catch {
          case e: Exception =>
            errorNum.add(1)
            log.error(transformChinese + s"监控对象月统计异常，监控对象ID：${v._1}:异常原因:$e")
            null
        }
      }
    }.filter(_ != null)

    val monitorDayPuts = monitorMonthRdd.map {
      v => {
        try {
          val m = v._5
          val mIdBytes = UuidUtils.getBytesFromStr(v._1)
          // Row key: report day start in seconds plus monitor id, stored in the table for that
          // day's month.
          val row = Bytes.add(toBytes(time.getMillis / 1000, PhType.BIGINT), mIdBytes)
          val put = new Put(row)
          put.addColumn(COLUMN_FAMILY, COLUMN_MONITOR_NAME, toBytes(m.getMonitorName, PhType.VARCHAR))
          put.addColumn(COLUMN_FAMILY, COLUMN_PLATE_COLOR, toBytes(m.getPlateColorName, PhType.VARCHAR))
          put.addColumn(COLUMN_FAMILY, COLUMN_VEHICLE_TYPE, toBytes(m.getVehicleType, PhType.VARCHAR))
          put.addColumn(COLUMN_FAMILY, COLUMN_GROUP_ID, toBytes(m.getGroupId, PhType.VARCHAR))
          put.addColumn(COLUMN_FAMILY, COLUMN_GROUP_NAME, toBytes(m.getGroupName, PhType.VARCHAR))
          put.addColumn(COLUMN_FAMILY, COLUMN_MONITOR_REGION_ID, toBytes(m.getMonitorRegionId, PhType.INTEGER))
          put.addColumn(COLUMN_FAMILY, COLUMN_MONITOR_REGION_NAME, toBytes(m.getMonitorRegionName, PhType.VARCHAR))
          put.addColumn(COLUMN_FAMILY, COLUMN_OPERATION, toBytes(m.getOperation, PhType.VARCHAR))

          val fullMile = new BigDecimal(v._3.toString).divide(new BigDecimal("1000")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()
          put.addColumn(COLUMN_FAMILY, COLUMN_TRACK_TOTAL_MILE_FULL, toBytes(fullMile, PhType.DOUBLE))

          val totalMile = new BigDecimal(v._4.toString).divide(new BigDecimal("1000")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()
          put.addColumn(COLUMN_FAMILY, COLUMN_TRACK_TOTAL_MILE, toBytes(totalMile, PhType.DOUBLE))

          // Rate as a percentage: the ratio is rounded half-up to 4 places before multiplying by
          // 100, e.g. full 500 and total 15800 give 0.0316, then 3.16; with zero total mileage it
          // stays 0.0.
          var trackFullRate = 0.0
          if (v._4 != 0) {
            val fullMile = new BigDecimal(v._3.toString)
            val totalMile = new BigDecimal(v._4.toString)
            // 四舍五入
            trackFullRate = fullMile.divide(totalMile, 4, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100")).doubleValue()
          }

          put.addColumn(COLUMN_FAMILY, COLUMN_TRACK_FULL_RATE, toBytes(trackFullRate, PhType.DOUBLE))
          // Start and end come from the first and last segments, so they span the day's whole
          // valid track.
          put.addColumn(COLUMN_FAMILY, COLUMN_START_TIME, toBytes(v._7, PhType.BIGINT))
          put.addColumn(COLUMN_FAMILY, COLUMN_START_LOCATION, toBytes(v._8, PhType.VARCHAR))
          put.addColumn(COLUMN_FAMILY, COLUMN_END_TIME, toBytes(v._9, PhType.BIGINT))
          put.addColumn(COLUMN_FAMILY, COLUMN_END_LOCATION, toBytes(v._10, PhType.VARCHAR))

          put.addColumn(COLUMN_FAMILY, COLUMN_MONITOR_TYPE, toBytes(m.getMonitorType, PhType.INTEGER))
          put
        } catch {
          case e: Exception =>
            errorNum.add(1)
            log.error(transformChinese + s"监控对象日统计异常，监控对象ID：${v._1}:异常原因:$e")
            null
        }
      }
    }.filter(_ != null)


    // Per-group totals keyed by group id, skipping vehicles without one; the MonitorInfo kept is
    // the last in the grouped iterable, whose order groupBy does not fix, so fields read from it
    // come from an arbitrary member.
    val groupMonthRdd = monitorMonthRdd.filter(_._2 != null)
      .groupBy(_._2)
      .map { v => (v._1, v._2.map(_._3).sum, v._2.map(_._4).sum, v._2.map(_._5).last) }

    val groupMonthPuts = groupMonthRdd.map {
      v => {
        try {
          val m = v._4
          val gIdBytes = UuidUtils.getBytesFromStr(v._1)
          val row = Bytes.add(monthTime, gIdBytes)
          val put = new Put(row)
          put.addColumn(COLUMN_FAMILY, COLUMN_GROUP_NAME, toBytes(m.getGroupName, PhType.VARCHAR))

          val fullMile = new BigDecimal(v._2.toString).divide(new BigDecimal("1000")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()
          val totalMile = new BigDecimal(v._3.toString).divide(new BigDecimal("1000")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()

          put.addColumn(COLUMN_FAMILY, s"DAY${time.toString("d")}F".getBytes(), toBytes(fullMile, PhType.DOUBLE))
          put.addColumn(COLUMN_FAMILY, s"DAY${time.toString("d")}T".getBytes(), toBytes(totalMile, PhType.DOUBLE))

          put
        } catch {
          case e: Exception =>
            errorNum.add(1)
            log.error(transformChinese + s"企业月统计异常，企业ID：${v._1}${v._2} :异常原因:$e")
            null
        }
      }
    }.filter(_ != null)

    // Same row-key layout and rate rule as the monitor day rows, applied to the group sums.
    val groupDayPuts = groupMonthRdd.map {
      v => {
        try {
          val m = v._4
          val gIdBytes = UuidUtils.getBytesFromStr(v._1)
          val row = Bytes.add(toBytes(time.getMillis / 1000, PhType.BIGINT), gIdBytes)
          val put = new Put(row)
          put.addColumn(COLUMN_FAMILY, COLUMN_GROUP_NAME, toBytes(m.getGroupName, PhType.VARCHAR))
          put.addColumn(COLUMN_FAMILY, COLUMN_GROUP_REGION_NAME, toBytes(m.getOrgRegionName, PhType.VARCHAR))
          put.addColumn(COLUMN_FAMILY, COLUMN_OPERATION, toBytes(m.getOperation, PhType.VARCHAR))

          val fullMile = new BigDecimal(v._2.toString).divide(new BigDecimal("1000")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()
          put.addColumn(COLUMN_FAMILY, COLUMN_TRACK_TOTAL_MILE_FULL, toBytes(fullMile, PhType.DOUBLE))

          val totalMile = new BigDecimal(v._3.toString).divide(new BigDecimal("1000")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()
          put.addColumn(COLUMN_FAMILY, COLUMN_TRACK_TOTAL_MILE, toBytes(totalMile, PhType.DOUBLE))

          var trackFullRate = 0.0
          if (v._3 != 0) {
            val fullMile = new BigDecimal(v._2.toString)
            val totalMile = new BigDecimal(v._3.toString)
            trackFullRate = fullMile.divide(totalMile, 4, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100")).doubleValue()
          }

          put.addColumn(COLUMN_FAMILY, COLUMN_TRACK_FULL_RATE, toBytes(trackFullRate, PhType.DOUBLE))
          put.addColumn(COLUMN_FAMILY, COLUMN_ORG_MAIL, toBytes(m.getOrgMail, PhType.VARCHAR))
          put.addColumn(COLUMN_FAMILY, COLUMN_SEND_MAIL, toBytes(m.getSendMail, PhType.VARCHAR))
          put
        } catch {
          case e: Exception =>
            errorNum.add(1)
            log.error(transformChinese + s"企业日统计异常，企业ID：${v._1}${v._2} :异常原因:$e")
            null
        }

      }
    }.filter(_ != null)

    // Region totals keyed by monitor region id, which is encoded as INTEGER after the day start in
    // the row key.
    val regionDayPuts = monitorMonthRdd.filter(_._6 != null)
      .groupBy(_._6)
      .map { v => (v._1, v._2.map(_._3).sum, v._2.map(_._4).sum, v._2.map(_._5).last) }
      .map {
        v => {
          val m = v._4
          val rIdBytes = toBytes(v._1, PhType.INTEGER)
          val row = Bytes.add(toBytes(time.getMillis / 1000, PhType.BIGINT), rIdBytes)
          val put = new Put(row)
          put.addColumn(COLUMN_FAMILY, COLUMN_GROUP_NAME, toBytes(m.getGroupName, PhType.VARCHAR))
          put.addColumn(COLUMN_FAMILY, COLUMN_REGION_NAME, toBytes(m.getMonitorRegionName, PhType.VARCHAR))

          val fullMile = new BigDecimal(v._2.toString).divide(new BigDecimal("1000")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()
          put.addColumn(COLUMN_FAMILY, COLUMN_TRACK_TOTAL_MILE_FULL, toBytes(fullMile, PhType.DOUBLE))

          val totalMile = new BigDecimal(v._3.toString).divide(new BigDecimal("1000")).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()
          put.addColumn(COLUMN_FAMILY, COLUMN_TRACK_TOTAL_MILE, toBytes(totalMile, PhType.DOUBLE))

          var trackFullRate = 0.0
          if (v._3 != 0) {
            val fullMile = new BigDecimal(v._2.toString)
            val totalMile = new BigDecimal(v._3.toString)
            trackFullRate = fullMile.divide(totalMile, 4, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal("100")).doubleValue()
          }

          put.addColumn(COLUMN_FAMILY, COLUMN_TRACK_FULL_RATE, toBytes(trackFullRate, PhType.DOUBLE))
          put
        }
      }

    // Each output gets a namespace-qualified table name; the day tables are suffixed with the
    // report day's yyyyMM.
    val sink = new HBaseSink()
    sink.open(params)
    sink.output(monitorPuts, SourceUtils.getHbaseTableNameWithNameSpace(params, MONITOR_SINK_TABLE_NAME))
    sink.output(monitorDayPuts, SourceUtils.getHbaseTableNameWithNameSpace(params, MONITOR_DAY_SINK_TABLE_NAME + time.toString("yyyyMM")))

    sink.output(monitorMonthPuts, SourceUtils.getHbaseTableNameWithNameSpace(params, MONITOR_MONTH_SINK_TABLE_NAME))
    sink.output(groupDayPuts, SourceUtils.getHbaseTableNameWithNameSpace(params, GROUP_DAY_SINK_TABLE_NAME + time.toString("yyyyMM")))
    sink.output(groupMonthPuts, SourceUtils.getHbaseTableNameWithNameSpace(params, GROUP_MONTH_SINK_TABLE_NAME))
    sink.output(regionDayPuts, SourceUtils.getHbaseTableNameWithNameSpace(params, REGION_DAY_SINK_TABLE_NAME + time.toString("yyyyMM")))

    // Sent after every sink call; errorNum totals the vehicles and rows dropped by the catch
    // blocks above.
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace)
    log.info(s"+++完成${transformChinese}统计")
    (null, null)
  }

  /**
   * Nothing to release: the HBaseSink is created and opened inside process.
   */
  override def close(): Unit = {}

  /**
   * Writes an integer DAY{d} column with onlineCount, e.g. DAY5 on the 5th, plus names as plain
   * Bytes.toBytes strings rather than PhType encoding; plate colour and vehicle type are skipped
   * when null.
   */
  def handleVehicleColumn(put: Put, m: MonitorInfo, onlineCount: Int, time: DateTime): Unit = {
    put.addColumn(COLUMN_FAMILY, s"DAY${time.toString("d")}".getBytes(), toBytes(onlineCount, PhType.INTEGER))
    put.addColumn(COLUMN_FAMILY, COLUMN_MONITOR_NAME, Bytes.toBytes(m.getMonitorName))
    put.addColumn(COLUMN_FAMILY, COLUMN_GROUP_NAME, Bytes.toBytes(m.getGroupName))
    if (m.getPlateColorName != null)
      put.addColumn(COLUMN_FAMILY, COLUMN_PLATE_COLOR, Bytes.toBytes(m.getPlateColorName))
    if (m.getVehicleType != null)
      put.addColumn(COLUMN_FAMILY, COLUMN_VEHICLE_TYPE, Bytes.toBytes(m.getVehicleType))
  }
}
