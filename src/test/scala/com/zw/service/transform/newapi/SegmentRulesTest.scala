package com.zw.service.transform.newapi

import java.util

import com.zw.Services.V1
import com.zw.TestSpark
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.{Positional, TrackFullData, WorkSensorThresholdInfo, WorkStatusData}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

/** The segment and threshold rules of the ACC, track completeness and working-hour jobs. */
class SegmentRulesTest {

  private def monitor(vehicleType: String): MonitorInfo = {
    val m = new MonitorInfo
    m.setMonitorId(V1.toString)
    m.setVehicleType(vehicleType)
    m
  }

  private def point(vtime: Long, lat: Double, status: String = null, mile: String = null): Positional = {
    val p = new Positional
    p.setVtime(vtime)
    p.setLongtitude("104.0")
    p.setLatitude(lat.toString)
    p.setStatus(status)
    p.setGpsMile(mile)
    p
  }

  /** A private rule of a transform, called on the given arguments. */
  private def call[R](target: AnyRef, method: String, args: AnyRef*): R = {
    val m = target.getClass.getDeclaredMethods.find(_.getName == method).get
    m.setAccessible(true)
    m.invoke(target, args: _*).asInstanceOf[R]
  }

  @Test
  def accSegmentEndsAfterA360SecondGapAndNeedsMileageUnlessCraneOrAerialVehicle(): Unit = {
    // ACC on throughout: 359 s apart stays one segment, 360 s apart closes it at its last on-point
    val points = List(point(0, 30, "1", "10"), point(359, 30, "3", "11"), point(719, 30, "1", "12")).asJava
    def segments(vehicleType: String) = new AccStatsReportTransform().calculationAccDetail(monitor(vehicleType), points)
      .asScala.map(d => (d.getOpenTime.longValue, d.getCloseTime.longValue, d.getDuration, d.getMile)).toList
    // the last point alone has no mileage
    assertEquals(List((0L, 359L, 359L, 1.0)), segments("货车"))
    assertEquals(List((0L, 359L, 359L, 1.0), (719L, 719L, 0L, 0.0)), segments("气吊车"))
    assertEquals(segments("气吊车"), segments("高架车"))
  }

  @Test
  def trackStepsOf2To10KmAreFullUpToFiveInARow(): Unit = {
    // six steps of 5004 m, then two of 1001 m
    val lats = (0 to 6).map(30 + 0.045 * _) ++ Seq(30.279, 30.288)
    val points = lats.zipWithIndex.map { case (lat, i) => point(i * 60L, lat) }.asJava
    val segments = call[util.List[TrackFullData]](new TrackFullTransform, "calculationTrackFullRate", points, monitor("货车"))
      .asScala.map(d => (d.getContinueStatus.intValue, d.getStartTime / 60, d.getEndTime / 60,
        Math.round(d.getTrackTotalMileFull), Math.round(d.getTrackTotalMile))).toList
    assertEquals(List((0, 0L, 5L, 25020L, 25020L), (1, 5L, 6L, 0L, 5004L), (0, 6L, 8L, 2002L, 2002L)), segments)
  }

  @Test
  def fluctuationModeStatusComesFromThresholds(): Unit = {
    TestSpark.session
    val sensor = new WorkSensorThresholdInfo
    sensor.setBaudCnt(2)
    sensor.setBuadThreshold(1.0)
    sensor.setSpeedThreshold(5.0)
    // (vtime, fluctuation, check data): a low fluctuation makes its point and the two before it idle, but not
    // across a gap of over 300 s; a zero fluctuation with check data above 5 is work when the check data changed
    val data = Seq((0L, 3.0, 10.0), (60L, 3.0, 10.0), (600L, 0.5, 10.0), (660L, 0.0, 20.0), (720L, 0.0, 20.0)).map {
      case (vtime, fluctuate, check) => new WorkStatusData(V1.toString, null, 2, 0, vtime, check, 0, fluctuate)
    }
    val statuses = call[util.List[WorkStatusData]](new WorkingReportTransform, "setBodongWorkStatus",
      new util.ArrayList(data.asJava), sensor).asScala.map(_.getWorkStatus)
    assertEquals(List(1, 1, 2, 1, 2), statuses)
  }
}
