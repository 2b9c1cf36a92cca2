package com.zw.service.util

import com.zw.service.entity.Positional
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class TravelStopUtilTest {

  private def point(t: Long, status: String, speed: String, mile: String, sensorSpeed: Double = 0, sensorMile: Double = 0) = {
    val p = new Positional
    p.setVtime(t)
    p.setStatus(status)
    p.setSpeed(speed)
    p.setGpsMile(mile)
    p.setMileageSpeed(sensorSpeed)
    p.setMileageTotal(sensorMile)
    p
  }

  private def segments(points: Seq[Positional], sensor: Boolean) = TravelStopUtil.getDetailList(points.asJava, sensor).asScala
    .map(d => (d.isTravelState, d.getStartTime / 1000, d.getEndTime / 1000, d.getTotalGpsMile, d.getTravelTime / 1000))

  @Test
  def moveWithAccOnAndFiveKmhAndStopsUnderFiveMinutesAfterADriveBelongToIt(): Unit = {
    val day = Seq(
      point(0, "1", "0", "10"), // a stop of 120 s at the start: no segment
      point(120, "1", "30", "10"),
      point(240, "3", "0", "11"), // a stop of 120 s: part of the drive
      point(360, "1", "30", "11"),
      point(480, "0", "30", "12"), // ACC off: a stop of 420 s
      point(600, "0", "0", "12"),
      point(900, "1", "20", "12.2"),
      point(960, "1", "3", "12.5"), // under 5 km/h: a stop of 60 s at the end, part of the drive
      point(1020, "1", "0", "12.5"))
    assertEquals(Seq((true, 120, 480, 2.0, 360), (false, 480, 900, 0.2, 420), (true, 900, 1020, 0.3, 120)), segments(day, sensor = false))
    // the sensor speed and total are 0 all day: one stop
    assertEquals(Seq((false, 0, 1020, 0.0, 1020)), segments(day, sensor = true))
    // with a sensor, its speed and total count, not the GPS ones
    val sensorDrive = Seq(point(0, "1", "0", "0", 30, 5), point(60, "1", "0", "0", 30, 6), point(120, "1", "0", "0", 0, 6.5))
    assertEquals(Seq((true, 0, 120, 1.5, 120)), segments(sensorDrive, sensor = true))
    assertEquals(Seq(), segments(sensorDrive, sensor = false))
  }
}
