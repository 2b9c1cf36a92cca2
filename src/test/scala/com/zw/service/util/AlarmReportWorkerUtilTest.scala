/*
 * Checks that AlarmReportWorkerUtil.calculationAlarmHandleRecords turns V1's raw ALARM_HANDLE rows
 * of one day into one entity per plate and alarm type. `entities` scans HBase directly by row-key
 * range and hands over the raw results, so the rows must be written first, by write(5) or by
 * upsert after fixture.
 */
package com.zw.service.util

import com.zw.Services._
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.PhType
import com.zw.service.source.newapi.AlarmHandleData._
import org.apache.hadoop.hbase.TableName
import org.apache.hadoop.hbase.client.Scan
import org.apache.hadoop.hbase.util.Bytes
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class AlarmReportWorkerUtilTest {

  private val id = UuidUtils.getBytesFromUUID(V1)

  /** The entities of V1's ALARM_HANDLE rows of the day starting at t0 (ms). */
  private def entities(t0: Long) = {
    // Row keys are the vehicle bytes followed by the Phoenix BIGINT encoding of the start time in
    // ms, so this range covers t0 to t0 + 24 h, with the stop row excluded.
    val scanner = hbase.getTable(TableName.valueOf("ALARM_HANDLE")).getScanner(new Scan()
      .withStartRow(Bytes.add(id, PhTypeUtil.toBytes(t0, PhType.BIGINT)))
      .withStopRow(Bytes.add(id, PhTypeUtil.toBytes(t0 + 24 * H, PhType.BIGINT))))
    // toList reads every result before finally closes the scanner, which happens even when reading
    // fails.
    val records = try scanner.asScala.toList finally scanner.close()
    AlarmReportWorkerUtil.calculationAlarmHandleRecords(V1.toString, id, records.asJava).asScala
  }

  @Test
  def groupsTheRawAlarmsOfAVehicleByPlateAndTypeEarliestFirst(): Unit = {
    write(5)
    val t0 = day(5).getMillis
    val groups = entities(t0).map { e =>
      val h = e.getAlarmHandle
      assertEquals(V1.toString, h.getVehicleId)
      (h.getPlateNumber, h.getAlarmType.intValue) -> Seq(h.getAlarmNumber, e.getMinSpeed, e.getMaxSpeed, e.getTotalSpeed,
        e.getTotalNum, e.getAlarmStartTime, e.getAlarmStartLocation, e.getAlarmStartSpeed, e.getAlarmEndTime,
        e.getAlarmEndLocation, e.getAlarmEndSpeed, e.getDuration, e.getAlarmSource)
    }.toMap
    // sorted earliest first: the start is the first alarm's, the end the last's; the alarm without a plate is left out
    assertEquals(Map(
      (P1, 2) -> Seq(3, 40.0, 60.0, 150.0, 3, t0 + H, "A1", 40.0, t0 + 3 * H + 10 * MIN, "C2", 60.0, 17 * MIN, "终端报警"),
      (P1, 76) -> Seq(2, 80.0, 90.0, 170.0, 2, t0 + 5 * H, null, 80.0, t0 + 6 * H + 2 * MIN, null, 90.0, 3 * MIN, "平台报警"),
      (P1, 77) -> Seq(2, 20.0, 25.0, 45.0, 2, t0 + 10 * H, null, 20.0, t0 + 11 * H + 4 * MIN, null, 25.0, 7 * MIN, "终端报警")),
      groups)
  }

  @Test
  def anEarliestAlarmWithoutSourceCountsAsTerminalAlarm(): Unit = {
    fixture
    val t0 = day(9).getMillis
    // A single alarm with no source column given, the earliest and only one of its group.
    upsert("ALARM_HANDLE", "VEHICLE_ID" -> id, "START_TIME" -> (t0 + H), "ALARM_TYPE" -> 2, "PLATE_NUMBER" -> P1, "SPEED" -> "40")
    assertEquals(Seq("终端报警"), entities(t0).map(_.getAlarmSource))
  }
}
