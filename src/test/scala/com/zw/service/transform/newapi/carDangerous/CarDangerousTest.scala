/*
 * Integration tests for the day jobs of the carDangerous transforms and the jobs that read their
 * output. Each test seeds Phoenix tables through `input`, or through `fixture` and `upsert`. It
 * then runs a source class, the HBase sink and a transform by class name, with the day set by
 * `day`, and reads result rows back with `row` to compare columns through `check`. Times are
 * offsets from `d0`, the start of the processed day: positional, stored-location and polling times
 * are in seconds, issue times in milliseconds. Some tests chain two runs, so the second job reads
 * what the first one wrote.
 */
package com.zw.service.transform.newapi.carDangerous

import java.util.UUID

import com.zw.Services._
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.Positional
import com.zw.util.TimeUtil
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/**
  * The carDangerous jobs on day 14 (D0), with stored last locations of day 15. V1 has valid fixes at
  * 01:00 (104,30), 02:00 (104,30.5) (55.6 km on) and 02:05 (104,31) (55.6 km in 5 minutes), then an invalid
  * one far away; V2 has a stored last location of 23:00 the day before at (104,31), valid fixes at 08:00
  * (104,30) and 10:00 (104.1,30) (9.6 km on); UNBOUND has only a stored location.
  */
object CarDangerousTest {
  val pkg = "com.zw.service.transform.newapi.carDangerous."
  val sourcePkg = "com.zw.service.source.newapi."
  val day = "\"source.advance.day\": 14"
  /**
   * Start of the processed day in epoch seconds (the month value below multiplies it by 1000 for
   * Joda); every seeded time is d0 plus an offset, so d0 + 3600 is 01:00.
   */
  val d0: Long = TimeUtil.getAdvanceDayTime(14).toLong
  /**
   * Six-digit year-and-month suffix of the monthly tables queried below, such as GATHER_STATUS_$ym
   * and ISSUE_MESSAGE_STATS_$ym.
   */
  val ym: String = new DateTime(d0 * 1000).toString("yyyyMM")

  def id(v: UUID): Array[Byte] = UuidUtils.getBytesFromUUID(v)

  /**
   * Lazy, so the seeding runs only once, on the first test that touches it, and later tests reuse
   * the same rows; the Unit value only triggers it.
   */
  lazy val input: Unit = {
    fixture
    // Redis database 1 gets a key made of vehicle, day start and "p" for V1, V2 and V4 only;
    // UNBOUND, which has no positions, gets none.
    redis(1) { jedis => Seq(V1, V2, V4).foreach(v => jedis.set(s"$v|$d0|p", "1")) }
    def pos(v: UUID, t: Long, lon: String, lat: String, speed: String, satellites: String, invalid: Int): Unit =
      upsert("POSITIONAL", "VEHICLE_ID" -> id(v), "VTIME" -> (d0 + t), "LONGTITUDE" -> lon, "LATITUDE" -> lat,
        "SPEED" -> speed, "SATELLITE_NUMBER" -> satellites, "LOCATION_STATUS" -> 1, "INVALID" -> invalid)
    // V1 at 01:00 and 02:00 is one hour and 0.5° of latitude (about 55.6 km) apart; 02:00 to 02:05
    // covers the same distance in 5 minutes.
    pos(V1, 3600, "104.00", "30.00", "60", "5", 1)
    pos(V1, 7200, "104.00", "30.50", "70", "5", 1)
    pos(V1, 7500, "104.00", "31.00", "80", "5", 1)
    // With 2 satellites this 02:30 position fails the three-satellite rule checked by checkVaild,
    // so its jump to 105,31 counts for nothing below.
    pos(V1, 9000, "105.00", "31.00", "0", "2", 0)
    pos(V2, 28800, "104.00", "30.00", "50", "5", 1)
    pos(V2, 36000, "104.10", "30.00", "55", "5", 1)
    // V4, without a plate colour, drives as V1 does to 02:00
    pos(V4, 3600, "104.00", "30.00", "60", "5", 1)
    pos(V4, 7200, "104.00", "30.50", "70", "5", 1)
    // Stored rows belong to the day before (d0 - 86400), the row the last-location and
    // displacement jobs start from.
    def last(v: UUID, name: String, location: String, t: Long, speed: String): Unit =
      upsert("LAST_VALID_LOCATION_OFFLINE", "DAY" -> (d0 - 86400), "MONITOR_ID" -> id(v), "MONITOR_NAME" -> name,
        "LAST_LOCATION" -> location, "LAST_TIME" -> t, "LAST_SPEED" -> speed)
    last(V2, "川A00002", "104.00,31.00", d0 - 3600, "40")
    // UNBOUND has no positions at all, so this stored row is its only data for day d0.
    last(UNBOUND, "川A00003", "103.00,29.00", d0 - 7200, "10")
  }

  /**
   * Looks up a result row by its day or time column and monitor; the first match is used, and no
   * match fails at head.
   */
  def row(table: String, keyColumn: String, key: Long, v: UUID): Map[String, AnyRef] =
    phoenixQuery(s"SELECT * FROM $table WHERE $keyColumn = ? AND MONITOR_ID = ?", key, id(v)).head

  /** The given columns of a row; numbers compare by value. */
  def check(row: Map[String, AnyRef], expected: (String, Any)*): Unit =
    // Scala == compares boxed numbers by value, so an expected Int matches a Long column and null
    // matches null; a column missing from the row throws.
    expected.foreach { case (column, value) => assertTrue(value == row(column), s"$column: $value <> ${row(column)}") }

  val names = Map(V1 -> "川A00001", V2 -> "川A00002")
  val groups = Map(V1 -> "企业1", V2 -> "企业2")
  // V1's monitor config; its organisation is the group name
  val vehicleColumns = Seq("PLATE_COLOR" -> 2, "MONITOR_TYPE" -> "货车", "GROUP_NAME" -> "企业1")
}

class CarDangerousTest {

  import CarDangerousTest._

  @Test
  def lastValidLocationMergesTheStoredDayBeforeAndCarriesItForward(): Unit = {
    input
    // run takes the source class, the sink class, the config fragment and the transform class, in
    // that order.
    run(sourcePkg + "PositionalHbaseSourceNewAPIBatch", "com.zw.service.sink.newapi.HBaseSink", day, pkg + "LastPositionalTransform")
    val table = "LAST_VALID_LOCATION_OFFLINE"
    // the invalid fix of 02:30 is not V1's last location
    check(row(table, "DAY", d0, V1), "MONITOR_NAME" -> "川A00001", "LAST_LOCATION" -> "104.00,31.00",
      "LAST_TIME" -> (d0 + 7500), "LAST_SPEED" -> "80")
    check(row(table, "DAY", d0, V2), "MONITOR_NAME" -> "川A00002", "LAST_LOCATION" -> "104.10,30.00",
      "LAST_TIME" -> (d0 + 36000), "LAST_SPEED" -> "55")
    // With no positions, UNBOUND's stored row is carried into day d0 unchanged, keeping its time
    // of 22:00 the day before.
    check(row(table, "DAY", d0, UNBOUND), "MONITOR_NAME" -> "川A00003", "LAST_LOCATION" -> "103.00,29.00",
      "LAST_TIME" -> (d0 - 7200), "LAST_SPEED" -> "10")
  }

  @Test
  def validAndInvalidFixesAreCountedPerVehicle(): Unit = {
    input
    run(sourcePkg + "PositionalHbaseSourceNewAPIBatch", "com.zw.service.sink.newapi.HBaseSink", day, pkg + "PositionalVaildTransform")
    // V1 has 3 valid positions plus the 02:30 one, which gives TOTAL 4, POS_VALID 3 and
    // POS_INVALID 1; INTERRUPT and OFFLINE_DISPLACE are expected as 0 from this transform.
    check(row("LOCATION_STATS_DETAIL", "DAY", d0, V1), vehicleColumns ++ Seq("MONITOR_NAME" -> "川A00001",
      "INVALID" -> 1, "TOTAL" -> 4, "POS_INVALID" -> 1, "POS_VALID" -> 3, "INTERRUPT" -> 0, "OFFLINE_DISPLACE" -> 0): _*)
    check(row("LOCATION_STATS_DETAIL", "DAY", d0, V2), "MONITOR_NAME" -> "川A00002", "GROUP_NAME" -> "企业2",
      "INVALID" -> 0, "TOTAL" -> 2, "POS_INVALID" -> 0, "POS_VALID" -> 2)
    check(row("LOCATION_STATS_DETAIL", "DAY", d0, V4), "MONITOR_NAME" -> "川A00004", "PLATE_COLOR" -> null, "TOTAL" -> 2, "POS_VALID" -> 2)
  }

  @Test
  def gapsOfTenMinutesOrMoreAreInterruptionsAndAreCounted(): Unit = {
    input
    run(sourcePkg + "PositionalHbaseSourceNewAPIBatch", "com.zw.service.sink.newapi.HBaseSink", day, pkg + "LocationInterruptDetailTransform")
    // Each vehicle's interruptions of day d0 in start order; INTERRUPT_TIME is END_TIME minus
    // START_TIME in seconds.
    def gaps(v: UUID) = phoenixQuery("SELECT START_TIME, INTERRUPT_TIME, END_TIME, START_LOCATION, END_LOCATION " +
      "FROM LOCATION_INTERRUPT_DETAIL WHERE START_TIME >= ? AND START_TIME < ? AND MONITOR_ID = ? ORDER BY START_TIME",
      d0, d0 + 86400, id(v)).map(r => (r("START_TIME"), r("INTERRUPT_TIME"), r("END_TIME"), r("START_LOCATION"), r("END_LOCATION")))
    // the day's bounds carry no location; 5 minutes are no gap, and the invalid fix of 02:30 does not end one
    assertEquals(List((d0, 3600L, d0 + 3600, null, "104.00,30.00"),
      (d0 + 3600, 3600L, d0 + 7200, "104.00,30.00", "104.00,30.50"),
      (d0 + 7500, 78900L, d0 + 86400, "104.00,31.00", null)), gaps(V1))
    // V2 has gaps from 00:00 to 08:00 (28800 s), 08:00 to 10:00 (7200 s) and 10:00 to midnight
    // (50400 s), as V1's last gap runs 86400 - 7500 = 78900 s; the stored location of the day
    // before never becomes a start location.
    assertEquals(List((d0, 28800L, d0 + 28800, null, "104.00,30.00"), (d0 + 28800, 7200L, d0 + 36000, "104.00,30.00", "104.10,30.00"),
      (d0 + 36000, 50400L, d0 + 86400, "104.10,30.00", null)), gaps(V2))
    check(row("LOCATION_INTERRUPT_DETAIL", "START_TIME", d0, V1), ("MONITOR_NAME" -> "川A00001") +: vehicleColumns: _*)

    // The second run reads the details just written back from HBase and counts them per vehicle
    // into LOCATION_STATS_DETAIL.
    run(sourcePkg + "LocationInterruptDetailHbaseSource", "com.zw.service.sink.newapi.HBaseSink", day, pkg + "LocationStatsInterruptCntTransform")
    check(row("LOCATION_STATS_DETAIL", "DAY", d0, V1), "INTERRUPT" -> 3)
    check(row("LOCATION_STATS_DETAIL", "DAY", d0, V2), "INTERRUPT" -> 3)
  }

  @Test
  def aJumpOfFiftyKilometresAfterHalfAnHourIsAnOfflineDisplacement(): Unit = {
    input
    run(sourcePkg + "PositionalHbaseSourceNewAPIBatch", "com.zw.service.sink.newapi.HBaseSink", day, pkg + "OfflineDisplaceDetailTransform")
    val table = "OFFLINE_DISPLACE_DETAIL"
    val v1 = row(table, "END_TIME", d0 + 7200, V1)
    // V1's jump from 01:00 to 02:00: the start time, speed and location are those of the 01:00
    // position.
    check(v1, vehicleColumns ++ Seq("MONITOR_NAME" -> "川A00001", "START_TIME" -> (d0 + 3600), "SPEED" -> "60",
      "LEVEL" -> "1", "DATA_STATUS" -> "正常", "START_LONLAT" -> "104.00,30.00", "END_LONLAT" -> "104.00,30.50"): _*)
    assertEquals(55600.9, v1("DISPLACE_MILE").asInstanceOf[Double], 0.1)
    // V2 moved from its stored last location of the day before
    val v2 = row(table, "END_TIME", d0 + 28800, V2)
    // The start comes from the stored row (LAST_TIME, LAST_SPEED, LAST_LOCATION), nine hours
    // before the 08:00 position and one degree of latitude away, hence 111201.8 m.
    check(v2, "START_TIME" -> (d0 - 3600), "SPEED" -> "40", "START_LONLAT" -> "104.00,31.00", "END_LONLAT" -> "104.00,30.00")
    assertEquals(111201.8, v2("DISPLACE_MILE").asInstanceOf[Double], 0.1)
    check(row(table, "END_TIME", d0 + 7200, V4), "MONITOR_NAME" -> "川A00004", "PLATE_COLOR" -> null, "START_TIME" -> (d0 + 3600))
    // 55.6 km in 5 minutes, 9.6 km in 2 hours and the invalid fix give none
    assertEquals(2, phoenixQuery(s"SELECT END_TIME FROM $table WHERE END_TIME >= ? AND END_TIME < ? AND MONITOR_ID IN (?, ?)",
      d0, d0 + 86400, id(V1), id(V2)).size)

    // the details read back per vehicle: each gets its gather status of the day
    run(sourcePkg + "OfflineDisplaceDetailHbaseSource", "com.zw.service.sink.newapi.HBaseSink", day,
      "com.zw.service.transform.newapi.GatherStatusTransform")
    assertEquals(List("1", "1"), phoenixQuery(s"SELECT STATUS FROM GATHER_STATUS_$ym WHERE DAY = ? AND VEHICLE_ID IN (?, ?)",
      d0, id(V1), id(V2)).map(_("STATUS")))
  }

  @Test
  def aFixIsValidWithThreeSatellitesAndLocationStatusOne(): Unit = {
    def fix(satellites: String, status: Integer): Positional = {
      val p = new Positional
      p.setSatelliteNumber(satellites)
      p.setLocationStatus(status)
      p
    }
    assertTrue(CarDangerUtils.checkVaild(fix("3", 1)))
    assertFalse(CarDangerUtils.checkVaild(fix("2", 1)))
    // Location status 0 fails even with 12 satellites, and a null count is rejected without
    // throwing.
    assertFalse(CarDangerUtils.checkVaild(fix("12", 0)))
    assertFalse(CarDangerUtils.checkVaild(fix(null, 1)))
  }

  @Test
  def messageIssuesAreCountedBySuccessFailureAndManualOrSystem(): Unit = {
    fixture
    val ms = d0 * 1000
    // The expected counts below show that type 1 counts as manual and 0 as system, and that status
    // 0 is a success and 1 a failure.
    def issue(v: UUID, t: Long, issueType: Int, status: Int, name: String): Unit =
      upsert("ISSUE_MESSAGE_DETAIL", "ISSUE_TIME" -> (ms + t), "ISSUE_TYPE" -> issueType, "ISSUE_STATUS" -> status,
        "MONITOR_ID" -> id(v), "MONITOR_NAME" -> name, "PLATE_COLOR" -> 2, "MONITOR_TYPE" -> "货车", "GROUP_NAME" -> groups(v))
    issue(V1, 3600000, 1, 0, names(V1))
    issue(V1, 7200000, 0, 1, names(V1))
    // a record without the monitor name: the name comes from the others
    issue(V1, 10800000, 0, 0, null)
    issue(V2, 14400000, 1, 1, names(V2))
    run(sourcePkg + "MsgIssueHbaseSource", "com.zw.service.sink.newapi.HBaseSink", day, pkg + "MsgIssueStatTransform")
    val table = s"ISSUE_MESSAGE_STATS_$ym"
    // V1's statuses 0, 1, 0 give SUCCESS 2 and FAIL 1: one manual success, one system failure and
    // one system success, TOTAL 3.
    check(row(table, "DAY", d0, V1), vehicleColumns ++ Seq("MONITOR_NAME" -> "川A00001", "SUCCESS" -> 2, "FAIL" -> 1,
      "MANUAL_ISSUE_SUCCESS" -> 1, "MANUAL_ISSUE_FAIL" -> 0, "SYSTEM_ISSUE_SUCCESS" -> 1, "SYSTEM_ISSUE_FAIL" -> 1, "TOTAL" -> 3): _*)
    check(row(table, "DAY", d0, V2), "SUCCESS" -> 0, "FAIL" -> 1, "MANUAL_ISSUE_SUCCESS" -> 0, "MANUAL_ISSUE_FAIL" -> 1,
      "SYSTEM_ISSUE_SUCCESS" -> 0, "SYSTEM_ISSUE_FAIL" -> 0, "TOTAL" -> 1)
  }

  @Test
  def videoPollingsAreCountedWithTheirSuccesses(): Unit = {
    fixture
    def polling(v: UUID, t: Long, status: Int, channel: Int): Unit =
      upsert("VIDEO_POLLING_DETAIL", "START_TIME" -> (d0 + t), "STATUS" -> status, "CHANNEL_NUM" -> channel, "MONITOR_ID" -> id(v),
        "MONITOR_NAME" -> names(v), "PLATE_COLOR" -> 2, "MONITOR_TYPE" -> "货车", "GROUP_NAME" -> groups(v))
    polling(V1, 60, 0, 1)
    polling(V1, 120, 1, 2)
    polling(V2, 180, 0, 1)
    run(sourcePkg + "VideoPollingDetailHbaseSource", "com.zw.service.sink.newapi.HBaseSink", day, pkg + "VideoPollingStatTransform")
    val table = s"VIDEO_POLLING_STATS_$ym"
    // V1's status 0 on channel 1 is its one success and status 1 on channel 2 is not; both count
    // in TOTAL, so channels are not split.
    check(row(table, "DAY", d0, V1), vehicleColumns ++ Seq("MONITOR_NAME" -> "川A00001", "SUCCESS" -> 1, "TOTAL" -> 2): _*)
    check(row(table, "DAY", d0, V2), "MONITOR_NAME" -> "川A00002", "SUCCESS" -> 1, "TOTAL" -> 1)
  }
}
