package com.zw.service.transform.newapi

import com.zw.Services
import com.zw.Services._
import com.zw.platform.util.common.UuidUtils.getBytesFromUUID
import com.zw.service.source.newapi.StatsSourcesTest.logged
import com.zw.util.TimeUtil
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
  * One day of positions (source.advance.day 10) for V1 and V2, read by PositionalHbaseSourceNewAPIBatch:
  * V1 switches ACC on and off, has OBD readings at 08:00 and 08:15, leaves its province (四川省) at 08:03
  * with a 20 km jump in its track, and has two working-hour sensors; V2 drives with ACC off in 云南省.
  */
object MorePositionalReportsTest {
  val Day = 10
  lazy val s: Long = TimeUtil.getAdvanceDayTime(Day).toLong
  lazy val ym: String = new DateTime(s * 1000).toString("yyyyMM")
  lazy val month: Long = new DateTime(s * 1000).withDayOfMonth(1).getMillis / 1000
  lazy val dayCol: String = "DAY" + new DateTime(s * 1000).getDayOfMonth
  val v1: Array[Byte] = getBytesFromUUID(V1)
  val v2: Array[Byte] = getBytesFromUUID(V2)

  def t(h: Int, m: Int): Long = s + h * 3600 + m * 60

  def obd(mile: Int, oil: Int, urea: Int): String =
    s"""{"streamList":[{"id":656,"value":$mile},{"id":1298,"value":$oil},{"id":61452,"value":$urea}]}"""

  lazy val input: Unit = {
    fixture
    // rows of earlier runs of this day
    Seq("POSITIONAL" -> "VTIME", "ACC_STATS_DETAIL" -> "OPEN_TIME", "MONITOR_TRACK_DETAIL" -> "START_TIME",
      s"WORKING_DETAIL_$ym" -> "START_TIME", s"ACC_STATS_MONITOR_DAY_$ym" -> "DAY", s"OBD_MILE_OIL_DAY_$ym" -> "DAY")
      .foreach { case (table, time) => phoenix(s"DELETE FROM $table WHERE $time >= ? AND $time < ?", s, s + 86400) }
    // time, STATUS, GPS_MILE, LATITUDE, ADDRESS, PROVINCE, SPEED, WORKING_POSITION_ONE, FLUCTUATE_VALUE_TWO, CHECK_DATA_TWO
    Seq((t(8, 0), "3", "100.04", "30.000", "A", "四川省", "0", 1, 3.0, 10.0),
      (t(8, 1), "3", "105", "30.009", null, "四川省", "0", 1, 3.0, 10.0),
      (t(8, 2), "2", "112.36", "30.018", "B", "四川省", "0", 2, 3.0, 0.0),
      (t(8, 3), "3", "112.36", "30.200", "C", "重庆市", "10", 2, 3.0, 10.0),
      (t(8, 4), "3", "113.36", "30.209", null, "重庆市", "0", 2, 0.5, 10.0),
      (t(8, 15), "3", "114.0", "30.218", "D", "重庆市", "0", 1, 3.0, 10.0)).foreach {
      case (time, status, mile, lat, address, province, speed, position, fluctuate, check) =>
        upsert("POSITIONAL", "VEHICLE_ID" -> v1, "VTIME" -> time, "STATUS" -> status, "GPS_MILE" -> mile,
          "LONGTITUDE" -> "104.0", "LATITUDE" -> lat, "ADDRESS" -> address, "PROVINCE" -> province, "SPEED" -> speed,
          "OBD_OBJ" -> (if (time == t(8, 0)) obd(1000, 500, 10900) else if (time == t(8, 15)) obd(1250, 530, 21800) else null),
          "WORK_INSPECTION_METHOD_ONE" -> 0, "WORKING_POSITION_ONE" -> position, "FLUCTUATE_VALUE_ONE" -> 0.0,
          "CHECK_DATA_ONE" -> 0.0, "WORK_INSPECTION_METHOD_TWO" -> 2, "FLUCTUATE_VALUE_TWO" -> fluctuate,
          "CHECK_DATA_TWO" -> check)
    }
    Seq(t(9, 0) -> "25.000", t(9, 12) -> "25.009", t(9, 25) -> "25.018").foreach { case (time, lat) =>
      upsert("POSITIONAL", "VEHICLE_ID" -> v2, "VTIME" -> time, "STATUS" -> "0", "GPS_MILE" -> "50",
        "LONGTITUDE" -> "103.0", "LATITUDE" -> lat, "PROVINCE" -> "云南省")
    }
    redis(1) { jedis => Seq(V1, V2).foreach(v => jedis.set(s"$v|$s|p", "1")) }
    // V1: output 80 by voltage (stored mode 1), output 81 by fuel fluctuation (stored mode 3)
    mysql("DELETE FROM zw_m_sensor_vehicle WHERE sensor_id IN ('I7-80', 'I7-81')")
    mysql("DELETE FROM zw_m_sensor_info WHERE id IN ('I7-80', 'I7-81')")
    Seq("80" -> 1, "81" -> 3).foreach { case (out, mode) =>
      mysql("INSERT INTO zw_m_sensor_info (id, sensor_type, detection_mode) VALUES (?, 4, ?)", "I7-" + out, mode)
      mysql("INSERT INTO zw_m_sensor_vehicle (vehicle_id, sensor_id, baud_rate_calculate_number, baud_rate_threshold," +
        " speed_threshold, sensor_out_id, flag) VALUES (?, ?, 2, 1.0, 5.0, ?, 1)", V1.toString, "I7-" + out, out)
    }
  }

  def run(transform: String, sink: String = "com.zw.service.sink.newapi.EmptySinkNew"): Unit = {
    input
    Services.run("com.zw.service.source.newapi.PositionalHbaseSourceNewAPIBatch", sink, s""""source.advance.day": $Day""",
      "com.zw.service.transform.newapi." + transform)
  }
}

/**
  * Day 11: V1 drives from GPS mile 100 to 103 with one OBD reading, then sends a point without status or coordinates;
  * V2 has two points 1 km apart whose status and OBD record are no numbers.
  */
object Day11 {
  lazy val s: Long = TimeUtil.getAdvanceDayTime(11).toLong
  lazy val ym: String = new DateTime(s * 1000).toString("yyyyMM")
  import MorePositionalReportsTest.{v1, v2}

  lazy val input: Unit = {
    fixture
    // rows of earlier runs of this day
    phoenix("DELETE FROM POSITIONAL WHERE VEHICLE_ID IN (?, ?) AND VTIME >= ? AND VTIME < ?", v1, v2, s, s + 86400)
    phoenix("DELETE FROM MONITOR_TRACK_DETAIL WHERE START_TIME >= ? AND START_TIME < ?", s, s + 86400)
    phoenix(s"DELETE FROM OBD_MILE_OIL_DAY_$ym WHERE DAY = ?", s)
    Seq((3600, "3", "100", "30.000", MorePositionalReportsTest.obd(1000, 500, 10900)), (3660, "3", "103", "30.009", null),
      (3720, null, null, null, null)).foreach { case (t, status, mile, lat, obd) =>
      upsert("POSITIONAL", "VEHICLE_ID" -> v1, "VTIME" -> (s + t), "STATUS" -> status, "SPEED" -> (if (status == null) null else "40"),
        "GPS_MILE" -> mile, "LONGTITUDE" -> (if (lat == null) null else "104.0"), "LATITUDE" -> lat, "OBD_OBJ" -> obd,
        "PLATE_NUMBER" -> "川A00001")
    }
    Seq(3600 -> "25.000", 3660 -> "25.009").foreach { case (t, lat) =>
      upsert("POSITIONAL", "VEHICLE_ID" -> v2, "VTIME" -> (s + t), "STATUS" -> "x", "SPEED" -> "40", "LONGTITUDE" -> "103.0",
        "LATITUDE" -> lat, "OBD_OBJ" -> "x")
    }
    redis(1) { jedis => Seq(V1, V2).foreach(v => jedis.set(s"$v|$s|p", "1")) }
  }

  /** Runs the transform on the day and gives its end message as "taskId errorNum". */
  def run(transform: String): Seq[String] = {
    input
    val end = "task end: taskId=(\\w+),.* errorNum=(\\d+),.*".r
    logged("com.zw.service.util.DevOpsUtil$")(Services.run("com.zw.service.source.newapi.PositionalHbaseSourceNewAPIBatch",
      "com.zw.service.sink.newapi.HBaseSink", "\"source.advance.day\": 11", "com.zw.service.transform.newapi." + transform))
      .collect { case end(taskId, errors) => s"$taskId errorNum=$errors" }
  }
}

class MorePositionalReportsTest {
  import MorePositionalReportsTest._

  /** The rows of a query, each cut down to the given columns. */
  private def rows(columns: String, sql: String, args: Any*): List[List[AnyRef]] =
    phoenixQuery(sql, args: _*).map(r => columns.split(",").toList.map(c => r(c.trim)))

  @Test
  def accStatsJob(): Unit = {
    run("AccStatsReportTransform")
    // 08:00-08:02 closed by the ACC-off point; 08:03-08:04 closed at its last on-point by the 11-minute gap;
    // 08:15, alone at the end, has no mileage and is dropped
    assertEquals(List(List(t(8, 0), t(8, 2), 120L, 12.3, 104.0, 30.0, "A", 104.0, 30.018, "B", "川A00001"),
      List(t(8, 3), t(8, 4), 60L, 1.0, 104.0, 30.2, "C", 104.0, 30.209, null, "川A00001")),
      rows("OPEN_TIME, CLOSE_TIME, DURATION, MILE, OPEN_LONGITUDE, OPEN_LATITUDE, OPEN_LOCATION, CLOSE_LONGITUDE," +
        " CLOSE_LATITUDE, CLOSE_LOCATION, MONITOR_NAME", "SELECT * FROM ACC_STATS_DETAIL WHERE VEHICLE_ID IN (?, ?)" +
        " AND OPEN_TIME >= ? AND OPEN_TIME < ? ORDER BY OPEN_TIME", v1, v2, s, s + 86400))
    assertEquals(List(List("川A00001", "企业1", "分组1", 2, 180L, 13.3)), rows("MONITOR_NAME, ORG_NAME, GROUP_NAME," +
      " OPEN_NUM, DURATION, MILE", s"SELECT * FROM ACC_STATS_MONITOR_DAY_$ym WHERE DAY = ? AND VEHICLE_ID IN (?, ?)", s, v1, v2))
  }

  @Test
  def obdMileOilJob(): Unit = {
    run("OBDMileOilTransform")
    val columns = "MONITOR_NAME, ORG_NAME, MILE, OIL_WEAR, OIL_WEAR_HUNDRED, UREA_WEAR, UREA_OIL_WEAR, TRAVEL_DAY"
    val v1Day = List("川A00001", "企业1", 250.0, 30.0, 12.0, 10.0, 33.33, 1)
    // V2 has no OBD readings
    assertEquals(List(v1Day), rows(columns, s"SELECT * FROM OBD_MILE_OIL_DAY_$ym WHERE DAY = ? AND MONITOR_ID IN (?, ?)", s, v1, v2))
    assertEquals(List(v1Day :+ 250.0), rows(columns + ", MAX_MILE",
      "SELECT * FROM OBD_MILE_OIL_MONTH WHERE MONTH = ? AND MONITOR_ID IN (?, ?)", month, v1, v2))
  }

  @Test
  def outAreaJob(): Unit = {
    run("OutAreaTotalTimeReportTransform", "com.zw.service.sink.newapi.HBaseSink")
    // V1 was in 四川省 and last outside it at 08:15; V2 never was in its province
    assertEquals(List(List(1, t(8, 15)), List(0, t(9, 25))), List(v1, v2).flatMap(v => rows("IS_OUT, LEAVE_AREA_TIME",
      s"SELECT * FROM LEAVE_AREA_TIME_REPORT_$ym WHERE VEHICLE_ID = ? AND DAY = ?", v, s)))
  }

  @Test
  def trackFullJob(): Unit = {
    run("TrackFullTransform")
    // V1: 1 km steps, a 20.24 km jump from 08:02 to 08:03, then 1 km steps again; V2: 1 km steps
    assertEquals(List(List(t(8, 0), t(8, 2), 0, 2.0, 2.0, "A", "B"), List(t(8, 2), t(8, 3), 1, 0.0, 20.24, "B", "C"),
      List(t(8, 3), t(8, 15), 0, 2.0, 2.0, "C", "D"), List(t(9, 0), t(9, 25), 0, 2.0, 2.0, null, null)),
      List(v1, v2).flatMap(v => rows("START_TIME, END_TIME, CONTINUE_STATUS, TRACK_TOTAL_MILE_FULL, TRACK_TOTAL_MILE," +
        " START_LOCATION, END_LOCATION", "SELECT * FROM MONITOR_TRACK_DETAIL WHERE MONITOR_ID = ? AND START_TIME >= ?" +
        " AND START_TIME < ? ORDER BY START_TIME", v, s, s + 86400)))
    assertEquals(List(List(4.0, 24.24, 16.51, t(8, 0), t(8, 15), "A", "D", "黄色", 1, 0), List(2.0, 2.0, 100.0, t(9, 0),
      t(9, 25), null, null, "黄色", 2, 0)), List(v1, v2).flatMap(v => rows("TRACK_TOTAL_MILE_FULL, TRACK_TOTAL_MILE," +
      " TRACK_FULL_RATE, START_TIME, END_TIME, START_LOCATION, END_LOCATION, PLATE_COLOR, MONITOR_REGION_ID, MONITOR_TYPE",
      s"SELECT * FROM TRACK_MONITOR_DAY_$ym WHERE DAY = ? AND MONITOR_ID = ?", s, v)))
    assertEquals(List(List(4.0, 24.24)), rows(s"${dayCol}F, ${dayCol}T",
      "SELECT * FROM MONITOR_TRACK_MONTH WHERE MONTH = ? AND MONITOR_ID = ?", month, v1))
    val orgs = List(ORG1, ORG2).map(o => getBytesFromUUID(java.util.UUID.fromString(o)))
    assertEquals(List(List("企业1", 4.0, 24.24, 16.51, "区域1"), List("企业2", 2.0, 2.0, 100.0, "区域2")),
      orgs.flatMap(o => rows("GROUP_NAME, TRACK_TOTAL_MILE_FULL, TRACK_TOTAL_MILE, TRACK_FULL_RATE, GROUP_REGION_NAME",
        s"SELECT * FROM TRACK_GROUP_DAY_$ym WHERE DAY = ? AND GROUP_ID = ?", s, o)))
    assertEquals(List(List(4.0, 24.24)), rows(s"${dayCol}F, ${dayCol}T",
      "SELECT * FROM GROUP_TRACK_MONTH WHERE MONTH = ? AND GROUP_ID = ?", month, orgs.head))
    assertEquals(List(List(1, "区域1", 16.51), List(2, "区域2", 100.0)), rows("REGION_ID, REGION_NAME, TRACK_FULL_RATE",
      s"SELECT * FROM TRACK_REGION_DAY_$ym WHERE DAY = ? AND REGION_ID IN (1, 2) ORDER BY REGION_ID", s))
  }

  @Test
  def vehicleOnlineJob(): Unit = {
    run("VehicleOnlineMonthReportTransform")
    // V1 is seen in the 08:00 and 08:10 ten-minute slots, V2 in 09:00, 09:10 and 09:20
    val org1 = getBytesFromUUID(java.util.UUID.fromString(ORG1))
    assertEquals(List(List(20, "川A00001", "企业1", "黄色", "货车")), rows(s"$dayCol, MONITOR_NAME, GROUP_NAME, PLATE_COLOR," +
      " VEHICLE_TYPE", "SELECT * FROM VEHICLE_ONLINE_MONTH WHERE VEHICLE_ID = ? AND GROUP_ID = ? AND MONTH = ?", v1, org1, month))
    assertEquals(List(List(20), List(30)), List(v1, v2).flatMap(v => rows(dayCol,
      "SELECT * FROM MONITOR_ONLINE_MONTH WHERE MONTH = ? AND MONITOR_ID = ?", month, v)))
    assertEquals(List(List(20, "企业1"), List(30, "企业2")), List(ORG1, ORG2).flatMap(o => rows(s"$dayCol, GROUP_NAME",
      "SELECT * FROM GROUP_ONLINE_MONTH WHERE MONTH = ? AND GROUP_ID = ?", month, getBytesFromUUID(java.util.UUID.fromString(o)))))
    assertEquals(List(List(50, "四川省", "成都市", "武侯区")), rows(s"$dayCol, PROVINCE, CITY, COUNTY", "SELECT * FROM" +
      " AREA_ONLINE_MONTH WHERE MONTH = ? AND PROVINCE_ID = '51' AND CITY_ID = '51' AND COUNTY_ID = '01'", month))
  }

  @Test
  def workingReportJob(): Unit = {
    run("WorkingReportTransform")
    // output 80 (voltage): the reported positions 1 1 2 2 2 | 1, split by the 11-minute gap before 08:15;
    // output 81 (fluctuation, 2 points, thresholds 1.0 and 5.0): work, stop (check data 0), work (speed 10 over
    // the idle window of the 0.5 fluctuation at 08:04), idle
    assertEquals(List(List("川A00001", "企业1", 120L, 120L, 0L, 0L, 180L, 0L, 60L, 0L)), rows("MONITOR_NAME, ORG_NAME," +
      " WORK_TIME_ONE, AWAIT_TIME_ONE, STOP_TIME_ONE, STOP_MOVE_TIME_ONE, WORK_TIME_TWO, AWAIT_TIME_TWO, STOP_TIME_TWO," +
      s" STOP_MOVE_TIME_TWO", s"SELECT * FROM WORKING_REPORT_$ym WHERE DAY = ? AND VEHICLE_ID IN (?, ?)", s, v1, v2))
    assertEquals(List(List(t(8, 0), 1, 1, t(8, 2), 120L), List(t(8, 0), 2, 1, t(8, 2), 120L), List(t(8, 2), 1, 2, t(8, 4), 120L),
      List(t(8, 2), 2, 0, t(8, 3), 60L), List(t(8, 3), 2, 1, t(8, 4), 60L), List(t(8, 4), 2, 2, t(8, 4), 0L)),
      rows("START_TIME, SENSOR_SEQ, WORK_STATUS, END_TIME, DURATION", s"SELECT * FROM WORKING_DETAIL_$ym WHERE" +
        " MONITOR_ID IN (?, ?) AND START_TIME >= ? AND START_TIME < ? ORDER BY START_TIME, SENSOR_SEQ", v1, v2, s, s + 86400))
  }

  @Test
  def vehiclesThatFailAreCountedAndTheOthersStillReported(): Unit = {
    // V2's status and OBD record are no numbers: each job counts it once in its end message
    assertEquals(Seq("A01012 errorNum=1"), Day11.run("OBDMileOilTransform"))
    assertEquals(Seq("A01001 errorNum=1"), Day11.run("VehicleMileReportTransform"))
    val (s, ym) = (Day11.s, Day11.ym)
    // V1's one OBD reading gives a day without mileage, and so without rates
    assertEquals(List(List(0.0, 0.0, null, null, 0)), rows("MILE, OIL_WEAR, OIL_WEAR_HUNDRED, UREA_OIL_WEAR, TRAVEL_DAY",
      s"SELECT * FROM OBD_MILE_OIL_DAY_$ym WHERE DAY = ? AND MONITOR_ID = ?", s, v1))
    // V1's drive from 100 to 103 ends at its last point, which has no status
    assertEquals(List(List(3.0)), rows("DAY" + new DateTime(s * 1000).getDayOfMonth, "SELECT * FROM VEHICLE_MILE_MONTH WHERE" +
      " VEHICLE_ID = ? AND MONTH = ?", v1, new DateTime(s * 1000).withDayOfMonth(1).getMillis / 1000))
  }

  @Test
  def trackFullEndsWithTheLastSegmentOfEachVehicle(): Unit = {
    Day11.run("TrackFullTransform")
    val s = Day11.s
    // V1's last point has no coordinates, V2 has only two points
    assertEquals(List(List(s + 3600, s + 3660, 0, 1.0), List(s + 3600, s + 3660, 0, 1.0)), List(v1, v2).flatMap(v =>
      rows("START_TIME, END_TIME, CONTINUE_STATUS, TRACK_TOTAL_MILE", "SELECT * FROM MONITOR_TRACK_DETAIL WHERE MONITOR_ID = ?" +
        " AND START_TIME >= ? AND START_TIME < ?", v, s, s + 86400)))
  }
}
