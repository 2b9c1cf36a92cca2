/*
 * Runs the day, week and month organisation report sources end to end. Each test seeds Phoenix
 * statistics and track rows, plus alarms, positions or a day CSV on FTP where needed. It runs one
 * source into an empty sink, finds the MONITOR_ORG_FILE, REGION_FILE or ALL_REGION_FILE index row,
 * and downloads the Word and Excel files it names from the local FTP server on port 2121. Week and
 * month sources go through runOn, which pins Joda's clock to an allowed day and restores the
 * system clock afterwards. TABLE_TYPE is 1 for day rows, 2 for week rows and 3 for month rows.
 */
package com.zw.service.source.newapi

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import java.net.URI
import java.util.UUID

import com.zw.Services._
import com.zw.platform.util.common.UuidUtils.getBytesFromStr
import com.zw.service.entity.{ExcelDetailInfo, XZAlarmData}
import com.zw.util.XZFileStatsUtil
import org.apache.commons.net.ftp.{FTP, FTPClient}
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.extractor.XWPFWordExtractor
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.joda.time.{DateTime, DateTimeUtils, Days}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

/**
  * The organisation report sources: monitor statistics and track rows in, files on the FTP server, mail sent,
  * index rows in MONITOR_ORG_FILE_yyyyMM. Week and month run only on some days of the month (wall clock):
  * Joda's clock is fixed to such a day and source.advance.day chosen so that the processed day is ours.
  */
class MonitorOrgStatsSourceTest {

  /**
   * Passed to every run so the sources upload to the same local FTP server that download connects
   * to.
   */
  private val ftpParams = """"ftp.port": 2121"""


  /** One MONITOR_INFO_STATS and one TRACK_MONITOR_DAY row of a vehicle on the day. */
  private def stats(t: DateTime, id: String, name: String, org: String, orgName: String, region: Int, upline: Int,
                    full: Double, total: Double): Unit = {
    // The columns shared by both tables; DAY is the day start in seconds, as the sources key their
    // rows.
    val common = Seq("DAY" -> t.getMillis / 1000, "MONITOR_ID" -> getBytesFromStr(id), "MONITOR_NAME" -> name, "GROUP_ID" -> org,
      "GROUP_NAME" -> orgName, "MONITOR_REGION_ID" -> region, "MONITOR_REGION_NAME" -> ("区域" + region), "VEHICLE_TYPE" -> "货车")
    // POSITIONAL_NUM follows UPLINE_STATUS, so an offline vehicle (upline 0) also reports no
    // positions.
    upsert("MONITOR_INFO_STATS_" + t.toString("yyyyMM"), common ++ Seq("PLATE_COLOR" -> 2, "ACCESS_STATUS" -> 1, "ORG_OPERATION" -> "营运",
      "UPLINE_STATUS" -> upline, "POSITIONAL_NUM" -> upline * 10, "ORG_MAIL" -> "org@localhost", "SEND_MAIL" -> "1"): _*)
    // TRACK_FULL_RATE is a percentage, for example full 90 of total 100 gives 90.0, the figure the
    // reports sort into return-rate bands.
    upsert("TRACK_MONITOR_DAY_" + t.toString("yyyyMM"), common ++ Seq("PLATE_COLOR" -> "黄色",
      "TRACK_TOTAL_MILE_FULL" -> full, "TRACK_TOTAL_MILE" -> total, "TRACK_FULL_RATE" -> full / total * 100): _*)
  }

  /** The MONITOR_ORG_FILE row of the day, organisation and type. */
  private def fileRow(t: DateTime, org: String, tableType: Int): Map[String, AnyRef] =
    // head throws if the source wrote no row for this day, organisation and type, which fails the
    // test early.
    phoenixQuery(s"SELECT * FROM MONITOR_ORG_FILE_${t.toString("yyyyMM")} WHERE DAY = ? AND ORG_ID = ? AND TABLE_TYPE = ?",
      t.getMillis / 1000, getBytesFromStr(org), tableType).head

  /**
   * Fetches a whole report file into memory with the property credentials. It disconnects in
   * finally, even when login or the transfer fails.
   */
  private def download(url: AnyRef): ByteArrayInputStream = {
    val client = new FTPClient()
    client.connect("127.0.0.1", 2121)
    try {
      client.login(props.getProperty("ftp.user.name"), props.getProperty("ftp.password"))
      client.enterLocalPassiveMode()
      // Binary mode keeps the .docx and .xlsx zip archives byte-exact; ASCII mode could rewrite
      // line-end bytes and corrupt them.
      client.setFileType(FTP.BINARY_FILE_TYPE)
      val out = new ByteArrayOutputStream()
      // The stored URL includes scheme and host, and only its path is sent to the server. The URL
      // is the failure message, so a missing file shows which one.
      assertTrue(client.retrieveFile(new URI(url.toString).getPath, out), s"$url")
      new ByteArrayInputStream(out.toByteArray)
    } finally client.disconnect()
  }

  private def word(url: AnyRef): String = new XWPFWordExtractor(new XWPFDocument(download(url))).getText

  private def cells(url: AnyRef, sheet: String, row: Int): Seq[String] =
    // Reads the string form of each cell in one row; row 1 is the second row of the sheet. Numeric
    // cells render like "95.0".
    new XSSFWorkbook(download(url)).getSheet(sheet).getRow(row).cellIterator().asScala.map(_.toString).toList

  /** Runs the task with Joda's clock on the first of the given days of the month after the processed day t. */
  private def runOn(source: String, t: DateTime, daysOfMonth: Set[Int]): Unit = {
    // Takes the first day after t, at noon, whose day of month is allowed. For example, with t on
    // the 10th and the set {8, 15, 22}, now is the 15th at 12:00, and daysBetween gives 5, so the
    // source processes t again.
    val now = Iterator.iterate(t.plusDays(1).withHourOfDay(12))(_.plusDays(1)).find(d => daysOfMonth(d.getDayOfMonth)).get
    // The clock is fixed because week and month sources only run on certain days of the month;
    // finally puts the system clock back even if the run throws.
    DateTimeUtils.setCurrentMillisFixed(now.getMillis)
    try run(source, "com.zw.service.sink.newapi.EmptySinkNew",
      s""""source.advance.day": ${Days.daysBetween(t, now).getDays}, $ftpParams""")
    finally DateTimeUtils.setCurrentMillisSystem()
  }

  @Test
  def dayReportsOfTwoOrganisations(): Unit = {
    fixture
    val t = day(24)
    val secs = t.getMillis / 1000
    // Redis db 1 gather keys mark both vehicles as reporting on the day.
    redis(1) { jedis => Seq(V1, V2).foreach(v => jedis.set(s"$v|$secs|p", "1")) }
    upsert("POSITIONAL", "VEHICLE_ID" -> getBytesFromStr(V1.toString), "VTIME" -> (secs + 3600), "LONGTITUDE" -> "104.06",
      "LATITUDE" -> "30.67", "SPEED" -> "40", "GROUP_ID" -> ORG1)
    // speed 300: an abnormal position
    upsert("POSITIONAL", "VEHICLE_ID" -> getBytesFromStr(V2.toString), "VTIME" -> (secs + 3600), "LONGTITUDE" -> "104.06",
      "LATITUDE" -> "30.67", "SPEED" -> "300", "GROUP_ID" -> ORG2)
    // V1: fatigue (type 2) for 30 minutes; V2: speeding (type 76)
    upsert("ALARM_HANDLE", "VEHICLE_ID" -> getBytesFromStr(V1.toString), "START_TIME" -> (secs + 7200) * 1000, "ALARM_TYPE" -> 2,
      "ALARM_END_TIME" -> (secs + 9000) * 1000, "ALARM_START_LOCATION" -> "成都", "PLATE_NUMBER" -> "川A00001")
    // No ALARM_END_TIME here, and MAX_SPEED 95.0 is what the speeding sheet later shows in its
    // tenth cell.
    upsert("ALARM_HANDLE", "VEHICLE_ID" -> getBytesFromStr(V2.toString), "START_TIME" -> (secs + 7200) * 1000, "ALARM_TYPE" -> 76,
      "MAX_SPEED" -> 95.0, "PLATE_NUMBER" -> "川A00002")
    // V1 is online with a 90% rate, so it lands in the 80%-and-above line; V2 is offline with 10%.
    stats(t, V1.toString, "川A00001", ORG1, "企业1", 1, upline = 1, full = 90, total = 100)
    stats(t, V2.toString, "川A00002", ORG2, "企业2", 2, upline = 0, full = 10, total = 100)
    // Clearing earlier rows of ORG1 keeps the supervision count at exactly one.
    mysql("DELETE FROM zw_supervise_data WHERE org_id = ?", ORG1)
    // alarm_type 1 with result 1 is expected below as one fatigue case that is processed.
    mysql("INSERT INTO zw_supervise_data (monitor_id, org_id, result, alarm_type, alarm_time) VALUES (?, ?, 1, 1, ?)",
      V1.toString, ORG1, secs + 100)

    // The day source needs no fixed clock, so it runs directly for day 24.
    run("com.zw.service.source.newapi.MonitorOrgDayStatsSource", "com.zw.service.sink.newapi.EmptySinkNew",
      s""""source.advance.day": 24, $ftpParams""")

    val org1 = fileRow(t, ORG1, 1)
    // IS_SEND 1 means the mail for this organisation was sent.
    assertEquals(1, org1("IS_SEND"))
    val text = word(org1("WORD_URL"))
    // The fatigue total comes from 9000 - 7200 = 1800 s, printed as 0 hours 30 minutes.
    Seq("监控对象总数：1，已接入：1，未接入：0", "上线：1，离线：0", "回传率80%以上：1（川A00001）",
      "疲劳驾驶：1（川A00001），合计时长：0小时30分0秒", "报警督办：1，超速：0，疲劳：1，终端：0，已处理：1，未处理：0")
      .foreach(line => assertTrue(text.contains(line), line))
    val org2 = fileRow(t, ORG2, 1)
    assertEquals(1, org2("IS_SEND"))
    // An offline vehicle is offline for all 24 hours of a day report.
    assertEquals(Seq("川A00002", "黄色", "货车", "企业2", "营运", "24小时0分0秒"), cells(org2("EXCEL_URL"), "离线车辆", 1))
    assertEquals("95.0", cells(org2("EXCEL_URL"), "超速报警", 1)(9))
    val abnormal = cells(org2("EXCEL_URL"), "异常位置", 1)
    // V2's speed-300 point shows up on the abnormal-position sheet with its plate first and 1.0 in
    // the seventh cell.
    assertEquals(("川A00002", "1.0"), (abnormal.head, abnormal(6)))
  }

  @Test
  def weekReportsMergeTheDailyCsv(): Unit = {
    fixture
    val t = day(25)
    // Week organisations have their own ids and region numbers, so their rows do not mix with the
    // day test's.
    val (w1, w2) = ("00000000-0000-0000-0000-0000000011e1", "00000000-0000-0000-0000-0000000011e2")
    stats(t, "00000000-0000-0000-0000-0000000011c1", "川W00001", w1, "周企业1", 81, upline = 1, full = 90, total = 100)
    stats(t, "00000000-0000-0000-0000-0000000011c2", "川W00002", w2, "周企业2", 82, upline = 0, full = 10, total = 100)
    // the day's CSV as the day report leaves it: a 10-minute fatigue alarm of 川W00001
    val excel = new ExcelDetailInfo
    excel.setOrgId(w1)
    excel.setOrgName("周企业1")
    excel.setRegionId(81)
    excel.getList3.add(new XZAlarmData("00000000-0000-0000-0000-0000000011c1", "川W00001", w1, "黄色", "货车", "周企业1", "区域81",
      "营运", 600L, "", "", "", "", "", "", null, null, 0L))
    // Uploads the CSV under ftp.csv.path, where the week source reads the daily details it merges.
    XZFileStatsUtil.createDetailCSV(java.util.Collections.singletonMap(w1, excel), t, props.getProperty("ftp.user.name"),
      props.getProperty("ftp.password"), "127.0.0.1", 2121, props.getProperty("ftp.csv.path"))
    mysql("DELETE FROM zw_supervise_data WHERE org_id = ?", w1)
    // alarm_type 2 with a NULL result is expected as one speeding case that is still unprocessed.
    mysql("INSERT INTO zw_supervise_data (monitor_id, org_id, result, alarm_type, alarm_time) VALUES (?, ?, NULL, 2, ?)",
      "00000000-0000-0000-0000-0000000011c1", w1, t.getMillis / 1000 + 100)

    // The week source only runs on the 8th, 15th and 22nd.
    runOn("com.zw.service.source.newapi.MonitorOrgWeekStatsSource", t, Set(8, 15, 22))

    val text = word(fileRow(t, w1, 2)("WORD_URL"))
    Seq("周企业1企业周报", "上线：1，离线：0", "回传率80%以上：1（川W00001）", "疲劳驾驶：1（川W00001），合计时长：0小时10分0秒",
      "报警督办：1，超速：1，疲劳：0，终端：0，已处理：0，未处理：1").foreach(line => assertTrue(text.contains(line), line))
    val w2Row = fileRow(t, w2, 2)
    // w2's row is written with IS_SEND 0, while its Excel file is still produced.
    assertEquals(0, w2Row("IS_SEND"))
    // 168 hours is seven full days offline in the week.
    assertEquals(List("川W00002", "黄色", "货车", "周企业2", "营运", "168小时0分0秒"), cells(w2Row("EXCEL_URL"), "离线车辆", 1))
  }

  @Test
  def monthReportsByOrganisationRegionAndAll(): Unit = {
    fixture
    val t = day(26)
    val m1 = "00000000-0000-0000-0000-0000000011f1"
    // A 20% return rate puts 川M00001 in the 30%-and-below band; both organisations share region
    // 91.
    stats(t, "00000000-0000-0000-0000-0000000011d1", "川M00001", m1, "月企业1", 91, upline = 1, full = 20, total = 100)
    stats(t, "00000000-0000-0000-0000-0000000011d2", "川M00002", "00000000-0000-0000-0000-0000000011f2", "月企业2", 91,
      upline = 0, full = 90, total = 100)

    // The month source only runs on the 1st.
    runOn("com.zw.service.source.newapi.MonitorOrgMonthStatsSource", t, Set(1))

    val org = fileRow(t, m1, 3)
    assertEquals(1, org("IS_SEND"))
    Seq("月企业1企业月报", "监控对象总数：1，已接入：1，未接入：0", "回传率30%以下：1（川M00001）")
      .foreach(line => assertTrue(word(org("WORD_URL")).contains(line), line))
    // Region and all-region files are keyed by the month start in seconds, not by the day.
    val month = t.withDayOfMonth(1).getMillis / 1000
    val region = phoenixQuery("SELECT * FROM REGION_FILE WHERE MONTH = ? AND REGION_ID = 91", month).head
    // The region report adds up both organisations: two monitors, one online and one offline.
    Seq("区域91区域月报", "监控对象总数：2，已接入：2，未接入：0", "上线：1，离线：1", "回传率80%以上：1（川M00002）")
      .foreach(line => assertTrue(word(region("WORD_URL")).contains(line), line))
    // Offline hours are the days in t's month times 24, for example 720 for a 30-day month.
    assertEquals(List("川M00002", "黄色", "货车", "月企业2", "营运", s"${t.dayOfMonth().getMaximumValue * 24}小时0分0秒"),
      cells(region("EXCEL_URL"), "离线车辆", 1))
    val all = phoenixQuery("SELECT * FROM ALL_REGION_FILE WHERE MONTH = ?", month).head
    assertTrue(word(all("WORD_URL")).contains("全部汇总月报"))
  }
}
