package com.zw.service.source.newapi

import java.util.UUID

import com.zw.Services._
import com.zw.platform.util.common.UuidUtils

/**
  * The ALARM_HANDLE rows of one day that the alarm job tests share: V1 and V2 with fatigue (2) and overspeed (76)
  * alarms, V1 also abnormal moves (77) and one alarm without a plate, V2 a device fault (4) without speed, and the
  * unbound vehicle one alarm. Times are offsets from the day start, in ms.
  */
object AlarmHandleData {
  val H: Long = 3600000L
  val MIN: Long = 60000L
  val P1 = "川A00001"
  val P2 = "川A00002"


  /** Writes the alarms of the day and the day's gather keys (Redis db 1) of the three vehicles. */
  def write(advanceDay: Int): Unit = {
    fixture
    val t0 = day(advanceDay).getMillis
    redis(1)(jedis => Seq(V1, V2, UNBOUND).foreach(v => jedis.set(s"$v|${t0 / 1000}|p", "1")))
    def alarm(v: UUID, alarmType: Int, start: Long, duration: java.lang.Long, columns: (String, Any)*): Unit = {
      val end = if (duration == null) Nil else Seq("ALARM_END_TIME" -> (t0 + start + duration))
      upsert("ALARM_HANDLE", Seq("VEHICLE_ID" -> UuidUtils.getBytesFromUUID(v), "START_TIME" -> (t0 + start),
        "ALARM_TYPE" -> alarmType) ++ end ++ columns: _*)
    }
    alarm(V1, 2, H, 5 * MIN, "PLATE_NUMBER" -> P1, "SPEED" -> "40", "ALARM_START_LOCATION" -> "A1",
      "ALARM_END_LOCATION" -> "A2", "ALARM_SOURCE" -> 0, "PUSH_TYPE" -> 1, "STATUS" -> 1, "SPEED_TIME" -> 300)
    alarm(V1, 2, 3 * H, 10 * MIN, "PLATE_NUMBER" -> P1, "SPEED" -> "60", "ALARM_START_LOCATION" -> "C1",
      "ALARM_END_LOCATION" -> "C2", "ALARM_SOURCE" -> 1, "PUSH_TYPE" -> 2, "STATUS" -> 0, "SPEED_TIME" -> 600)
    // no STATUS (counts as processed) and no ALARM_SOURCE
    alarm(V1, 2, 2 * H, 2 * MIN, "PLATE_NUMBER" -> P1, "SPEED" -> "50", "PUSH_TYPE" -> 1, "SPEED_TIME" -> 120)
    alarm(V1, 2, 4 * H, MIN, "SPEED" -> "99", "ALARM_SOURCE" -> 0, "SPEED_TIME" -> 60)
    alarm(V1, 76, 5 * H, MIN, "PLATE_NUMBER" -> P1, "SPEED" -> "80", "MAX_SPEED" -> 88.0, "ALARM_SOURCE" -> 1,
      "PUSH_TYPE" -> 2, "STATUS" -> 1, "SPEED_TIME" -> 60)
    alarm(V1, 76, 6 * H, 2 * MIN, "PLATE_NUMBER" -> P1, "SPEED" -> "90", "MAX_SPEED" -> 95.5, "ALARM_SOURCE" -> 1,
      "STATUS" -> 1, "SPEED_TIME" -> 120)
    alarm(V1, 77, 10 * H, 3 * MIN, "PLATE_NUMBER" -> P1, "SPEED" -> "20", "ALARM_SOURCE" -> 0, "STATUS" -> 0,
      "SPEED_TIME" -> 50, "MILEAGE" -> 30.0)
    alarm(V1, 77, 11 * H, 4 * MIN, "PLATE_NUMBER" -> P1, "SPEED" -> "25", "ALARM_SOURCE" -> 0, "STATUS" -> 0,
      "SPEED_TIME" -> 70)
    alarm(V2, 2, 90 * MIN, 5 * MIN, "PLATE_NUMBER" -> P2, "SPEED" -> "30", "ALARM_SOURCE" -> 0, "STATUS" -> 0,
      "SPEED_TIME" -> 300)
    // no end time: it ends at its start
    alarm(V2, 2, 7 * H, null, "PLATE_NUMBER" -> P2, "SPEED" -> "45", "ALARM_SOURCE" -> 0, "STATUS" -> 0,
      "SPEED_TIME" -> 200)
    alarm(V2, 76, 8 * H, MIN, "PLATE_NUMBER" -> P2, "SPEED" -> "70", "MAX_SPEED" -> 77.0, "ALARM_SOURCE" -> 2,
      "STATUS" -> 0, "SPEED_TIME" -> 30)
    alarm(V2, 76, 9 * H, 2 * MIN, "PLATE_NUMBER" -> P2, "MAX_SPEED" -> 100.0, "ALARM_SOURCE" -> 2, "STATUS" -> 0,
      "SPEED_TIME" -> 40)
    alarm(V2, 4, 12 * H, MIN, "PLATE_NUMBER" -> P2, "ALARM_SOURCE" -> 0)
    alarm(UNBOUND, 2, H, MIN, "PLATE_NUMBER" -> "川A00003", "SPEED" -> "10", "ALARM_SOURCE" -> 0, "SPEED_TIME" -> 10)
  }

  private val reportColumns = Seq("ALARM_NUM", "MIN_SPEED", "MAX_SPEED", "TOTAL_SPEED", "TOTAL_NUM", "ALARM_START_TIME",
    "ALARM_START_LOCATION", "ALARM_START_SPEED", "ALARM_END_TIME", "ALARM_END_LOCATION", "ALARM_END_SPEED", "DURATION",
    "ALARM_SOURCE", "PART_NUM", "GLOBAL_NUM", "PROCESSED_NUM", "GROUP_NAME", "EMPLOYEE", "PLATE_COLOR", "MONITOR_TYPE")

  /** The ALARM_INFO_REPORT rows of the day's vehicles, by (vehicle, alarm type, plate), in reportColumns order. */
  def report(advanceDay: Int): Map[(UUID, Any, Any), Seq[Any]] = {
    val start = day(advanceDay)
    phoenixQuery(s"SELECT VEHICLE_ID, ALARM_TYPE, PLATE_NUMBER, ${reportColumns.mkString(", ")} FROM ALARM_INFO_REPORT_" +
      start.toString("yyyyMM") + " WHERE DAY = ? AND VEHICLE_ID IN (?, ?, ?)",
      start.getMillis / 1000 +: Seq(V1, V2, UNBOUND).map(UuidUtils.getBytesFromUUID): _*)
      .map(r => (UuidUtils.getUUIDFromBytes(r("VEHICLE_ID").asInstanceOf[Array[Byte]]), r("ALARM_TYPE"), r("PLATE_NUMBER")) ->
        reportColumns.map(r(_))).toMap
  }

  /**
    * What AlarmReportTransform makes of write(advanceDay): per (vehicle, plate, type) the alarms with a plate, the
    * speeds of those that have one, first start and last end in start order, and the push type and status counts.
    */
  def expectedReport(advanceDay: Int): Map[(UUID, Any, Any), Seq[Any]] = {
    val t0 = day(advanceDay).getMillis
    val monitor = Seq("分组1", "张三", "黄色", "货车")
    Map(
      (V1, 2, P1) -> Seq(3, 40.0, 60.0, 150.0, 3, t0 + H, "A1", 40.0, t0 + 3 * H + 10 * MIN, "C2", 60.0, 17 * MIN, "终端报警", 2, 1, 2),
      (V1, 76, P1) -> Seq(2, 80.0, 90.0, 170.0, 2, t0 + 5 * H, null, 80.0, t0 + 6 * H + 2 * MIN, null, 90.0, 3 * MIN, "平台报警", 0, 1, 2),
      (V1, 77, P1) -> Seq(2, 20.0, 25.0, 45.0, 2, t0 + 10 * H, null, 20.0, t0 + 11 * H + 4 * MIN, null, 25.0, 7 * MIN, "终端报警", 0, 0, 0),
      (V2, 2, P2) -> Seq(2, 30.0, 45.0, 75.0, 2, t0 + 90 * MIN, null, 30.0, t0 + 7 * H, null, 45.0, 5 * MIN, "终端报警", 0, 0, 0),
      // the second overspeed has no speed, so neither has the end; alarm source 2 has no name, and Phoenix reads the
      // empty VARCHAR as null
      (V2, 76, P2) -> Seq(2, 70.0, 70.0, 70.0, 1, t0 + 8 * H, null, 70.0, t0 + 9 * H + 2 * MIN, null, null, 3 * MIN, null, 0, 0, 0)
    ).map { case (k, v) => (k: (UUID, Any, Any)) -> (v ++ monitor) }
  }
}
