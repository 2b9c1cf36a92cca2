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

  private val ftpParams = """"ftp.port": 2121"""

  private def day(advance: Int): DateTime = new DateTime().plusDays(-advance).dayOfYear().roundFloorCopy()

  /** One MONITOR_INFO_STATS and one TRACK_MONITOR_DAY row of a vehicle on the day. */
  private def stats(t: DateTime, id: String, name: String, org: String, orgName: String, region: Int, upline: Int,
                    full: Double, total: Double): Unit = {
    val common = Seq("DAY" -> t.getMillis / 1000, "MONITOR_ID" -> getBytesFromStr(id), "MONITOR_NAME" -> name, "GROUP_ID" -> org,
      "GROUP_NAME" -> orgName, "MONITOR_REGION_ID" -> region, "MONITOR_REGION_NAME" -> ("区域" + region), "VEHICLE_TYPE" -> "货车")
    upsert("MONITOR_INFO_STATS_" + t.toString("yyyyMM"), common ++ Seq("PLATE_COLOR" -> 2, "ACCESS_STATUS" -> 1, "ORG_OPERATION" -> "营运",
      "UPLINE_STATUS" -> upline, "POSITIONAL_NUM" -> upline * 10, "ORG_MAIL" -> "org@localhost", "SEND_MAIL" -> "1"): _*)
    upsert("TRACK_MONITOR_DAY_" + t.toString("yyyyMM"), common ++ Seq("PLATE_COLOR" -> "黄色",
      "TRACK_TOTAL_MILE_FULL" -> full, "TRACK_TOTAL_MILE" -> total, "TRACK_FULL_RATE" -> full / total * 100): _*)
  }

  /** The MONITOR_ORG_FILE row of the day, organisation and type. */
  private def fileRow(t: DateTime, org: String, tableType: Int): Map[String, AnyRef] =
    phoenixQuery(s"SELECT * FROM MONITOR_ORG_FILE_${t.toString("yyyyMM")} WHERE DAY = ? AND ORG_ID = ? AND TABLE_TYPE = ?",
      t.getMillis / 1000, getBytesFromStr(org), tableType).head

  private def download(url: AnyRef): ByteArrayInputStream = {
    val client = new FTPClient()
    client.connect("127.0.0.1", 2121)
    try {
      client.login(props.getProperty("ftp.user.name"), props.getProperty("ftp.password"))
      client.enterLocalPassiveMode()
      client.setFileType(FTP.BINARY_FILE_TYPE)
      val out = new ByteArrayOutputStream()
      assertTrue(client.retrieveFile(new URI(url.toString).getPath, out), s"$url")
      new ByteArrayInputStream(out.toByteArray)
    } finally client.disconnect()
  }

  private def word(url: AnyRef): String = new XWPFWordExtractor(new XWPFDocument(download(url))).getText

  private def cells(url: AnyRef, sheet: String, row: Int): Seq[String] =
    new XSSFWorkbook(download(url)).getSheet(sheet).getRow(row).cellIterator().asScala.map(_.toString).toList

  /** Runs the task with Joda's clock on the first of the given days of the month after the processed day t. */
  private def runOn(source: String, t: DateTime, daysOfMonth: Set[Int]): Unit = {
    fixture
    val now = Iterator.iterate(t.plusDays(1).withHourOfDay(12))(_.plusDays(1)).find(d => daysOfMonth(d.getDayOfMonth)).get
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
    redis(1) { jedis => Seq(V1, V2).foreach(v => jedis.set(s"$v|$secs|p", "1")) }
    upsert("POSITIONAL", "VEHICLE_ID" -> getBytesFromStr(V1.toString), "VTIME" -> (secs + 3600), "LONGTITUDE" -> "104.06",
      "LATITUDE" -> "30.67", "SPEED" -> "40", "GROUP_ID" -> ORG1)
    // speed 300: an abnormal position
    upsert("POSITIONAL", "VEHICLE_ID" -> getBytesFromStr(V2.toString), "VTIME" -> (secs + 3600), "LONGTITUDE" -> "104.06",
      "LATITUDE" -> "30.67", "SPEED" -> "300", "GROUP_ID" -> ORG2)
    // V1: fatigue (type 2) for 30 minutes; V2: speeding (type 76)
    upsert("ALARM_HANDLE", "VEHICLE_ID" -> getBytesFromStr(V1.toString), "START_TIME" -> (secs + 7200) * 1000, "ALARM_TYPE" -> 2,
      "ALARM_END_TIME" -> (secs + 9000) * 1000, "ALARM_START_LOCATION" -> "成都", "PLATE_NUMBER" -> "川A00001")
    upsert("ALARM_HANDLE", "VEHICLE_ID" -> getBytesFromStr(V2.toString), "START_TIME" -> (secs + 7200) * 1000, "ALARM_TYPE" -> 76,
      "MAX_SPEED" -> 95.0, "PLATE_NUMBER" -> "川A00002")
    stats(t, V1.toString, "川A00001", ORG1, "企业1", 1, upline = 1, full = 90, total = 100)
    stats(t, V2.toString, "川A00002", ORG2, "企业2", 2, upline = 0, full = 10, total = 100)
    mysql("DELETE FROM zw_supervise_data WHERE org_id = ?", ORG1)
    mysql("INSERT INTO zw_supervise_data (monitor_id, org_id, result, alarm_type, alarm_time) VALUES (?, ?, 1, 1, ?)",
      V1.toString, ORG1, secs + 100)

    run("com.zw.service.source.newapi.MonitorOrgDayStatsSource", "com.zw.service.sink.newapi.EmptySinkNew",
      s""""source.advance.day": 24, $ftpParams""")

    val org1 = fileRow(t, ORG1, 1)
    assertEquals(1, org1("IS_SEND"))
    val text = word(org1("WORD_URL"))
    Seq("监控对象总数：1，已接入：1，未接入：0", "上线：1，离线：0", "回传率80%以上：1（川A00001）",
      "疲劳驾驶：1（川A00001），合计时长：0小时30分0秒", "报警督办：1，超速：0，疲劳：1，终端：0，已处理：1，未处理：0")
      .foreach(line => assertTrue(text.contains(line), line))
    val org2 = fileRow(t, ORG2, 1)
    assertEquals(1, org2("IS_SEND"))
    assertEquals(Seq("川A00002", "黄色", "货车", "企业2", "营运", "24小时0分0秒"), cells(org2("EXCEL_URL"), "离线车辆", 1))
    assertEquals("95.0", cells(org2("EXCEL_URL"), "超速报警", 1)(9))
    val abnormal = cells(org2("EXCEL_URL"), "异常位置", 1)
    assertEquals(("川A00002", "1.0"), (abnormal.head, abnormal(6)))
  }
}
