/*
 * Runs each self-writing statistics source through Services.run with the empty sink, then checks
 * the rows it leaves in Phoenix or MySQL, the snapshots it deletes, or what it logs. The companion
 * object holds the shared tools: run builds the task parameters, row fetches and trims the single
 * result of a query, put writes raw HBase cells at a chosen timestamp, and logged captures a
 * logger's messages. The lazy values positions and monitorStats seed the day-20 and day-19 inputs
 * only on first access, so tests may touch them in any order. The other tests seed their own rows
 * before running their source.
 */
package com.zw.service.source.newapi

import java.util.UUID
import java.util.concurrent.ConcurrentLinkedQueue

import com.zw.{Services, TestSpark}
import com.zw.Services._
import com.zw.platform.util.common.UuidUtils.getBytesFromUUID
import com.zw.service.entity.PhType
import com.zw.service.entity.PhType._
import com.zw.service.util.PhTypeUtil.toBytes
import com.zw.util.HbaseHelper
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.hbase.TableName
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.Property
import org.apache.logging.log4j.core.{LogEvent, Logger}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

/**
  * The statistics sources that write by themselves, each run as a task with no transform and EmptySinkNew.
  * Day 20: positions and alarms of V1 and V2; day 19: the rows the other sources read; day 18: snapshots.
  */
object StatsSourcesTest {
  /**
   * Epoch seconds of the day that day(advance) gives, found by integer division of its millis; the
   * DAY columns are queried with this value.
   */
  def secs(advance: Int): Long = day(advance).getMillis / 1000
  /**
   * The yyyyMM suffix that picks the monthly tables, such as MONITOR_INFO_STATS_ plus this text.
   */
  def month(advance: Int): String = day(advance).toString("yyyyMM")
  /**
   * Byte form of a UUID, as the key columns are queried; the String overload parses first, so text
   * that is not a UUID throws.
   */
  def id(v: UUID): Array[Byte] = getBytesFromUUID(v)
  def id(s: String): Array[Byte] = id(UUID.fromString(s))

  /**
   * params is pasted right after the day into the parameter text, so any extra entries must start
   * with a comma, as in , "delete.history.data": true.
   */
  def run(source: String, advance: Int, params: String = ""): Unit = Services.run("com.zw.service.source.newapi." + source,
    "com.zw.service.sink.newapi.EmptySinkNew", s""""source.advance.day": $advance$params""")

  /** The messages the logger named `logger` logs while `f` runs. */
  def logged(logger: String)(f: => Unit): Seq[String] = {
    // A concurrent queue, because appends can arrive from Spark task threads while f runs on the
    // driver.
    val lines = new ConcurrentLinkedQueue[String]()
    // No filter or layout, and the true flag ignores appender exceptions; only the formatted
    // message text is kept.
    val appender = new AbstractAppender("capture", null, null, true, Property.EMPTY_ARRAY) {
      override def append(event: LogEvent): Unit = lines.add(event.getMessage.getFormattedMessage)
    }
    // Started before it is attached, so Log4j delivers events to it.
    appender.start()
    // loggers deserialized in Spark tasks live in the default context, the driver's in the class loader's
    val logs = Seq(LogManager.getContext(false), LogManager.getContext()).distinct.map(_.getLogger(logger).asInstanceOf[Logger])
    logs.foreach(_.addAppender(appender))
    // The appender is removed even when f throws; the exception then propagates and no lines are
    // returned.
    try f finally logs.foreach(_.removeAppender(appender))
    lines.asScala.toSeq
  }

  /** The one row the query gives, with the listed columns. */
  def row(columns: Seq[String], sql: String, args: Any*): Map[String, AnyRef] = {
    val rows = phoenixQuery(sql, args: _*)
    // The SQL is the failure message when not exactly one row matches; filterKeys yields a view,
    // and toMap copies it into a plain Map that compares with the expected maps.
    assertEquals(1, rows.size, sql)
    rows.head.filterKeys(columns.contains).toMap
  }

  /** Raw cells of family 0 written at time `ts` (ms), for the sources that scan by cell timestamp. */
  def put(table: String, key: Array[Byte], ts: Long, cells: (String, Any, PhType)*): Unit = {
    // A fresh connection for each call, closed in finally even when the put fails.
    val helper = new HbaseHelper(props.getProperty("hbase.zookeeper.quorum"), HbaseHelper.ZOOKEEPER_ZNODE_PARENT_DEFAULT)
    val p = new Put(key)
    // Every cell gets the given timestamp instead of the write time, so a source that picks the
    // day by cell time sees it on that day; values use the Phoenix type encodings.
    cells.foreach { case (c, v, t) => p.addColumn(Bytes.toBytes("0"), Bytes.toBytes(c), ts, toBytes(v, t)) }
    try helper.put(table, p) finally helper.close()
  }

  /** Day 20: V1 drives 4 points (3 valid, speeds 170-180-190-100), V2 stands for 2 invalid points; 4 alarms. */
  lazy val positions: Unit = {
    // Lazy, so the seeding runs once and every test that touches it shares one set of rows.
    fixture
    val d = secs(20)
    // These are the same id|day|p keys that loadVcidsFromRedis turns into vehicle ids.
    redis(1)(jedis => Seq(V1, V2).foreach(v => jedis.set(s"$v|$d|p", "1")))
    // Points start one hour into the day (VTIME d + 3600 + t) and are 60 s apart; INVALID 1 is set
    // on exactly the three V1 points that the pass count of 3 expects, and both V2 points have
    // INVALID 0.
    Seq((V1, 0, "170", 1, "104.000"), (V1, 60, "180", 1, "104.001"), (V1, 120, "190", 1, "104.002"), (V1, 180, "100", 0, "104.003"),
      (V2, 0, "0", 0, "105.000"), (V2, 60, "0", 0, "105.000")).foreach { case (v, t, speed, invalid, lon) =>
      upsert("POSITIONAL", "VEHICLE_ID" -> id(v), "VTIME" -> (d + 3600 + t), "SPEED" -> speed, "INVALID" -> invalid,
        "LONGTITUDE" -> lon, "LATITUDE" -> (if (v == V1) "30.000" else "31.000"), "GROUP_ID" -> (if (v == V1) ORG1 else ORG2),
        "PLATE_NUMBER" -> (if (v == V1) "川A00001" else "川A00002"))
    }
    Seq((V1, 1, 0), (V1, 2, 60000), (V2, 74, 0), (V2, 4, 0)).foreach { case (v, alarmType, speedTime) =>
      // START_TIME is in milliseconds, while VTIME is in seconds; only alarm type 1 gets the first
      // handle type, matching the MSG_NUM of 1 expected for V1.
      upsert("ALARM_HANDLE", "VEHICLE_ID" -> id(v), "START_TIME" -> (d + 4000) * 1000, "ALARM_TYPE" -> alarmType,
        "SPEED_TIME" -> speedTime, "STATUS" -> 1, "HANDLE_TYPE" -> (if (alarmType == 1) "下发短信" else "其他"))
    }
  }

  /** Day 19 monitor day stats: V1 and UNBOUND in ORG1 / region 1, V2 in ORG2 / region 2. */
  lazy val monitorStats: Unit = {
    fixture
    // UNBOUND is accessed but offline, which gives ORG1 and region 1 an access rate of 100 and an
    // upline rate of 50 in the group and region tests.
    Seq((V1, ORG1, "企业1", 1, 1, 1, 80.0, 10, 8, 80.0, 2, 1, 60L), (UNBOUND, ORG1, "企业1", 1, 1, 0, 0.0, 0, 0, 0.0, 0, 0, 0L),
      (V2, ORG2, "企业2", 2, 0, 1, 50.0, 4, 2, 50.0, 0, 2, 0L)).foreach {
      case (v, org, orgName, region, access, upline, trackRate, pos, pass, passRate, drift, overSpeed, fatigue) =>
        upsert("MONITOR_INFO_STATS_" + month(19), "DAY" -> secs(19), "MONITOR_ID" -> id(v), "GROUP_ID" -> org, "GROUP_NAME" -> orgName,
          "MONITOR_REGION_ID" -> region, "MONITOR_REGION_NAME" -> s"区域$region", "ORG_REGION_NAME" -> s"区域$region",
          "ACCESS_STATUS" -> access, "UPLINE_STATUS" -> upline, "TRACK_FULL_RATE" -> trackRate, "POSITIONAL_NUM" -> pos,
          "POSITIONAL_PASS_NUM" -> pass, "POSITIONAL_PASS_RATE" -> passRate, "DRIFT_NUM" -> drift, "OVER_SPEED_NUM" -> overSpeed,
          "FATIGUE_DURATION" -> fatigue)
    }
  }
}

class StatsSourcesTest {

  import StatsSourcesTest._

  @Test
  def monitorInfoStatsCountsPositionsAndAlarmsOfEachBoundMonitor(): Unit = {
    positions
    run("MonitorInfoStatsSource", 20)
    val columns = Seq("GROUP_ID", "ACCESS_STATUS", "UPLINE_STATUS", "POSITIONAL_NUM", "POSITIONAL_PASS_NUM", "POSITIONAL_PASS_RATE",
      "DRIFT_NUM", "OVER_SPEED_NUM", "FATIGUE_DURATION", "TRACK_FULL_RATE", "MONITOR_REGION_ID")
    val sql = s"SELECT * FROM MONITOR_INFO_STATS_${month(20)} WHERE DAY = ? AND MONITOR_ID = ?"
    // one drift (the third speed above 160 in a row), a type-1 over-speed and 60 s of fatigue; three short segments
    assertEquals(Map("GROUP_ID" -> ORG1, "ACCESS_STATUS" -> 1, "UPLINE_STATUS" -> 1, "POSITIONAL_NUM" -> 4, "POSITIONAL_PASS_NUM" -> 3,
      "POSITIONAL_PASS_RATE" -> 75.0, "DRIFT_NUM" -> 1, "OVER_SPEED_NUM" -> 1, "FATIGUE_DURATION" -> 60L, "TRACK_FULL_RATE" -> 100.0,
      "MONITOR_REGION_ID" -> 1), row(columns, sql, secs(20), id(V1)))
    // V2 has 0 of 2 points passed, so its pass and track rates are 0.0, yet its over-speed count
    // is 1 although all its speeds are 0.
    assertEquals(Map("GROUP_ID" -> ORG2, "ACCESS_STATUS" -> 0, "UPLINE_STATUS" -> 0, "POSITIONAL_NUM" -> 2, "POSITIONAL_PASS_NUM" -> 0,
      "POSITIONAL_PASS_RATE" -> 0.0, "DRIFT_NUM" -> 0, "OVER_SPEED_NUM" -> 1, "FATIGUE_DURATION" -> 0L, "TRACK_FULL_RATE" -> 0.0,
      "MONITOR_REGION_ID" -> 2), row(columns, sql, secs(20), id(V2)))
  }

  @Test
  def groupInfoStatsWritesDayRowsAndSumsTheMonth(): Unit = {
    monitorStats
    run("GroupInfoStatsSource", 19)
    val columns = Seq("GROUP_NAME", "MONITOR_NUM", "ACCESS_NUM", "UPLINE_NUM", "ACCESS_RATE", "UPLINE_RATE", "TRACK_FULL_RATE",
      "POSITIONAL_NUM", "POSITIONAL_PASS_NUM", "POSITIONAL_PASS_RATE", "DRIFT_RATE", "OVER_SPEED_NUM", "FATIGUE_DURATION")
    val sql = s"SELECT * FROM GROUP_INFO_STATS_${month(19)} WHERE DAY = ? AND GROUP_ID = ?"
    // rates of access and upline over all monitors, of track, pass and drift (DRIFT_NUM > 1) over online ones
    assertEquals(Map("GROUP_NAME" -> "企业1", "MONITOR_NUM" -> 2, "ACCESS_NUM" -> 2, "UPLINE_NUM" -> 1, "ACCESS_RATE" -> 100.0,
      "UPLINE_RATE" -> 50.0, "TRACK_FULL_RATE" -> 80.0, "POSITIONAL_NUM" -> 10, "POSITIONAL_PASS_NUM" -> 8, "POSITIONAL_PASS_RATE" -> 80.0,
      "DRIFT_RATE" -> 100.0, "OVER_SPEED_NUM" -> 1, "FATIGUE_DURATION" -> 60L), row(columns, sql, secs(19), id(ORG1)))
    // ORG2 is V2 alone: ACCESS_STATUS 0 gives 0.0 access, 2 of 4 points passed gives 50.0, and
    // DRIFT_NUM 0 gives drift 0.0.
    assertEquals(Map("GROUP_NAME" -> "企业2", "MONITOR_NUM" -> 1, "ACCESS_NUM" -> 0, "UPLINE_NUM" -> 1, "ACCESS_RATE" -> 0.0,
      "UPLINE_RATE" -> 100.0, "TRACK_FULL_RATE" -> 50.0, "POSITIONAL_NUM" -> 4, "POSITIONAL_PASS_NUM" -> 2, "POSITIONAL_PASS_RATE" -> 50.0,
      "DRIFT_RATE" -> 0.0, "OVER_SPEED_NUM" -> 2, "FATIGUE_DURATION" -> 0L), row(columns, sql, secs(19), id(ORG2)))
    // the month row sums the rates over the days of the month so far and takes the counts of the latest day
    val days = phoenixQuery(s"SELECT * FROM GROUP_INFO_STATS_${month(19)} WHERE GROUP_ID = ? ORDER BY DAY", id(ORG1))
    // MONTH is the first day of day 19's month, in epoch seconds.
    val monthRow = row(columns, "SELECT * FROM GROUP_INFO_STATS_MONTH WHERE MONTH = ? AND GROUP_ID = ?",
      day(19).withDayOfMonth(1).getMillis / 1000, id(ORG1))
    // Double.box lets the Scala sum compare equal to the boxed Double held in the row map.
    assertEquals(Double.box(days.map(_("ACCESS_RATE").asInstanceOf[Double]).sum), monthRow("ACCESS_RATE"))
    assertEquals(days.last("MONITOR_NUM"), monthRow("MONITOR_NUM"))
  }

  @Test
  def regionInfoStatsAggregatesTheMonitorsOfEachRegion(): Unit = {
    monitorStats
    run("RegionInfoStatsSource", 19)
    val columns = Seq("REGION_NAME", "MONITOR_NUM", "ACCESS_NUM", "UPLINE_NUM", "ACCESS_RATE", "UPLINE_RATE", "TRACK_FULL_RATE",
      "POSITIONAL_PASS_RATE", "DRIFT_RATE", "OVER_SPEED_NUM", "FATIGUE_DURATION")
    val sql = s"SELECT * FROM REGION_INFO_STATS_${month(19)} WHERE DAY = ? AND REGION_ID = ?"
    // Region 1 holds the same two monitors as ORG1, so its figures match ORG1's; region ids are
    // queried as plain ints, not as UUID bytes.
    assertEquals(Map("REGION_NAME" -> "区域1", "MONITOR_NUM" -> 2, "ACCESS_NUM" -> 2, "UPLINE_NUM" -> 1, "ACCESS_RATE" -> 100.0,
      "UPLINE_RATE" -> 50.0, "TRACK_FULL_RATE" -> 80.0, "POSITIONAL_PASS_RATE" -> 80.0, "DRIFT_RATE" -> 100.0, "OVER_SPEED_NUM" -> 1,
      "FATIGUE_DURATION" -> 60L), row(columns, sql, secs(19), 1))
    assertEquals(Map("REGION_NAME" -> "区域2", "MONITOR_NUM" -> 1, "ACCESS_NUM" -> 0, "UPLINE_NUM" -> 1, "ACCESS_RATE" -> 0.0,
      "UPLINE_RATE" -> 100.0, "TRACK_FULL_RATE" -> 50.0, "POSITIONAL_PASS_RATE" -> 50.0, "DRIFT_RATE" -> 0.0, "OVER_SPEED_NUM" -> 2,
      "FATIGUE_DURATION" -> 0L), row(columns, sql, secs(19), 2))
  }

  @Test
  def failureFlagStatsCountsTheUnreportedAlarmsOfTheDayPerOrganisation(): Unit = {
    // Start of day 19 in milliseconds, the unit of both the time in the row key and the cell
    // timestamp.
    val ms = secs(19) * 1000
    // (cell time, vehicle, org, alarm type, FAILURE_FLAG); a row without a flag is not counted
    Seq((ms + 1000, V1, ORG1, 74, 0), (ms + 2000, V1, ORG1, 76, 0), (ms + 3000, V1, ORG1, 79, 1), (ms - 1000, V1, ORG1, 79, 0),
      (ms + 1000, V2, ORG2, 147, 0), (ms + 2000, V2, ORG2, 7211, 0), (ms + 3000, V2, ORG2, 75, -1)).foreach {
      case (ts, v, org, alarmType, flag) =>
        // A negative flag leaves out the FAILURE_FLAG cell entirely, which is the case of a row
        // without a flag.
        val cells = Seq(("GROUP_ID", org, VARCHAR), ("GROUP_NAME", if (org == ORG1) "企业1" else "企业2", VARCHAR)) ++
          (if (flag < 0) Nil else Seq(("FAILURE_FLAG", flag, INTEGER)))
        // The row key joins a BIGINT time, the vehicle id bytes and an INTEGER alarm type; the
        // cell timestamp equals that time.
        put("ALARM_FORWARD_INFO_MIDDLE", Bytes.add(toBytes(ts, BIGINT), id(v), toBytes(alarmType, INTEGER)), ts, cells: _*)
    }
    run("FailureFlagStatsSource", 19)
    val columns = Seq("GROUP_NAME", "OVER_SPEED", "FATIGUE", "DRIVER_IDENTITY", "NOT_FOLLOW_LINE", "LINE_DEVIATE", "ENTER_AREA", "OUT_AREA")
    val sql = "SELECT * FROM GROUP_FAILURE_ALARM_STATS WHERE DAY = ? AND GROUP_ID = ?"
    // ORG1 counts 2, because its flag-1 row and the row one second before the day drop out; ORG2
    // counts one in each of two columns, and its flagless row is left out.
    assertEquals(Map("GROUP_NAME" -> "企业1", "OVER_SPEED" -> 2L, "FATIGUE" -> 0L, "DRIVER_IDENTITY" -> 0L, "NOT_FOLLOW_LINE" -> 0L,
      "LINE_DEVIATE" -> 0L, "ENTER_AREA" -> 0L, "OUT_AREA" -> 0L), row(columns, sql, secs(19), id(ORG1)))
    assertEquals(Map("GROUP_NAME" -> "企业2", "OVER_SPEED" -> 0L, "FATIGUE" -> 0L, "DRIVER_IDENTITY" -> 0L, "NOT_FOLLOW_LINE" -> 1L,
      "LINE_DEVIATE" -> 0L, "ENTER_AREA" -> 1L, "OUT_AREA" -> 0L), row(columns, sql, secs(19), id(ORG2)))
  }

  @Test
  def falseAlarmStatsCountsTheRiskTypesJudgedFalsePerHandler(): Unit = {
    val (h1, h2) = ("00000000-0000-0000-0000-0000000000c1", "00000000-0000-0000-0000-0000000000c2")
    val ms = secs(19) * 1000
    // (id, warning time, result, type, handler); result 1 and the row of the day before are left out
    Seq(("fa1", ms + 1000, 2, "1,2", h1), ("fa2", ms + 2000, 2, "6", h1), ("fa3", ms + 3000, 1, "1", h1), ("fa4", ms - 1000, 2, "1", h1),
      ("fa5", ms + 1000, 2, "3,4", h2)).foreach { case (rid, time, result, types, handler) =>
      // The output row is keyed by the DEAL_PEOPLE_ID bytes, and the assertions expect this
      // DEAL_ID text back as DEAL_NAME.
      upsert("RISK", "ID" -> rid, "WARNING_TIME" -> time, "RESULT" -> result, "TYPE" -> types, "DEAL_PEOPLE_ID" -> handler,
        "DEAL_ID" -> ("处理人" + handler.last), "DEAL_ORG_NAME" -> (if (handler == h1) "企业1" else "企业2"))
    }
    run("FalseAlarmStatsSource", 19)
    val columns = Seq("DEAL_NAME", "DEAL_ORG_NAME", "TIRED", "DISTRACTION", "EXCEPTION", "CRASH", "INTENSE_DRIVING")
    val sql = s"SELECT * FROM FALSE_ALARM_STATS_${month(19)} WHERE DAY = ? AND DEAL_ID = ?"
    // A TYPE list such as "1,2" counts once for each of its types, so fa1 alone fills two of h1's
    // columns and fa2 fills the third.
    assertEquals(Map("DEAL_NAME" -> "处理人1", "DEAL_ORG_NAME" -> "企业1", "TIRED" -> 1, "DISTRACTION" -> 1, "EXCEPTION" -> 0, "CRASH" -> 0,
      "INTENSE_DRIVING" -> 1), row(columns, sql, secs(19), id(h1)))
    assertEquals(Map("DEAL_NAME" -> "处理人2", "DEAL_ORG_NAME" -> "企业2", "TIRED" -> 0, "DISTRACTION" -> 0, "EXCEPTION" -> 1, "CRASH" -> 1,
      "INTENSE_DRIVING" -> 0), row(columns, sql, secs(19), id(h2)))
  }

  @Test
  def terminalFailureStatsCountsTheFailureEventsOfEachMonitor(): Unit = {
    val ms = secs(19) * 1000
    // tf3 lies one second before day 19 and tf5's event id is not counted, so the expected totals
    // are 2 for V1 and 1 for V2.
    Seq(("tf1", V1, ms + 1000, "296514"), ("tf2", V1, ms + 2000, "296519"), ("tf3", V1, ms - 1000, "296514"), ("tf4", V2, ms + 1000, "296514"),
      ("tf5", V2, ms + 2000, "1")).foreach { case (rid, v, time, event) =>
      upsert("RISK_EVENT", "ID" -> rid, "VEHICLE_ID" -> v.toString, "TIME" -> time, "EVENT_ID" -> event)
    }
    run("TerminalFailureStatsSource", 19)
    val columns = Seq("MONITOR_NAME", "ORG_NAME", "DEVICE_NUMBER", "DEVICE_TYPE", "FAILURE_NUM")
    val sql = s"SELECT * FROM TERMINAL_FAILURE_STATS_${month(19)} WHERE DAY = ? AND MONITOR_ID = ?"
    // RISK_EVENT rows hold no names or device data, so these values come from the fixture's
    // monitor data.
    assertEquals(Map("MONITOR_NAME" -> "川A00001", "ORG_NAME" -> "企业1", "DEVICE_NUMBER" -> "D川A00001", "DEVICE_TYPE" -> 1, "FAILURE_NUM" -> 2),
      row(columns, sql, secs(19), id(V1)))
    assertEquals(Map("MONITOR_NAME" -> "川A00002", "ORG_NAME" -> "企业2", "DEVICE_NUMBER" -> "D川A00002", "DEVICE_TYPE" -> 1, "FAILURE_NUM" -> 1),
      row(columns, sql, secs(19), id(V2)))
  }

  @Test
  def passPointStatsCountsTheVisitsPerMonitorAndPerOrganisation(): Unit = {
    val (p1, p2) = ("00000000-0000-0000-0000-0000000000d1", "00000000-0000-0000-0000-0000000000d2")
    val ms = secs(19) * 1000
    // V1 passes P1 twice and P2 once, V2 P1 once; the visit with a cell time of the day before is left out
    Seq((V1, 100, p1, ms + 1000), (V1, 200, p1, ms + 2000), (V1, 300, p2, ms + 3000), (V1, 400, p2, ms - 1000), (V2, 100, p1, ms + 1000)).foreach {
      case (v, t, pass, ts) =>
        val (org, name) = if (v == V1) (ORG1, "企业1") else (ORG2, "企业2")
        // All five row keys are vehicle id plus BIGINT seconds inside day 19, so the excluded
        // visit differs from the others only in its cell timestamp.
        put("MONITOR_PASS_POINT_DETAIL", Bytes.add(id(v), toBytes(secs(19) + t, BIGINT)), ts, ("MONITOR_NAME", if (v == V1) "川A00001" else "川A00002", VARCHAR),
          ("PASS_ID", pass, VARCHAR), ("PASS_NAME", "途经点" + pass.last, VARCHAR), ("GROUP_ID", org, VARCHAR), ("GROUP_NAME", name, VARCHAR))
    }
    run("PassPointStatsSource", 19)
    def num(table: String, owner: String, ownerId: Array[Byte], pass: String): AnyRef =
      // PASS_NUM for one owner, day and pass point; row fails the test unless exactly one row
      // matches.
      row(Seq("PASS_NUM"), s"SELECT PASS_NUM FROM $table WHERE $owner = ? AND DAY = ? AND PASS_ID = ?", ownerId, secs(19), id(pass))("PASS_NUM")
    assertEquals(Seq(2L, 1L, 1L), Seq(num("MONITOR_PASS_POINT_STATS", "MONITOR_ID", id(V1), p1),
      num("MONITOR_PASS_POINT_STATS", "MONITOR_ID", id(V1), p2), num("MONITOR_PASS_POINT_STATS", "MONITOR_ID", id(V2), p1)))
    // ORG1 holds only V1 and ORG2 only V2, so the organisation counts equal the monitor counts.
    assertEquals(Seq(2L, 1L, 1L), Seq(num("GROUP_PASS_POINT_STATS", "GROUP_ID", id(ORG1), p1),
      num("GROUP_PASS_POINT_STATS", "GROUP_ID", id(ORG1), p2), num("GROUP_PASS_POINT_STATS", "GROUP_ID", id(ORG2), p1)))
  }

  @Test
  def platConnectStatsGivesOnlineTimesPerPlatformAndLinkType(): Unit = {
    val (pf1, pf2, pf3) = ("00000000-0000-0000-0000-0000000000e1", "00000000-0000-0000-0000-0000000000e2", "00000000-0000-0000-0000-0000000000e3")
    val d = secs(19)
    Seq(pf1, pf2, pf3).foreach { pf =>
      // Deleting before inserting keeps one settings row per platform id across reruns.
      mysql("DELETE FROM zw_m_809_setting WHERE id = ?", pf)
      mysql("INSERT INTO zw_m_809_setting (id, platform_name, create_data_time, flag) VALUES (?, ?, '2026-01-01 00:00:00', 1)", pf, "平台" + pf.last)
    }
    // PF1: main link up at noon; follow link up from 01:00 to 02:00. PF2 has no records, its main link was up before the day.
    Seq((d + 43200, 1, 1), (d + 3600, 2, 1), (d + 7200, 2, 0)).foreach { case (time, linkType, status) =>
      upsert("PLAT_CONNECT_INFO", "LINK_TIME" -> time, "PLATFORM_ID" -> id(pf1), "PLATFORM_NAME" -> "平台1", "LINK_TYPE" -> linkType, "LINK_STATUS" -> status)
    }
    // PF3: both links were down before the day; its follow link comes up at noon.
    upsert("PLAT_CONNECT_INFO", "LINK_TIME" -> (d + 43200), "PLATFORM_ID" -> id(pf3), "PLATFORM_NAME" -> "平台3", "LINK_TYPE" -> 2, "LINK_STATUS" -> 1)
    Seq((pf2, 1, 1), (pf3, 1, 0), (pf3, 2, 0)).foreach { case (pf, linkType, status) =>
      // Db 12 holds the last link state per platform and link type, dated 100 s before the day; in
      // the assertions below, a link with no record that day keeps this state all day.
      redis(12)(_.set(s"LAST_PLAT_CONNECT:${pf}_$linkType", s"""{"linkTime": ${d - 100}, "platformId": "$pf", "platformName": "平台${pf.last}",
        | "linkType": $linkType, "linkStatus": $status, "sourceType": 0}""".stripMargin))
    }
    run("PlatConnectStatsSource", 19)
    val columns = Seq("ONLINE_DURATION", "INTERRUPT_NUM", "INTERRUPT_DURATION", "ONLINE_RATE")
    def stats(pf: String, linkType: Int) = row(columns, s"SELECT * FROM PLAT_CONNECT_STATS_DAY_${month(19)} WHERE DAY = ? AND PLATFORM_ID = ? AND LINK_TYPE = ?",
      d, id(pf), linkType)
    // PF1 main has no stored state and comes up at noon: 43200 s online, the 43200 s before noon
    // as one interruption, and 43200 / 86400 = 50.0.
    assertEquals(Map("ONLINE_DURATION" -> 43200, "INTERRUPT_NUM" -> 1, "INTERRUPT_DURATION" -> 43200, "ONLINE_RATE" -> 50.0), stats(pf1, 1))
    // For the PF1 follow link, the two down spans of 3600 + 79200 = 82800 s count as one
    // interruption; 3600 / 86400 = 4.1666 is rounded to 4.17.
    assertEquals(Map("ONLINE_DURATION" -> 3600, "INTERRUPT_NUM" -> 1, "INTERRUPT_DURATION" -> 82800, "ONLINE_RATE" -> 4.17), stats(pf1, 2))
    // PF2 main's stored state is up, so it is online all 86400 s; its follow link has neither a
    // record nor a stored state and counts as down for the whole day, with one interruption.
    assertEquals(Map("ONLINE_DURATION" -> 86400, "INTERRUPT_NUM" -> 0, "INTERRUPT_DURATION" -> 0, "ONLINE_RATE" -> 100.0), stats(pf2, 1))
    assertEquals(Map("ONLINE_DURATION" -> 0, "INTERRUPT_NUM" -> 1, "INTERRUPT_DURATION" -> 86400, "ONLINE_RATE" -> 0.0), stats(pf2, 2))
    // Both PF3 links start down from the stored states; the follow link's noon record splits its
    // day into 43200 s down and 43200 s up.
    assertEquals(Map("ONLINE_DURATION" -> 0, "INTERRUPT_NUM" -> 1, "INTERRUPT_DURATION" -> 86400, "ONLINE_RATE" -> 0.0), stats(pf3, 1))
    assertEquals(Map("ONLINE_DURATION" -> 43200, "INTERRUPT_NUM" -> 1, "INTERRUPT_DURATION" -> 43200, "ONLINE_RATE" -> 50.0), stats(pf3, 2))
    val monthRow = row(Seq("PLATFORM_NAME", "STATS_DAYS", "ONLINE_DURATION"), "SELECT * FROM PLAT_CONNECT_STATS_MONTH WHERE MONTH = ? AND PLATFORM_ID = ? AND LINK_TYPE = 1",
      day(19).withDayOfMonth(1).getMillis / 1000, id(pf1))
    // With only day 19 written, the month row holds one stats day and that day's online time.
    assertEquals(Map("PLATFORM_NAME" -> "平台1", "STATS_DAYS" -> 1, "ONLINE_DURATION" -> 43200), monthRow)
  }
  @Test
  def mysqlSourceAppendsAlarmCountsAndFirstAndLastPositionsPerVehicle(): Unit = {
    positions
    run("MysqlSource", 20, ", \"delete.history.data\": true")
    // Only V1 and V2 rows are compared, ordered by vid to match the order of the expected list.
    val rows = mysqlQuery("SELECT * FROM zw_s_orgnization_alarms WHERE time = ? ORDER BY vid", secs(20)).filter(r => Seq(V1, V2).map(_.toString).contains(r("VID")))
    // The first position time; V1's four points end 180 s later and V2's two points end 60 s
    // later.
    val d = secs(20) + 3600
    // V1: a type-1 alarm handled by message and a type-2 one; V2: 74 is in no bucket, 4 is a device fault
    assertEquals(List(
      List(ORG1, d, d + 180, null, 1, 2, 2, 1, 1, 0),
      List(ORG2, d, d + 60, 1, 0, 0, 0, 0, 0, 0)),
      rows.map(r => Seq("OID", "POS_FIRST", "POS_LAST", "DEVICE_STATUS", "MSG_NUM", "ALARM_HANDLED", "ALARM_ALL", "ALARM_SPEED", "ALARM_TIRED",
        "ALARM_OTHER").map(r(_)).toList))
    // a rerun that keeps the history skips the rows already stored; a write that fails otherwise fails the task
    run("MysqlSource", 20)
    assertThrows(classOf[Exception], () => run("MysqlSource", 20, ", \"mysql.password\": \"wrong\""))
  }

  @Test
  def areaSourceLogsTheVehiclesWithAPointInsideTheArea(): Unit = {
    positions
    val area = "00000000-0000-0000-0000-0000000000f1"
    // Clearing the area's rows first keeps a rerun from adding a second polygon or fence.
    mysql("DELETE FROM zw_m_fence_info WHERE shape = ?", area)
    mysql("DELETE FROM zw_m_administration WHERE id = ?", area)
    mysql("DELETE FROM zw_m_polygon_content WHERE polygon_id = ?", area)
    mysql("INSERT INTO zw_m_fence_info (shape, type) VALUES (?, 'zw_m_administration')", area)
    mysql("INSERT INTO zw_m_administration (id, name, flag) VALUES (?, '区域A', 1)", area)
    // a square around V1's points; V2 drives outside it
    Seq((103.9, 29.9), (104.1, 29.9), (104.1, 30.1), (103.9, 30.1)).zipWithIndex.foreach { case ((lon, lat), i) =>
      mysql("INSERT INTO zw_m_polygon_content (polygon_id, region_count, sort_order, longitude, latitude, flag) VALUES (?, 1, ?, ?, ?, 1)",
        area, i + 1, lon, lat)
    }
    val lines = logged("com.zw.service.source.newapi.AreaSource")(run("AreaSource", 20, s""", "administration.id": "$area""""))
    // Only lines with this prefix are compared, so other messages from the source are ignored.
    assertEquals(Seq("曾到达该区域车辆：川A00001"), lines.filter(_.startsWith("曾到达该区域车辆")))
    // day 13: a first point without a longitude, then one inside the area
    val d = secs(13)
    redis(1)(_.set(s"$V1|$d|p", "1"))
    // The first point has a null LONGTITUDE, and the vehicle must still be logged from its later
    // point inside the area.
    Seq((3600, null), (3660, "104.000")).foreach { case (t, lon) =>
      upsert("POSITIONAL", "VEHICLE_ID" -> id(V1), "VTIME" -> (d + t), "SPEED" -> "10", "INVALID" -> 1, "LONGTITUDE" -> lon,
        "LATITUDE" -> "30.000", "GROUP_ID" -> ORG1, "PLATE_NUMBER" -> "川A00001")
    }
    val later = logged("com.zw.service.source.newapi.AreaSource")(run("AreaSource", 13, s""", "administration.id": "$area""""))
    assertEquals(Seq("曾到达该区域车辆：川A00001"), later.filter(_.startsWith("曾到达该区域车辆")))
  }

  @Test
  def statsSourcesThatCannotRunFailTheirTask(): Unit = {
    // no detail table in this namespace
    assertThrows(classOf[Exception], () => run("PassPointStatsSource", 19, ", \"hbase.name.space\": \"nosuch\""))
    // a failure event of a day long past, whose month's statistics table was never created
    upsert("RISK_EVENT", "ID" -> "tf-old", "VEHICLE_ID" -> V1.toString, "TIME" -> (secs(400) * 1000 + 1000), "EVENT_ID" -> "296514")
    assertThrows(classOf[Exception], () => run("TerminalFailureStatsSource", 400))
  }

  @Test
  def deleteSnapDeletesTheSnapshotsDatedMoreThanSevenDaysBeforeTheRunDay(): Unit = {
    val admin = hbase.getAdmin
    // A def, so each use lists the snapshots afresh.
    def snapshots = admin.listSnapshots().asScala.map(_.getName).toSet
    try {
      // Names dated 8 and 7 days before day 18: only the 8-day one lies beyond the seven-day
      // limit.
      val Seq(old, kept) = Seq(8, 7).map(n => "snap.RISK_" + day(18).minusDays(n).toString("yyyyMMdd"))
      // Only missing snapshots are taken, because HBase refuses a snapshot name that already
      // exists.
      Seq(old, kept).filterNot(snapshots).foreach(admin.snapshot(_, TableName.valueOf("RISK")))
      run("DeleteSnapSource", 18)
      assertEquals(Set(kept), snapshots.intersect(Set(old, kept)))
      // The source must leave no cached RDDs behind.
      assertTrue(TestSpark.session.sparkContext.getPersistentRDDs.isEmpty)
      // Removes the kept snapshot so that the next run starts from the same state.
      admin.deleteSnapshot(kept)
    } finally {
      admin.close()
    }
  }
}
