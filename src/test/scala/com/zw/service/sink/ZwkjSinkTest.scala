/*
 * Tests ZwkjSink gathering day 27 for V1 and V2 through its report workers, fed by RedisSource
 * from the day's Redis keys. input writes the alarms, positions and sensor bindings once per JVM,
 * and gatherKeys sets the keys. reports pairs each table with the transform that writes the same
 * report and with the day-27 rows to compare. The second test runs each transform alone, saves its
 * rows, clears them, and checks that the gather writes the same sets. Status 2 and a deleted key
 * mark a gathered vehicle; a failing one gets 3 and keeps its key.
 */
package com.zw.service.sink

import java.util.UUID

import com.zw.Services
import com.zw.Services._
import com.zw.platform.util.common.UuidUtils.getBytesFromUUID
import com.zw.service.source.newapi.AlarmHandleData
import com.zw.service.source.newapi.AlarmHandleData.{H, MIN}
import com.zw.util.TimeUtil
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
  * Day 27: V1 and V2 have the positions of PositionalReportsTest's day 7 (V1 drives A地 -> B地, stops, drives to
  * C地 and stands; V2 stands at D地 with a one-hour gap), V1 also leaving 四川省 for 陕西省 at 08:20 and reporting
  * its first working sensor (output 80, voltage) at work; and both have AlarmHandleData's alarms.
  */
object ZwkjSinkTest {
  val Day = 27
  /**
   * s is the start of day 27 in seconds; V1's points start at t1 (08:00) and V2's at t2 (09:00).
   */
  lazy val s: Long = TimeUtil.getAdvanceDayTime(Day).toLong
  lazy val t1: Long = s + 8 * 3600
  lazy val t2: Long = s + 9 * 3600
  /**
   * The month tables keep one column per day, e.g. DAY5 when day 27 back falls on the 5th.
   */
  lazy val dayCol: String = "DAY" + new DateTime(s * 1000).getDayOfMonth
  val v1: Array[Byte] = getBytesFromUUID(V1)
  val v2: Array[Byte] = getBytesFromUUID(V2)

  def ym(day: Long): String = new DateTime(day * 1000).toString("yyyyMM")

  lazy val input: Unit = {
    AlarmHandleData.write(Day)
    phoenix("DELETE FROM POSITIONAL WHERE VEHICLE_ID IN (?, ?) AND VTIME >= ? AND VTIME < ?", v1, v2, s, s + 86400)
    // extra is merged last, so its pairs replace the defaults, e.g. ALARM 2 over 0.
    def point(v: Array[Byte], t: Long, status: String, speed: String, mile: String, oil: String, lon: String, lat: String,
              address: String, city: String, province: String, extra: (String, Any)*): Unit =
      upsert("POSITIONAL", (Map("VEHICLE_ID" -> v, "VTIME" -> t, "STATUS" -> status, "SPEED" -> speed, "GPS_MILE" -> mile,
        "TOTAL_OILWEAR_ONE" -> oil, "LONGTITUDE" -> lon, "LATITUDE" -> lat, "ORIGINAL_LONGTITUDE" -> lon,
        "ORIGINAL_LATITUDE" -> lat, "ADDRESS" -> address, "RESERVE" -> city, "PROVINCE" -> province, "ALARM" -> "0",
        "PLATE_NUMBER" -> "P", "MILEAGE_SPEED" -> 0.0, "MILEAGE_TOTAL" -> 0.0) ++ extra).toSeq: _*)
    // V1 reports every 240 s from 08:00 to 08:32. GPS_MILE 100.0 to 106.0 is the first trip and
    // 106.0 to 112.5 the second, after the stop at B地, for 12.5 in all.
    Seq((0, "3", "40", "100.0", "50.0", "104.0", "30.6", "A地", "成都市", Seq("OIL_TANK_ONE" -> "60")),
      (240, "3", "40", "103.0", "50.5", "104.02", "30.62", "A地", "成都市", Seq("ALARM" -> "2")),
      (480, "3", "0", "106.0", "51.0", "104.05", "30.65", "B地", "成都市", Nil),
      (720, "3", "0", "106.0", "51.0", "104.05", "30.65", "B地", "成都市", Seq("FUEL_AMOUNT_ONE" -> "20")),
      (960, "3", "50", "106.0", "51.0", "104.05", "30.65", "B地", "成都市", Nil),
      (1200, "3", "50", "110.0", "51.4", "104.1", "30.7", "B地", "德阳市", Seq("ALARM" -> "2")),
      (1440, "2", "0", "112.5", "51.8", "104.15", "30.75", "C地", "德阳市", Nil),
      (1680, "2", "0", "112.5", "51.8", "104.15", "30.75", "C地", "德阳市", Nil),
      (1920, "2", "0", "112.5", "51.8", "104.15", "30.75", "C地", "德阳市", Seq("OIL_TANK_ONE" -> "75"))).foreach {
      case (t, status, speed, mile, oil, lon, lat, address, city, extra) =>
        point(v1, t1 + t, status, speed, mile, oil, lon, lat, address, city, if (t < 1200) "四川省" else "陕西省",
          extra ++ Seq("WORK_INSPECTION_METHOD_ONE" -> 0, "WORKING_POSITION_ONE" -> 1): _*)
    }
    // V2 stands still at 09:00, 09:04, 09:08 and 10:00.
    Seq(0, 240, 480, 3600).foreach(t => point(v2, t2 + t, "0", "0", "500.0", "9.0", "104.2", "30.8", "D地", "成都市", "四川省"))
    // V1's working sensors as MorePositionalReportsTest binds them (added when missing): output 80 by voltage, 81 by
    // fuel fluctuation
    Seq("80" -> 1, "81" -> 3).foreach { case (out, mode) =>
      // INSERT IGNORE and the NOT EXISTS guard keep reruns from adding a second sensor or a second
      // binding.
      mysql("INSERT IGNORE INTO zw_m_sensor_info (id, sensor_type, detection_mode) VALUES (?, 4, ?)", "I7-" + out, mode)
      mysql("INSERT INTO zw_m_sensor_vehicle (vehicle_id, sensor_id, baud_rate_calculate_number, baud_rate_threshold," +
        " speed_threshold, sensor_out_id, flag) SELECT ?, ?, 2, 1.0, 5.0, ?, 1 FROM DUAL WHERE NOT EXISTS" +
        " (SELECT 1 FROM zw_m_sensor_vehicle WHERE sensor_id = ?)", V1.toString, "I7-" + out, out, "I7-" + out)
    }
  }

  /**
   * Keys of the form vehicle|day|p in Redis database 1, which is how RedisSource finds a day's
   * vehicles.
   */
  def gatherKeys(): Unit = redis(1)(jedis => Seq(V1, V2).foreach(v => jedis.set(s"$v|$s|p", "1")))

  /** The day's V1 and V2 rows of each report: (transform of the same report, table, columns, condition, args). */
  lazy val reports: Seq[(String, String, String, String, Seq[Any])] = {
    // Tables ending in _ take the yyyyMM of day 27. Month tables are keyed by the first of the
    // month and compare only their ids and day 27's column, since the other days' columns do not
    // belong to this run. TRAVEL_DETAIL start times are in milliseconds (scale 1000) and
    // WORKING_DETAIL's in seconds. WorkingReportTransform appears twice, once per table.
    val day = ("DAY = ? AND VEHICLE_ID IN (?, ?)", Seq(s, v1, v2))
    val month = ("MONTH = ? AND VEHICLE_ID IN (?, ?)", Seq(new DateTime(s * 1000).withDayOfMonth(1).getMillis / 1000, v1, v2))
    def starts(scale: Long) = ("START_TIME >= ? AND START_TIME < ? AND MONITOR_ID IN (?, ?)", Seq(s * scale, (s + 86400) * scale, v1, v2))
    Seq(("MileageReportTransform", "TRAVLLED_DISTANCE_REPORT_", "*", day), ("ParkingTransform", "STOPPED_REPORT_", "*", day),
      // AlarmReportWorkerUtil has no push type or status counts
      ("AlarmReportTransform", "ALARM_INFO_REPORT_", "VEHICLE_ID, ALARM_TYPE, PLATE_NUMBER, ALARM_NUM, MIN_SPEED, " +
        "MAX_SPEED, TOTAL_SPEED, TOTAL_NUM, ALARM_START_TIME, ALARM_START_LOCATION, ALARM_START_SPEED, ALARM_END_TIME, " +
        "ALARM_END_LOCATION, ALARM_END_SPEED, DURATION, ALARM_SOURCE, GROUP_NAME, EMPLOYEE, PLATE_COLOR, MONITOR_TYPE", day),
      ("HotSpotTransform", "POSITION_STATISTIC_", "*", day), ("HbaseDataTransform", "INTEGRATED_STATISTICS_", "*", day),
      ("VehicleMileReportTransform", "VEHICLE_MILE_MONTH", s"VEHICLE_ID, GROUP_ID, MONTH, $dayCol", month),
      ("VehicleOnlineMonthReportTransform", "VEHICLE_ONLINE_MONTH", s"VEHICLE_ID, GROUP_ID, MONTH, $dayCol", month),
      ("OutAreaTotalTimeReportTransform", "LEAVE_AREA_TIME_REPORT_", "*", day),
      ("TravelDetailReportTransform", "TRAVEL_DETAIL_REPORT_", "*", starts(1000)),
      ("MileageStatisticTransform", "MILEAGE_STATISTIC_", "*", day), ("WorkingReportTransform", "WORKING_REPORT_", "*", day),
      ("WorkingReportTransform", "WORKING_DETAIL_", "*", starts(1))).map { case (transform, table, columns, (where, args)) =>
      (transform, if (table.endsWith("_")) table + ym(s) else table, columns, where, args)
    }
  }

  /**
   * Byte arrays become Seqs so rows compare by content, and the Set ignores row order.
   */
  def rows(report: (String, String, String, String, Seq[Any])): Set[Map[String, Any]] =
    phoenixQuery(s"SELECT ${report._3} FROM ${report._2} WHERE ${report._4}", report._5: _*)
      .map(_.mapValues { case b: Array[Byte] => b.toSeq; case v => v }.toMap).toSet

  /** Drops the day's rows, or the day's column of the month rows. */
  def clear(report: (String, String, String, String, Seq[Any])): Unit =
    // Month rows are kept and only day 27's column is set to null, so the other days' values
    // survive.
    if (report._2.endsWith("_MONTH")) phoenix(s"UPSERT INTO ${report._2} (VEHICLE_ID, GROUP_ID, MONTH, $dayCol) " +
      s"SELECT VEHICLE_ID, GROUP_ID, MONTH, null FROM ${report._2} WHERE ${report._4}", report._5: _*)
    else phoenix(s"DELETE FROM ${report._2} WHERE ${report._4}", report._5: _*)

  /** RedisSource -> ZwkjSink with the default report workers, as gather.json would configure it. */
  def gather(): Unit = {
    // Keys are set just before the run because a successful gather removes them.
    gatherKeys()
    Services.run("com.zw.service.source.RedisSource", "com.zw.service.sink.ZwkjSink",
      s""""source.advance.day": $Day, "rdd.partition.num": 1""")
  }

  /**
   * Gives null when the vehicle has no status row for that day.
   */
  def status(day: Long, v: UUID): Any = phoenixQuery(s"SELECT STATUS FROM GATHER_STATUS_${ym(day)} WHERE DAY = ? AND VEHICLE_ID = ?",
    day, getBytesFromUUID(v)).map(_("STATUS")).headOption.orNull
}

class ZwkjSinkTest {

  import ZwkjSinkTest._

  @Test
  def gathersTheDaysVehiclesThroughEveryReportWorker(): Unit = {
    input
    // Clearing the reports and the statuses first means every row read below was written by this
    // gather.
    reports.foreach(clear)
    Seq(v1, v2).foreach(v => phoenix(s"DELETE FROM GATHER_STATUS_${ym(s)} WHERE DAY = ? AND VEHICLE_ID = ?", s, v))
    gather()
    // Status 2 and a deleted key mark each vehicle as gathered.
    assertEquals(List("2", "2"), List(V1, V2).map(status(s, _)))
    redis(1)(jedis => assertEquals(List(false, false), List(V1, V2).map(v => jedis.exists(s"$v|$s|p"))))

    def v1Row(table: String, where: String = "DAY = ?", args: Seq[Any] = Seq(s)): Map[String, AnyRef] =
      phoenixQuery(s"SELECT * FROM $table WHERE VEHICLE_ID = ? AND $where", v1 +: args: _*).head
    Seq("TRAVLLED_DISTANCE_REPORT" -> Map("MILEAGE" -> 12.5, "TRAVEL_NUM" -> 2),
      "STOPPED_REPORT" -> Map("STOP_NUM" -> 2, "STOP_LOCATION" -> "C地"),
      "INTEGRATED_STATISTICS" -> Map("ONLINE_DURATION" -> 1920, "OVER_SPEED_TIMES" -> 2),
      "LEAVE_AREA_TIME_REPORT" -> Map("IS_OUT" -> 1, "LEAVE_AREA_TIME" -> (t1 + 1920)),
      "MILEAGE_STATISTIC" -> Map("GPS_MILE" -> 12.5, "START_LON" -> "104.0", "FUEL_AMOUNT" -> 20.0, "OIL_TANK" -> 5.0),
      "WORKING_REPORT" -> Map("WORK_TIME_ONE" -> 1920, "WORK_TIME_TWO" -> null)).foreach { case (table, expected) =>
      // Only the listed columns are compared. E.g. MILEAGE 12.5 is 112.5 - 100.0, ONLINE_DURATION
      // 1920 runs from V1's first point to its last, and LEAVE_AREA_TIME is t1 + 1920, V1's last
      // point.
      assertEquals(expected, v1Row(table + "_" + ym(s)).filterKeys(expected.keySet).toMap, table)
    }
    // AlarmReportWorkerUtil: the earliest fatigue alarm (1 h, terminal) starts the group, the latest ends it
    val (t0, fatigue) = (s * 1000, v1Row(s"ALARM_INFO_REPORT_${ym(s)}", "DAY = ? AND ALARM_TYPE = 2", Seq(s)))
    assertEquals(List(3, 150.0, t0 + H, t0 + 3 * H + 10 * MIN, 17 * MIN, "终端报警"), List("ALARM_NUM", "TOTAL_SPEED",
      "ALARM_START_TIME", "ALARM_END_TIME", "DURATION", "ALARM_SOURCE").map(fatigue))
    // Counts of V1's points per city: five in 成都市 (offsets 0 to 960) and four in 德阳市 (1200 to
    // 1920).
    assertEquals(Map("德阳市" -> 4, "成都市" -> 5), phoenixQuery(s"SELECT * FROM POSITION_STATISTIC_${ym(s)} WHERE VEHICLE_ID = ?" +
      " AND DAY = ?", v1, s).map(r => r("ADDRESS") -> r("ADDR_COUNT")).toMap)
    val month = Seq(new DateTime(s * 1000).withDayOfMonth(1).getMillis / 1000)
    assertEquals(List(7.0, 40), List("VEHICLE_MILE_MONTH", "VEHICLE_ONLINE_MONTH").map(v1Row(_, "MONTH = ?", month)(dayCol)))
    // Two trips split at the B地 stop: 106.0 - 100.0 and 112.5 - 106.0.
    assertEquals(List(6.0, 6.5), phoenixQuery(s"SELECT TOTAL_GPS_MILE FROM TRAVEL_DETAIL_REPORT_${ym(s)} WHERE MONITOR_ID = ?" +
      " AND START_TIME >= ? AND START_TIME < ? ORDER BY START_TIME", v1, s * 1000, (s + 86400) * 1000).map(_("TOTAL_GPS_MILE")))
  }

  @Test
  def eachWorkerWritesWhatItsTransformWrites(): Unit = {
    input
    gatherKeys()
    // Each distinct transform runs alone on the alarm or the positional source, and the rows it
    // writes become the expected result.
    reports.map(_._1).distinct.foreach { transform =>
      val source = if (transform.startsWith("Alarm")) "AlarmHbaseSourceNewAPIBatch" else "PositionalHbaseSourceNewAPIBatch"
      // these two write their tables themselves
      val sink = if (transform.startsWith("VehicleOnline") || transform.startsWith("Working")) "EmptySinkNew" else "HBaseSink"
      Services.run("com.zw.service.source.newapi." + source, "com.zw.service.sink.newapi." + sink,
        s""""source.advance.day": $Day""", "com.zw.service.transform.newapi." + transform)
    }
    // Rows are read before clear, so the gather has to write them again.
    val expected = reports.map(rows)
    reports.foreach(clear)
    gather()
    reports.zip(expected).foreach { case (report, rowsOfTransform) =>
      // The non-empty check stops two empty sets from passing.
      assertTrue(rowsOfTransform.nonEmpty, report._2)
      assertEquals(rowsOfTransform, rows(report), report._2)
    }
  }

  @Test
  def eachDayOfABatchIsGatheredUnderItsOwnDayAndAFailedVehicleKeepsItsKey(): Unit = {
    input
    // Day 28 back is the day before day 27.
    val d28 = TimeUtil.getAdvanceDayTime(28).toLong
    // X has a position on day 28 but no monitor config, so the out-of-area worker fails on its missing monitor type
    val x = UUID.fromString("00000000-0000-0000-0000-0000000012b1")
    upsert("POSITIONAL", "VEHICLE_ID" -> getBytesFromUUID(x), "VTIME" -> (d28 + 3600), "LONGTITUDE" -> "104.0",
      "LATITUDE" -> "30.6", "PROVINCE" -> "四川省")
    // The assertions below follow this order: V1 on day 28, X on day 28, then V2 on day 27.
    val marks = List(d28 -> V1, d28 -> x, s -> V2)
    marks.foreach { case (d, v) => phoenix(s"DELETE FROM GATHER_STATUS_${ym(d)} WHERE DAY = ? AND VEHICLE_ID = ?", d, getBytesFromUUID(v)) }
    redis(1) { jedis =>
      // Each supplement_ set lists the vehicles of one fill day; leftovers are deleted first.
      jedis.del(s"supplement_$d28", s"supplement_$s")
      jedis.sadd(s"supplement_$d28", V1.toString, x.toString)
      jedis.sadd(s"supplement_$s", V2.toString)
      marks.foreach { case (d, v) => jedis.set(s"$v|$d|p", "1") }
    }
    // one partition: the day 28 rows come first, then V2's of day 27
    Services.run("com.zw.service.source.SupplementaryDataRedisSource", "com.zw.service.sink.ZwkjSink", s""""fill.one.time": $s,
      | "fill.two.time": $d28, "rdd.partition.num": 1, "report.forms": "com.zw.service.impl.OutAreaTotalTimeReportWorker"""".stripMargin)
    // X fails with status 3 and keeps its key, while the others are gathered under their own day.
    // Only OutAreaTotalTimeReportWorker runs.
    assertEquals(List("2", "3", "2"), marks.map { case (d, v) => status(d, v) })
    redis(1)(jedis => assertEquals(List(false, true, false), marks.map { case (d, v) => jedis.exists(s"$v|$d|p") }))
  }
}
