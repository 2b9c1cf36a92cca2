/*
 * Runs the alarm batch source with XzAlarmReportTransform and an empty sink, then checks the
 * per-monitor and per-region day tables for fatigue, overspeed, device and abnormal-move alarms.
 * The first test reads the shared day-5 alarm fixtures. The second writes its own two alarms on
 * day 8 to show how a region sums its monitors' mileage.
 */
package com.zw.service.transform.newapi

import com.zw.Services
import com.zw.Services._
import com.zw.platform.util.common.UuidUtils
import com.zw.service.source.newapi.AlarmHandleData._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class XzAlarmReportTransformTest {

  /**
   * The expected alarm times are millisecond offsets from this day start, while DAY is matched in
   * its seconds.
   */
  private val start = day(5)

  /** The day's rows of table_yyyyMM of the fixture vehicles (or their regions 1, 2), key -> columns. */
  private def rows(table: String, columns: String*): Map[Any, Seq[Any]] = {
    // Monitor tables are keyed by MONITOR_ID over V1, V2 and UNBOUND, region tables by REGION_ID 1
    // to 3; an id with no row simply yields no map entry.
    val (key, ids) = if (table.endsWith("MONITOR_DAY")) ("MONITOR_ID", Seq(V1, V2, UNBOUND).map(UuidUtils.getBytesFromUUID))
    else ("REGION_ID", Seq(1, 2, 3))
    // The day seconds go first so that the placeholders read DAY and then the three ids.
    phoenixQuery(s"SELECT $key, ${columns.mkString(", ")} FROM ${table}_${start.toString("yyyyMM")} WHERE DAY = ? AND $key IN (?, ?, ?)",
      start.getMillis / 1000 +: ids: _*).map { r =>
      (r(key) match {
        // Byte keys become UUIDs because arrays compare by reference, so expected maps keyed by V1
        // would never match them.
        case b: Array[Byte] => UuidUtils.getUUIDFromBytes(b)
        case region => region
      }) -> columns.map(r(_))
    }.toMap
  }

  @Test
  def alarmCategoriesPerMonitorAndRegion(): Unit = {
    write(5)
    Services.run("com.zw.service.source.newapi.AlarmHbaseSourceNewAPIBatch", "com.zw.service.sink.newapi.EmptySinkNew",
      "\"source.advance.day\": 5", "com.zw.service.transform.newapi.XzAlarmReportTransform")
    val t0 = start.getMillis
    val monitor = Seq("MONITOR_NAME", "ORG_NAME", "PLATE_COLOR", "VEHICLE_TYPE", "MONITOR_REGION_NAME", "OPERATION")
    // fatigue: the alarm without a plate counts too; start of the first, end of the last (V2's last has no end)
    val tire = Seq("CNT_SUM", "TIRE_TIME", "ALARM_START_TIME", "ALARM_END_TIME")
    assertEquals(Map(
      V1 -> Seq("川A00001", "企业1", "黄色", "货车", "区域1", "营运", 4, 1080, t0 + H, t0 + 4 * H + MIN),
      V2 -> Seq("川A00002", "企业2", "黄色", "货车", "区域2", "营运", 2, 500, t0 + 90 * MIN, t0 + 7 * H)),
      rows("TIRE_ALARM_MONITOR_DAY", monitor ++ tire: _*))
    assertEquals(Map(1 -> Seq("区域1", 4, 1080, t0 + H, t0 + 4 * H + MIN), 2 -> Seq("区域2", 2, 500, t0 + 90 * MIN, t0 + 7 * H)),
      rows("TIRE_ALARM_REGION_DAY", "REGION_NAME" +: tire: _*))
    // The same figures serve the region check, with V1 in region 1 and V2 in region 2.
    val overspeed = Seq(V1 -> Seq(2, 180, 95.5), V2 -> Seq(2, 70, 100.0))
    assertEquals(overspeed.toMap, rows("OVERSPEED_ALARM_MONITOR_DAY", "CNT_SUM", "OVERSPEED_TIME", "MAX_SPEED"))
    assertEquals(Map(1 -> overspeed.head._2, 2 -> overspeed(1)._2), rows("OVERSPEED_ALARM_REGION_DAY", "CNT_SUM", "OVERSPEED_TIME", "MAX_SPEED"))
    // Only V2 has a device alarm, so the map holds one entry.
    assertEquals(Map(V2 -> Seq(1)), rows("DEVICE_ALARM_MONITOR_DAY", "CNT_SUM"))
    assertEquals(Map(2 -> Seq(1)), rows("DEVICE_ALARM_REGION_DAY", "CNT_SUM"))
    // abnormal move: a monitor's MILE_TOTAL is the last mileage given, a region's the sum of its monitors'
    assertEquals(Map(V1 -> Seq(2, 120, 30.0)), rows("EXMOVE_ALARM_MONITOR_DAY", "CNT_SUM", "EXMOVE_TIME", "MILE_TOTAL"))
    assertEquals(Map(1 -> Seq(2, 120, 30.0)), rows("EXMOVE_ALARM_REGION_DAY", "CNT_SUM", "EXMOVE_TIME", "MILE_TOTAL"))
  }

  @Test
  def regionAbnormalMoveMileageIsTheSumOfItsMonitors(): Unit = {
    fixture
    val t0 = day(8).getMillis
    // day 8: V1 and V4, both in region 1, each move once
    redis(1)(jedis => Seq(V1, V4).foreach(v => jedis.set(s"$v|${t0 / 1000}|p", "1")))
    // Each vehicle gets one alarm, one hour into day 8 and one minute long; the two alarms differ
    // only in MILEAGE.
    Seq(V1 -> 30.0, V4 -> 20.0).foreach { case (v, mileage) =>
      upsert("ALARM_HANDLE", "VEHICLE_ID" -> UuidUtils.getBytesFromUUID(v), "START_TIME" -> (t0 + H), "ALARM_TYPE" -> 77,
        "ALARM_END_TIME" -> (t0 + H + MIN), "PLATE_NUMBER" -> "川A", "SPEED" -> "20", "ALARM_SOURCE" -> 0, "STATUS" -> 0,
        "SPEED_TIME" -> 60, "MILEAGE" -> mileage)
    }
    Services.run("com.zw.service.source.newapi.AlarmHbaseSourceNewAPIBatch", "com.zw.service.sink.newapi.EmptySinkNew",
      "\"source.advance.day\": 8", "com.zw.service.transform.newapi.XzAlarmReportTransform")
    // Region 1 counts both alarms and sums their mileage, 30.0 + 20.0 = 50.0.
    assertEquals(List(Map("CNT_SUM" -> 2, "MILE_TOTAL" -> 50.0)), phoenixQuery("SELECT CNT_SUM, MILE_TOTAL FROM " +
      s"EXMOVE_ALARM_REGION_DAY_${day(8).toString("yyyyMM")} WHERE DAY = ? AND REGION_ID = 1", t0 / 1000))
  }
}
