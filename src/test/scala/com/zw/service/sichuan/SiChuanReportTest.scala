/*
 * Tests the overspeed, fatigue and line-deviation reports. The day transforms write a monitor row
 * and an organisation row into the month's day tables; the month sources then sum those rows and
 * rank them. The companion clears earlier results, writes one alarm set into ALARM_HANDLE and sets
 * a Redis gather key per vehicle and day. input and each day run are lazy vals, so each happens
 * once per JVM. Month tests run only when both days share a month, since YM and MONTH come from
 * day 16.
 */
package com.zw.service.sichuan

import java.util.UUID

import com.zw.Services
import com.zw.Services._
import com.zw.platform.util.common.UuidUtils
import com.zw.util.TimeUtil
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/**
  * One alarm set for the three sichuan day transforms (days 17 and 16) and their month roll-ups (the
  * month of day 16). V1 is in ORG1 and V2 in ORG2.
  */
object SiChuanReportTest {
  /**
   * Both are in seconds, as the * 1000 applied to ALARM_HANDLE times shows. D17 is the earlier
   * day, so the window [D17, D16 + 86400) covers both days.
   */
  val D17: Long = TimeUtil.getAdvanceDayTime(17).toLong
  val D16: Long = TimeUtil.getAdvanceDayTime(16).toLong
  val YM: String = new DateTime(D16 * 1000).toString("yyyyMM")
  val MONTH: Long = new DateTime(D16 * 1000).withDayOfMonth(1).getMillis / 1000
  /**
   * False when, say, day 16 is the 1st of a month and day 17 the last day of the month before.
   */
  val sameMonth: Boolean = new DateTime(D17 * 1000).toString("yyyyMM") == YM

  def id(v: UUID): Array[Byte] = UuidUtils.getBytesFromUUID(v)

  def org(o: String): Array[Byte] = UuidUtils.getBytesFromStr(o)

  /** vehicle, day, start minute of the day, alarm type, SEVERITY, SPEED_TIME */
  def a(v: UUID, day: Long, minute: Int, alarmType: Int, severity: java.lang.Double, speedTime: Integer) =
    (v, day, minute, alarmType, severity, speedTime)

  /**
   * SPEED_TIME reads as milliseconds for overspeed (200000 is 200 s) but is summed as it stands
   * into TIRE_TIME for fatigue, e.g. V1's 120 and 60 on day 17 give 180.
   */
  val alarms = Seq(
    a(V1, D17, 60, 76, 0.1, 200000), // overspeed <0.2, 200 s
    a(V1, D17, 120, 1, 0.3, 400000), // overspeed 0.2-0.5, 400 s
    a(V1, D17, 180, 67, 0.6, 700000), // overspeed >=0.5, 700 s
    a(V1, D17, 600, 2, null, 120), // fatigue at 10:00: day
    a(V1, D17, 1380, 203, null, 60), // fatigue (acc) at 23:00
    a(V1, D17, 240, 23, null, null), // deviation
    a(V1, D17, 300, 147, null, null), // not following
    a(V2, D17, 61, 76, null, 650000), // overspeed, no severity, 650 s
    a(V2, D17, 359, 79, null, 30), // fatigue at 05:59: night
    a(V2, D17, 360, 75, null, null), // deviation (platform)
    a(V1, D16, 60, 76, 0.1, null), // overspeed with no duration: in CNT_SUM only
    a(V1, D16, 1320, 2, null, 10), // fatigue at 22:00: night
    a(V1, D16, 240, 23, null, null),
    a(V2, D16, 60, 1, 0.5, 300000), // overspeed >=0.5, 300 s
    a(V2, D16, 120, 67, 0.2, 599000), // overspeed 0.2-0.5, 599 s
    a(V2, D16, 360, 79, null, 100), // fatigue at 06:00: day
    a(V2, D16, 1319, 2, null, 50), // fatigue at 21:59: day
    a(V2, D16, 420, 203, null, 20),
    a(V2, D16, 480, 147, null, null),
    a(V2, D16, 540, 147, null, null),
    a(V2, D16, 600, 75, null, null),
    a(V4, D17, 60, 76, 0.1, 200000)) // V4 has no plate colour

  /**
   * START_TIME is in milliseconds, hence the window from D17 * 1000 to the end of day 16. Only the
   * day tables of month YM are cleared.
   */
  lazy val input: Unit = {
    fixture
    phoenix("DELETE FROM ALARM_HANDLE WHERE VEHICLE_ID IN (?, ?, ?) AND START_TIME >= ? AND START_TIME < ?",
      id(V1), id(V2), id(V4), D17 * 1000, (D16 + 86400) * 1000)
    Seq("OVERSPEED", "TIRE", "LINE_DEVIATE").foreach { t =>
      phoenix(s"DELETE FROM ${t}_MONITOR_DAY_$YM WHERE MONITOR_ID IN (?, ?, ?)", id(V1), id(V2), id(V4))
      phoenix(s"DELETE FROM ${t}_ORG_DAY_$YM WHERE ORG_ID IN (?, ?)", org(ORG1), org(ORG2))
    }
    alarms.foreach { case (v, day, minute, alarmType, severity, speedTime) =>
      // Minute 600 gives (day + 36000) * 1000, which is 10:00 on that day.
      upsert("ALARM_HANDLE", "VEHICLE_ID" -> id(v), "START_TIME" -> (day + minute * 60) * 1000,
        "ALARM_TYPE" -> alarmType, "PLATE_NUMBER" -> "川A", "SEVERITY" -> severity, "SPEED_TIME" -> speedTime)
    }
    // Six keys in Redis database 1, one for each of V1, V2 and V4 on each day, in the form
    // vehicle|day|p.
    redis(1) { jedis => for (v <- Seq(V1, V2, V4); d <- Seq(D17, D16)) jedis.set(s"$v|$d|p", "1") }
  }

  /** Runs the day transform on days 17 and 16 once. */
  def days(transform: String): Unit = {
    // input runs first and only once. Day 17 is processed before day 16, and the tests read the
    // results from the tables afterwards.
    input
    Seq(17, 16).foreach(d => Services.run("com.zw.service.source.newapi.AlarmHbaseSourceNewAPIBatch",
      "com.zw.service.sink.newapi.EmptySinkNew", s""""source.advance.day": $d""",
      "com.zw.service.transform.newapi.sichuan.report." + transform))
  }

  /**
   * Lazy, so a report's two days run once even when both its day test and its month test ask for
   * them.
   */
  lazy val overspeedDays: Unit = days("SiChuanOverspeedTransform")
  lazy val tiredDays: Unit = days("SiChuanTiredTransform")
  lazy val lineDays: Unit = days("LineDeviateTransform")

  def month(source: String): Unit = {
    // Skips the calling test, rather than failing it, when the days span two months.
    assumeTrue(sameMonth, "days 16 and 17 fall in two months")
    Services.run("com.zw.service.source.newapi.sichuan.report." + source, "com.zw.service.sink.newapi.EmptySinkNew",
      """"source.advance.day": 16""")
  }

  val overspeedCnt = Seq("CNT_SUM", "CNT_P_20_T_5", "CNT_P_20_T_10", "CNT_P_20_T_MAX", "CNT_P_50_T_5",
    "CNT_P_50_T_10", "CNT_P_50_T_MAX", "CNT_P_MAX_5", "CNT_P_MAX_10", "CNT_P_MAX_T_MAX")
  val tiredCnt = Seq("CNT_SUM", "CNT_ACC", "CNT_DAY", "CNT_NIGHT")
  val lineCnt = Seq("CNT_SUM", "CNT_DEVIATE", "CNT_FOLLOW")

  /** The given columns, the counts of `columns` not given being 0. */
  def cnt(columns: Seq[String], given: (String, Any)*): Map[String, Any] =
    // Every column starts at 0 and the given pairs replace it. Int values are boxed so they equal
    // the Integers the query returns; other values pass unchanged. E.g. cnt(tiredCnt, "CNT_SUM" ->
    // 1) gives CNT_SUM 1 and 0 for CNT_ACC, CNT_DAY and CNT_NIGHT.
    columns.map(_ -> Int.box(0)).toMap ++ given.map { case (k, v: Int) => k -> Int.box(v); case kv => kv }

  def check(expected: Map[String, Any], table: String, key: String, args: Any*): Unit = {
    // An expected column missing from the row also fails, because the filtered row then lacks that
    // key.
    val rows = phoenixQuery(s"SELECT * FROM $table WHERE $key", args: _*)
    assertEquals(1, rows.size, s"$table $key")
    assertEquals(expected, rows.head.filter(c => expected.contains(c._1)), s"$table $key")
  }

  val V1_NAMES = Map("MONITOR_NAME" -> "川A00001", "ORG_NAME" -> "企业1", "VEHICLE_TYPE" -> "货车")
  val V2_NAMES = Map("MONITOR_NAME" -> "川A00002", "ORG_NAME" -> "企业2", "VEHICLE_TYPE" -> "货车")
}

class SiChuanReportTest {

  import SiChuanReportTest._

  private val byMonitorDay = "MONITOR_ID = ? AND DAY = ?"
  private val byOrgDay = "ORG_ID = ? AND DAY = ?"
  private val byMonitorMonth = "MONITOR_ID = ? AND MONTH = ?"
  private val byOrgMonth = "ORG_ID = ? AND MONTH = ?"
  private val byOrgMonthMonitor = "ORG_ID = ? AND MONTH = ? AND MONITOR_ID = ?"

  @Test
  def overspeedDayCountsBySeverityAndDuration(): Unit = {
    // Bands as the data traces them. V1's day-17 alarms at 0.1/200 s, 0.3/400 s and 0.6/700 s land
    // in P_20_T_5, P_50_T_10 and P_MAX_T_MAX, and V2's 650 s with no severity lands in P_20_T_MAX.
    // On day 16, V2's 0.5/300 s is P_MAX_10 and 0.2/599 s is P_50_T_10, so 0.2 and 0.5 open their
    // bands.
    overspeedDays
    val t = s"OVERSPEED_MONITOR_DAY_$YM"
    check(V1_NAMES ++ cnt(overspeedCnt, "CNT_SUM" -> 3, "CNT_P_20_T_5" -> 1, "CNT_P_50_T_10" -> 1,
      "CNT_P_MAX_T_MAX" -> 1, "PLATE_COLOR" -> "2"), t, byMonitorDay, id(V1), D17)
    check(V2_NAMES ++ cnt(overspeedCnt, "CNT_SUM" -> 1, "CNT_P_20_T_MAX" -> 1), t, byMonitorDay, id(V2), D17)
    check(cnt(overspeedCnt, "CNT_SUM" -> 1), t, byMonitorDay, id(V1), D16)
    check(cnt(overspeedCnt, "CNT_SUM" -> 2, "CNT_P_MAX_10" -> 1, "CNT_P_50_T_10" -> 1), t, byMonitorDay, id(V2), D16)
    check(cnt(overspeedCnt, "CNT_SUM" -> 1, "CNT_P_20_T_5" -> 1, "PLATE_COLOR" -> null), t, byMonitorDay, id(V4), D17)
    // ORG_ID is stored as bytes here, so the arrays are compared by content.
    assertArrayEquals(org(ORG1), phoenixQuery(s"SELECT ORG_ID FROM $t WHERE $byMonitorDay", id(V1), D17).head("ORG_ID")
      .asInstanceOf[Array[Byte]])
    val o = s"OVERSPEED_ORG_DAY_$YM"
    check(cnt(overspeedCnt, "ORG_NAME" -> "企业1", "CNT_SUM" -> 3, "CNT_P_20_T_5" -> 1, "CNT_P_50_T_10" -> 1,
      "CNT_P_MAX_T_MAX" -> 1, "CNT_MONITOR" -> 1), o, byOrgDay, org(ORG1), D17)
    check(cnt(overspeedCnt, "ORG_NAME" -> "企业2", "CNT_SUM" -> 2, "CNT_P_MAX_10" -> 1, "CNT_P_50_T_10" -> 1,
      "CNT_MONITOR" -> 1), o, byOrgDay, org(ORG2), D16)
  }

  @Test
  def overspeedMonthSumsAndRanksTheDays(): Unit = {
    // Sums of the two days: V1 has 3 + 1 = 4 and V2 has 1 + 2 = 3, so V1 ranks 1 and V2 ranks 2.
    // The ORG2 month row is V2's row without the monitor names.
    overspeedDays
    month("SiChuanOverspeedMonthStatHBaseSource")
    val v1 = cnt(overspeedCnt, "CNT_SUM" -> 4, "CNT_P_20_T_5" -> 1, "CNT_P_50_T_10" -> 1, "CNT_P_MAX_T_MAX" -> 1,
      "RANK" -> 1, "PLATE_COLOR" -> "2") ++ V1_NAMES
    val v2 = cnt(overspeedCnt, "CNT_SUM" -> 3, "CNT_P_20_T_MAX" -> 1, "CNT_P_MAX_10" -> 1, "CNT_P_50_T_10" -> 1,
      "RANK" -> 2) ++ V2_NAMES
    check(v1, "OVERSPEED_MONITOR_MONTH", byMonitorMonth, id(V1), MONTH)
    check(v2, "OVERSPEED_MONITOR_MONTH", byMonitorMonth, id(V2), MONTH)
    check(v1, "OVERSPEED_MONITOR_MONTH_BY_ORG", byOrgMonthMonitor, org(ORG1), MONTH, id(V1))
    check(v2 - "ORG_NAME" - "MONITOR_NAME" - "VEHICLE_TYPE" + ("CNT_MONITOR" -> 1) + ("ORG_NAME" -> "企业2"),
      "OVERSPEED_ORG_MONTH", byOrgMonth, org(ORG2), MONTH)
  }

  @Test
  def tiredDayCountsByTypeAndStartHour(): Unit = {
    // The type-203 alarm at 23:00 counts in CNT_ACC but in neither day nor night, so V1 has
    // CNT_DAY 1 and CNT_NIGHT 0. The edges the data traces are 05:59 and 22:00 as night, and 06:00
    // and 21:59 as day.
    tiredDays
    val t = s"TIRE_MONITOR_DAY_$YM"
    check(V1_NAMES ++ cnt(tiredCnt, "CNT_SUM" -> 2, "CNT_ACC" -> 1, "CNT_DAY" -> 1, "TIRE_TIME" -> 180L,
      "PLATE_COLOR" -> "2"), t, byMonitorDay, id(V1), D17)
    check(cnt(tiredCnt, "CNT_SUM" -> 1, "CNT_NIGHT" -> 1, "TIRE_TIME" -> 30L), t, byMonitorDay, id(V2), D17)
    check(cnt(tiredCnt, "CNT_SUM" -> 1, "CNT_NIGHT" -> 1, "TIRE_TIME" -> 10L), t, byMonitorDay, id(V1), D16)
    check(cnt(tiredCnt, "CNT_SUM" -> 3, "CNT_ACC" -> 1, "CNT_DAY" -> 2, "TIRE_TIME" -> 170L), t, byMonitorDay, id(V2), D16)
    check(cnt(tiredCnt, "ORG_NAME" -> "企业2", "CNT_SUM" -> 3, "CNT_ACC" -> 1, "CNT_DAY" -> 2, "TIRE_TIME" -> 170L,
      "CNT_MONITOR" -> 1), s"TIRE_ORG_DAY_$YM", byOrgDay, org(ORG2), D16)
  }

  @Test
  def tiredMonthSumsAndRanksTheDays(): Unit = {
    tiredDays
    // V2 has 1 + 3 = 4 alarms and 30 + 170 = 200 time, against V1's 2 + 1 = 3 and 10 + 180 = 190,
    // so V2 ranks first and ORG1 ranks 2 among organisations.
    month("SiChuanTireMonthStatHBaseSource")
    val v2 = V2_NAMES ++ cnt(tiredCnt, "CNT_SUM" -> 4, "CNT_ACC" -> 1, "CNT_DAY" -> 2, "CNT_NIGHT" -> 1,
      "TIRE_TIME" -> 200L, "RANK" -> 1)
    check(v2, "TIRE_MONITOR_MONTH", byMonitorMonth, id(V2), MONTH)
    check(v2, "TIRE_MONITOR_MONTH_BY_ORG", byOrgMonthMonitor, org(ORG2), MONTH, id(V2))
    check(V1_NAMES ++ cnt(tiredCnt, "CNT_SUM" -> 3, "CNT_ACC" -> 1, "CNT_DAY" -> 1, "CNT_NIGHT" -> 1,
      "TIRE_TIME" -> 190L, "RANK" -> 2), "TIRE_MONITOR_MONTH", byMonitorMonth, id(V1), MONTH)
    check(cnt(tiredCnt, "ORG_NAME" -> "企业1", "CNT_SUM" -> 3, "CNT_ACC" -> 1, "CNT_DAY" -> 1, "CNT_NIGHT" -> 1,
      "TIRE_TIME" -> 190L, "RANK" -> 2, "CNT_MONITOR" -> 1), "TIRE_ORG_MONTH", byOrgMonth, org(ORG1), MONTH)
  }

  @Test
  def lineDeviateDayCountsDeviationAndNotFollowing(): Unit = {
    // V2's type-75 alarm on day 17 counts as a deviation. Unlike the other reports, this table
    // holds PLATE_COLOR as a number and ORG_ID as a string.
    lineDays
    val t = s"LINE_DEVIATE_MONITOR_DAY_$YM"
    check(V1_NAMES ++ cnt(lineCnt, "CNT_SUM" -> 2, "CNT_DEVIATE" -> 1, "CNT_FOLLOW" -> 1, "PLATE_COLOR" -> 2,
      "ORG_ID" -> ORG1), t, byMonitorDay, id(V1), D17)
    check(cnt(lineCnt, "CNT_SUM" -> 1, "CNT_DEVIATE" -> 1), t, byMonitorDay, id(V2), D17)
    check(cnt(lineCnt, "CNT_SUM" -> 3, "CNT_DEVIATE" -> 1, "CNT_FOLLOW" -> 2), t, byMonitorDay, id(V2), D16)
    check(cnt(lineCnt, "ORG_NAME" -> "企业1", "CNT_SUM" -> 1, "CNT_DEVIATE" -> 1, "CNT_MONITOR" -> 1),
      s"LINE_DEVIATE_ORG_DAY_$YM", byOrgDay, org(ORG1), D16)
  }

  @Test
  def lineDeviateMonthSumsAndRanksTheDays(): Unit = {
    // V2 has 1 + 3 = 4 alarms with two deviations and V1 has 2 + 1 = 3, so V2 ranks first.
    lineDays
    month("LineDeviateSource")
    val v2 = V2_NAMES ++ cnt(lineCnt, "CNT_SUM" -> 4, "CNT_DEVIATE" -> 2, "CNT_FOLLOW" -> 2, "RANK" -> 1, "PLATE_COLOR" -> 2)
    check(v2 + ("ORG_ID" -> ORG2), "LINE_DEVIATE_MONITOR_MONTH", byMonitorMonth, id(V2), MONTH)
    check(v2, "LINE_DEVIATE_ORG_MONITOR_MONTH", byOrgMonthMonitor, org(ORG2), MONTH, id(V2))
    check(cnt(lineCnt, "CNT_SUM" -> 3, "CNT_DEVIATE" -> 2, "CNT_FOLLOW" -> 1, "RANK" -> 2),
      "LINE_DEVIATE_MONITOR_MONTH", byMonitorMonth, id(V1), MONTH)
    check(cnt(lineCnt, "ORG_NAME" -> "企业1", "CNT_SUM" -> 3, "CNT_DEVIATE" -> 2, "CNT_FOLLOW" -> 1, "RANK" -> 2,
      "CNT_MONITOR" -> 1), "LINE_DEVIATE_ORG_MONTH", byOrgMonth, org(ORG1), MONTH)
  }

  @Test
  def monthRowsAreOnePerMonitorWithItsLatestNames(): Unit = {
    assumeTrue(sameMonth, "days 16 and 17 fall in two months")
    // V9 of a third organisation, one alarm a day: no name on day 17, named on day 16
    val (v9, org9) = (UUID.fromString("00000000-0000-0000-0000-0000000000a9"), "00000000-0000-0000-0000-0000000000b9")
    // Writes V9's day rows straight into the three day tables, each with the key types that table
    // uses, and then runs each month source over them.
    Seq(D17 -> None, D16 -> Some("川A00009")).foreach { case (d, name) =>
      val common = Seq("MONITOR_ID" -> id(v9), "DAY" -> d, "ORG_NAME" -> "企业9", "VEHICLE_TYPE" -> "货车", "CNT_SUM" -> 1) ++
        name.map("MONITOR_NAME" -> _)
      Seq("OVERSPEED", "TIRE").foreach(t => upsert(s"${t}_MONITOR_DAY_$YM", common :+ ("ORG_ID" -> org(org9)) :+ ("PLATE_COLOR" -> "2"): _*))
      upsert(s"LINE_DEVIATE_MONITOR_DAY_$YM", common :+ ("ORG_ID" -> org9) :+ ("PLATE_COLOR" -> 2): _*)
    }
    Seq("SiChuanOverspeedMonthStatHBaseSource" -> "OVERSPEED", "SiChuanTireMonthStatHBaseSource" -> "TIRE",
      "LineDeviateSource" -> "LINE_DEVIATE").foreach { case (source, t) =>
      month(source)
      // Two days give CNT_SUM 2. The name comes from day 16, the later day, even though day 17 has
      // none.
      check(Map("MONITOR_NAME" -> "川A00009", "CNT_SUM" -> 2), s"${t}_MONITOR_MONTH", byMonitorMonth, id(v9), MONTH)
    }
  }
}
