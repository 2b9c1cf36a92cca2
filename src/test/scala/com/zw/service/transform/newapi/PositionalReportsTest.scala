/*
 * Checks the day reports of several positional transforms against one shared day of positions for
 * two vehicles. Day7 writes that day once through its lazy written value, and run pushes it
 * through the positional batch source and the HBase sink with a named transform. row and check
 * then read back one vehicle's day row and compare only the columns a test names. The expected
 * mileage, time and count figures below follow from the nine V1 points four minutes apart and the
 * four V2 points described above Day7.
 */
package com.zw.service.transform.newapi

import java.util.UUID

import com.zw.Services._
import com.zw.platform.util.common.UuidUtils.getBytesFromUUID
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
  * The positions of day 7 that every job test here reads, written once.
  *
  * V1 drives from 08:00 (A地, GPS mile 100) to B地 (106, 8 min), stops 8 min (fuel 20 added), drives to C地
  * (112.5, 8 min; ACC off there) and stands 8 min; a point every 4 min, over speed (alarm bit 1) at 08:04 and
  * 08:20, tank 60 at the start and 75 at the end. V2 stands at D地 from 09:00, ACC off, with a one-hour gap
  * before its last point. Neither has a mileage sensor (MILEAGE_SPEED and MILEAGE_TOTAL 0).
  */
object Day7 {
  val day: DateTime = com.zw.Services.day(7)
  /**
   * S is the start of this day in epoch seconds, the unit of VTIME and of the DAY keys; T1 and T2
   * are 08:00 and 09:00, where the V1 and V2 points begin.
   */
  val S: Long = day.getMillis / 1000
  val T1: Long = S + 8 * 3600
  val T2: Long = S + 9 * 3600
  /**
   * Suffix of the monthly tables, such as TRAVEL_DETAIL_REPORT_yyyyMM, that row and the tests
   * query.
   */
  val month: String = day.toString("yyyyMM")

  /**
   * Local date-time text of an epoch-second value, the form the reports keep in FIRST_DATA_TIME
   * and the *_DATE_TIME columns.
   */
  def time(t: Long): String = new DateTime(t * 1000).toString("yyyy-MM-dd HH:mm:ss")

  /**
   * Lazy, so the fixture and the points are written once however many tests call run or read
   * written, and every test reads the same rows.
   */
  lazy val written: Unit = {
    fixture
    // Clears both vehicles' points of the day first, so points left by an earlier run cannot add
    // to the counts.
    phoenix("DELETE FROM POSITIONAL WHERE VEHICLE_ID IN (?, ?) AND VTIME >= ? AND VTIME < ?",
      getBytesFromUUID(V1), getBytesFromUUID(V2), S, S + 86400)
    // The base map fills the columns every point shares, copies the shown coordinates into the
    // original ones and puts the city in RESERVE; since Map ++ keeps the right-hand value, an
    // extra such as ALARM -> 2 replaces the default 0.
    def point(v: UUID, t: Long, status: String, speed: String, mile: String, oil: String, lon: String, lat: String,
              address: String, city: String, extra: (String, Any)*): Unit =
      upsert("POSITIONAL", (Map("VEHICLE_ID" -> getBytesFromUUID(v), "VTIME" -> t, "STATUS" -> status, "SPEED" -> speed,
        "GPS_MILE" -> mile, "TOTAL_OILWEAR_ONE" -> oil, "LONGTITUDE" -> lon, "LATITUDE" -> lat,
        "ORIGINAL_LONGTITUDE" -> lon, "ORIGINAL_LATITUDE" -> lat, "ADDRESS" -> address, "RESERVE" -> city,
        "ALARM" -> "0", "PLATE_NUMBER" -> "P", "MILEAGE_SPEED" -> 0.0, "MILEAGE_TOTAL" -> 0.0) ++ extra).toSeq: _*)
    // V1 moves 100 -> 103 -> 106 from 08:00 to 08:08, with GPS mile and fuel total rising
    // together; 08:04 carries alarm 2.
    point(V1, T1, "3", "40", "100.0", "50.0", "104.0", "30.6", "A地", "成都市", "OIL_TANK_ONE" -> "60")
    point(V1, T1 + 240, "3", "40", "103.0", "50.5", "104.02", "30.62", "A地", "成都市", "ALARM" -> "2")
    // 08:08 to 08:16 at speed 0 is the first stop, 480 s long, with mileage and fuel unchanged.
    point(V1, T1 + 480, "3", "0", "106.0", "51.0", "104.05", "30.65", "B地", "成都市")
    point(V1, T1 + 720, "3", "0", "106.0", "51.0", "104.05", "30.65", "B地", "成都市", "FUEL_AMOUNT_ONE" -> "20")
    // Speed 50 at 08:16 starts the second drive, 106 -> 110 -> 112.5, which reaches C地 at 08:24
    // with STATUS 2.
    point(V1, T1 + 960, "3", "50", "106.0", "51.0", "104.05", "30.65", "B地", "成都市")
    point(V1, T1 + 1200, "3", "50", "110.0", "51.4", "104.1", "30.7", "B地", "德阳市", "ALARM" -> "2")
    // 08:24 to 08:32 at speed 0 is the second 480 s stop; 08:32 is the last point, 1920 s after
    // the first.
    point(V1, T1 + 1440, "2", "0", "112.5", "51.8", "104.15", "30.75", "C地", "德阳市")
    point(V1, T1 + 1680, "2", "0", "112.5", "51.8", "104.15", "30.75", "C地", "德阳市")
    point(V1, T1 + 1920, "2", "0", "112.5", "51.8", "104.15", "30.75", "C地", "德阳市", "OIL_TANK_ONE" -> "75")
    // V2's points at 09:00, 09:04, 09:08 and 10:00 never move, leaving 3120 s between the third
    // and the last.
    Seq(0, 240, 480, 3600).foreach(t => point(V2, T2 + t, "0", "0", "500.0", "9.0", "104.2", "30.8", "D地", "成都市"))
    redis(1) { jedis => Seq(V1, V2).foreach(v => jedis.set(s"$v|$S|p", "1")) }
  }

  /**
   * Forces written before the batch, then runs the positional source with source.advance.day 7,
   * the named transform and the HBase sink.
   */
  def run(transform: String): Unit = {
    written
    com.zw.Services.run("com.zw.service.source.newapi.PositionalHbaseSourceNewAPIBatch", "com.zw.service.sink.newapi.HBaseSink",
      "\"source.advance.day\": 7", "com.zw.service.transform.newapi." + transform)
  }

  /** The day row of a vehicle in a U + BIGINT(day) keyed monthly table. */
  def row(table: String, v: UUID): Map[String, AnyRef] =
    // head fails the test when the transform wrote no day row for the vehicle.
    phoenixQuery(s"SELECT * FROM ${table}_$month WHERE VEHICLE_ID = ? AND DAY = ?", getBytesFromUUID(v), S).head

  def check(expected: Map[String, Any], row: Map[String, AnyRef]): Unit =
    // filterKeys keeps just the expected columns, so other columns are ignored, while a missing or
    // differing one fails the equality.
    assertEquals(expected, row.filterKeys(expected.keySet).toMap)
}

class PositionalReportsTest {

  import Day7._

  @Test
  def mileageReportSumsTheTravelSegments(): Unit = {
    run("MileageReportTransform")
    // 12.5 is 112.5 - 100 and 1.8 is 51.8 - 50.0; the two 480 s drives, 08:00-08:08 and
    // 08:16-08:24, give 960 s and 2 trips, all counted as device figures.
    check(Map("MONITOR_NAME" -> "川A00001", "PLATE_COLOR" -> "黄色", "GROUP_NAME" -> "企业1", "ASSIGNMENT_NAME" -> "分组1",
      "MONITOR_TYPE" -> "货车", "MILEAGE" -> 12.5, "OIL_WEAR" -> 1.8, "TRAVEL_TIME" -> 960, "TRAVEL_NUM" -> 2,
      "SENSOR_FLAG" -> 0, "DEVICE_MILE" -> 12.5, "DEVICE_TRAVEL_TIME" -> 960, "DEVICE_TRAVEL_NUM" -> 2,
      "SENSOR_MILE" -> 0.0, "SENSOR_TRAVEL_TIME" -> 0, "SENSOR_TRAVEL_NUM" -> 0), row("TRAVLLED_DISTANCE_REPORT", V1))
    // V2 never moves, so its row has zero mileage, time and trips.
    check(Map("MILEAGE" -> 0.0, "TRAVEL_TIME" -> 0, "TRAVEL_NUM" -> 0), row("TRAVLLED_DISTANCE_REPORT", V2))
  }

  @Test
  def mileageStatisticTakesTheFirstAndLastPointsAndTheFuel(): Unit = {
    run("MileageStatisticTransform")
    // START and END are the first and last points, 08:00 and 08:32; FUEL_AMOUNT 20 is the one
    // refuel at 08:12, and MILEAGE stays null without a mileage sensor.
    check(Map("START_TIME" -> T1, "END_TIME" -> (T1 + 1920), "START_LON" -> "104.0", "START_LAT" -> "30.6",
      "END_LON" -> "104.15", "END_LAT" -> "30.75", "GPS_MILE" -> 12.5, "MILEAGE" -> null, "SENSOR_FLAG" -> 0,
      "FUEL_AMOUNT" -> 20.0, "FUEL_SPILL" -> null, "OIL_TANK" -> 5.0, "MONITOR_NAME" -> "川A00001", "GROUP_NAME" -> "企业1"),
      row("MILEAGE_STATISTIC", V1))
    // V2 ends at its 10:00 point after the gap; with no tank or refuel readings, its fuel columns
    // stay null.
    check(Map("START_TIME" -> T2, "END_TIME" -> (T2 + 3600), "GPS_MILE" -> 0.0, "FUEL_AMOUNT" -> null, "OIL_TANK" -> null),
      row("MILEAGE_STATISTIC", V2))
  }

  @Test
  def parkingCountsTheStopsOfFiveMinutesOrMore(): Unit = {
    run("ParkingTransform")
    // Two stops of 480 s each, at B地 08:08-08:16 and C地 08:24-08:32, give 960 s and 2 stops; the
    // location is that of the later stop, C地.
    check(Map("MONITOR_NAME" -> "川A00001", "GROUP_NAME" -> "分组1", "EMPLOYEE" -> "张三", "PHONE" -> null,
      "STOP_TIME" -> 960, "STOP_NUM" -> 2, "STOP_LOCATION" -> "C地", "STOP_MILE" -> 0.0, "SENSOR_FLAG" -> 0,
      "DEVICE_STOP_TIME" -> 960, "DEVICE_STOP_NUM" -> 2, "DEVICE_STOP_LOCATION" -> "C地",
      // the sensor speed is 0 all day: one stop from the first point to the last
      "SENSOR_STOP_TIME" -> 1920, "SENSOR_STOP_NUM" -> 1, "SENSOR_STOP_LOCATION" -> "C地"), row("STOPPED_REPORT", V1))
    // V2 stands from 09:00 to 10:00, one stop of 3600 s.
    check(Map("STOP_TIME" -> 3600, "STOP_NUM" -> 1, "STOP_LOCATION" -> "D地"), row("STOPPED_REPORT", V2))
  }

  @Test
  def travelDetailWritesOneRowPerDriveAndDropsTheDaysOldRows(): Unit = {
    written
    val table = s"TRAVEL_DETAIL_REPORT_$month"
    // Plants a row of this day under KEY_SENSOR_FLAG 1, with START_TIME in milliseconds as this
    // table keeps it; the size check below requires the run to remove it.
    upsert(table, "MONITOR_ID" -> getBytesFromUUID(V1), "KEY_SENSOR_FLAG" -> 1, "START_TIME" -> (S + 60) * 1000, "PLATE_NUMBER" -> "old")
    run("TravelDetailReportTransform")
    // The bounds are the day in milliseconds, to match START_TIME in this table.
    val rows = phoenixQuery(s"SELECT * FROM $table WHERE MONITOR_ID IN (?, ?) AND START_TIME >= ? AND START_TIME < ? ORDER BY START_TIME",
      getBytesFromUUID(V1), getBytesFromUUID(V2), S * 1000, (S + 86400) * 1000)
    assertEquals(2, rows.size)
    // First drive, 08:00-08:08: 480 s, shown as 0小时8分0秒, mile 106 - 100 = 6.0 and fuel 51.0 - 50.0
    // = 1.0.
    check(Map("KEY_SENSOR_FLAG" -> 0, "START_TIME" -> T1 * 1000, "END_TIME" -> (T1 + 480) * 1000, "START_DATE_TIME" -> time(T1),
      "END_DATE_TIME" -> time(T1 + 480), "TRAVEL_NUM" -> 480, "TRAVEL_TIME_STR" -> "0小时8分0秒", "TOTAL_GPS_MILE" -> 6.0,
      "ACCUMULATED_GPS_MILE" -> 6.0, "TOTAL_OIL_WEAR_ONE" -> 1.0, "START_LOCATION" -> "A地", "END_LOCATION" -> "B地",
      "PLATE_NUMBER" -> "川A00001", "SENSOR_FLAG" -> 0), rows.head)
    // Second drive, 08:16-08:24: mile 112.5 - 106 = 6.5, accumulated 6.0 + 6.5 = 12.5, and fuel
    // 51.8 - 51.0 = 0.8.
    check(Map("START_TIME" -> (T1 + 960) * 1000, "END_TIME" -> (T1 + 1440) * 1000, "TOTAL_GPS_MILE" -> 6.5,
      "ACCUMULATED_GPS_MILE" -> 12.5, "TOTAL_OIL_WEAR_ONE" -> 0.8, "START_LOCATION" -> "B地", "END_LOCATION" -> "C地"), rows(1))
  }

  @Test
  def vehicleMileWritesTheDayColumnOfTheMonthRow(): Unit = {
    run("VehicleMileReportTransform")
    // MONTH is the first of the month in epoch seconds, and each day of the month has its own DAYn
    // column.
    def monthRow(v: UUID, org: String) = phoenixQuery("SELECT * FROM VEHICLE_MILE_MONTH WHERE VEHICLE_ID = ? AND GROUP_ID = ? AND MONTH = ?",
      getBytesFromUUID(v), getBytesFromUUID(UUID.fromString(org)), day.withDayOfMonth(1).getMillis / 1000).head
    val column = "DAY" + day.getDayOfMonth
    // from the first to the last moving point of each drive: 103 - 100 and 110 - 106
    check(Map(column -> 7.0, "MONITOR_NAME" -> "川A00001", "GROUP_NAME" -> "企业1", "PLATE_COLOR" -> "黄色",
      "VEHICLE_TYPE" -> "货车"), monthRow(V1, ORG1))
    check(Map(column -> 0.0), monthRow(V2, ORG2))
  }

  @Test
  def hbaseDataGivesTheIntegratedDayFigures(): Unit = {
    run("HbaseDataTransform")
    // Online from 08:00 to 08:32 is one session of 1920 s; the two ALARM 2 points at 08:04 and
    // 08:24 give 2 overspeeds and 2 alarms; the travel and stop figures equal those of the mileage
    // and parking reports.
    check(Map("PLATE_NUMBER" -> "P", "ONLINE_COUNT" -> 1, "ONLINE_DURATION" -> 1920, "FIRST_DATA_TIME" -> time(T1),
      "OVER_SPEED_TIMES" -> 2, "ALARM_TIMES" -> 2, "SENSOR_FLAG" -> 0, "GPS_MILE" -> 12.5,
      "TRAVEL_MILE" -> 12.5, "TRAVEL_TIME" -> 960, "TRAVEL_TIMES" -> 2, "DOWN_MILE" -> 0.0, "DOWN_TIME" -> 960, "DOWN_TIMES" -> 2,
      "DEVICE_MILE" -> 12.5, "DEVICE_TRAVEL_TIMES" -> 2, "DEVICE_DOWN_TIME" -> 960,
      "SENSOR_TRAVEL_TIMES" -> 0, "SENSOR_DOWN_TIME" -> 1920, "SENSOR_DOWN_TIMES" -> 1), row("INTEGRATED_STATISTICS", V1))
    // the gap of 3120 s before the last point starts a second online session
    check(Map("ONLINE_COUNT" -> 2, "ONLINE_DURATION" -> 480, "FIRST_DATA_TIME" -> (time(T2) + "," + time(T2 + 3600)),
      "GPS_MILE" -> 0.0, "TRAVEL_TIMES" -> 0, "DOWN_TIME" -> 3600, "DOWN_TIMES" -> 1), row("INTEGRATED_STATISTICS", V2))
  }

  @Test
  def hotSpotCountsThePointsPerCityWithTheVehiclesExtremes(): Unit = {
    run("HotSpotTransform")
    // V1's rows of the day, one per city in RESERVE.
    val rows = phoenixQuery(s"SELECT * FROM POSITION_STATISTIC_$month WHERE VEHICLE_ID = ? AND DAY = ? ORDER BY ADDRESS",
      getBytesFromUUID(V1), S)
    // The five points from 08:00 to 08:16 are in 成都市 and the four from 08:20 to 08:32 in 德阳市.
    assertEquals(Map("德阳市" -> 4, "成都市" -> 5), rows.map(r => r("ADDRESS") -> r("ADDR_COUNT")).toMap)
    // Every city row carries the vehicle's extremes over the whole day, not the city's: west and
    // south at the 08:00 point, east and north at C地.
    rows.foreach(r => check(Map("LONGTITUDE_WEST" -> "104.0", "LATITUDE_WEST" -> "30.6", "LONGTITUDE_EAST" -> "104.15",
      "LATITUDE_EAST" -> "30.75", "LONGTITUDE_NORTH" -> "104.15", "LATITUDE_NORTH" -> "30.75", "LONGTITUDE_SOUTH" -> "104.0",
      "LATITUDE_SOUTH" -> "30.6"), r))
    // V2's four points all lie in 成都市 at longitude 104.2.
    check(Map("ADDRESS" -> "成都市", "ADDR_COUNT" -> 4, "LONGTITUDE_EAST" -> "104.2"), row("POSITION_STATISTIC", V2))
  }
}
