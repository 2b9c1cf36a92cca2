/*
 * Writes the shared one-day alarm fixture for day 5 and runs the batch alarm source through
 * GatherStatusTransform into HBaseSink. It then checks two things: that the day's GATHER_STATUS
 * rows mark V1 and V2 as gathered, and, by calling load directly in the same session, that each
 * bound vehicle gets its alarms in start order together with its monitor info.
 */
package com.zw.service.source.newapi

import com.zw.Services._
import com.zw.platform.util.common.UuidUtils
import com.zw.service.source.newapi.AlarmHandleData._
import com.zw.{Services, TestSpark}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class AlarmHbaseSourceNewAPIBatchTest {

  @Test
  def theDaysAlarmsPerBoundVehicleInStartOrder(): Unit = {
    // Day 5 is used here, while the HFile alarm test uses day 6, so the two tests write and read
    // different days of ALARM_HANDLE.
    write(5)
    Services.run("com.zw.service.source.newapi.AlarmHbaseSourceNewAPIBatch", "com.zw.service.sink.newapi.HBaseSink",
      "\"source.advance.day\": 5", "com.zw.service.transform.newapi.GatherStatusTransform")
    // t0 is the day start in ms, so subtracting it turns stored times back into the fixture's
    // offsets such as H or 5 * MIN.
    val start = day(5)
    val t0 = start.getMillis
    // the unbound vehicle's alarm is dropped
    assertEquals(Set(V1, V2), phoenixQuery(s"SELECT VEHICLE_ID FROM GATHER_STATUS_${start.toString("yyyyMM")} WHERE DAY = ? " +
      "AND STATUS = '1' AND VEHICLE_ID IN (?, ?, ?)", t0 / 1000 +: Seq(V1, V2, UNBOUND).map(UuidUtils.getBytesFromUUID): _*)
      .map(r => UuidUtils.getUUIDFromBytes(r("VEHICLE_ID").asInstanceOf[Array[Byte]])).toSet)
    // load gives again the RDD the task persisted for the day
    val alarms = new AlarmHbaseSourceNewAPIBatch().load(TestSpark.session, Services.params("source.advance.day" -> Int.box(5)))
      .collect().toMap
    // UNBOUND has an alarm and a Redis gather key, yet gets no entry here, matching the
    // GATHER_STATUS check above.
    assertEquals(Set(V1, V2), alarms.keySet)
    val (v1, monitor) = alarms(V1)
    assertEquals("川A00001", monitor.getMonitorName)
    // The fixture writes V1's fatigue alarms at H, 3H, 2H and 4H, but the list must read H, 2H,
    // 3H, 4H. The source keeps the alarm without a plate (null plate), and a missing STATUS comes
    // back as null, unlike the report, which only counts alarms with a plate.
    assertEquals(Seq((H, 2, P1, "40", H + 5 * MIN, 1), (2 * H, 2, P1, "50", 2 * H + 2 * MIN, null),
      (3 * H, 2, P1, "60", 3 * H + 10 * MIN, 0), (4 * H, 2, null, "99", 4 * H + MIN, null), (5 * H, 76, P1, "80", 5 * H + MIN, 1),
      (6 * H, 76, P1, "90", 6 * H + 2 * MIN, 1), (10 * H, 77, P1, "20", 10 * H + 3 * MIN, 0), (11 * H, 77, P1, "25", 11 * H + 4 * MIN, 0)),
      v1.map(a => (a.getAlarmStartTime - t0, a.getAlarmType, a.getPlateNum, a.getSpeed, a.getAlarmEndTime - t0, a.getStatus)).toSeq)
    // an alarm without end time ends at its start
    assertEquals(Seq(90 * MIN -> 5 * MIN, 7 * H -> 0, 8 * H -> MIN, 9 * H -> 2 * MIN, 12 * H -> MIN),
      alarms(V2)._1.map(a => (a.getAlarmStartTime - t0, a.getAlarmEndTime - a.getAlarmStartTime)).toSeq)
  }
}
