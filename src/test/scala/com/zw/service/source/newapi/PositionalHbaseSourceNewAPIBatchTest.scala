package com.zw.service.source.newapi

import com.zw.Services._
import com.zw.TestSpark
import com.zw.service.source.newapi.Positions._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class PositionalHbaseSourceNewAPIBatchTest {

  private val day = 2

  @Test
  def gatherStatusOfTheDayForEachConfiguredVehicle(): Unit = {
    write(day)
    clearGatherStatus(day)
    run("com.zw.service.source.newapi.PositionalHbaseSourceNewAPIBatch", "com.zw.service.sink.newapi.HBaseSink",
      s""""source.advance.day": $day""", "com.zw.service.transform.newapi.GatherStatusTransform")
    assertEquals(Map(V1 -> "1", V2 -> "1"), gatherStatus(day))
    assertEquals(List("GATHER_STATUS_" + month(day)), insertLog(day))
  }

  @Test
  def pointsOfTheDayWindowSortedByTimeWithTheMonitorInfo(): Unit = {
    write(day)
    val s = dayStart(day)
    val loaded = new PositionalHbaseSourceNewAPIBatch().load(TestSpark.session, sourceParams(day))
      .collect().toMap
    // the vehicle without config is left out; V1's points before and at the end of the day too
    assertEquals(Set(V1, V2), loaded.keySet)
    val (points, monitor) = loaded(V1)
    assertEquals(Seq(s, s + 3600, s + 7200), points.map(_.getVtime).toSeq)
    assertEquals(Seq(s + 600, s + 1200), loaded(V2)._1.map(_.getVtime).toSeq)
    assertEquals("川A00001", monitor.getMonitorName)
    val last = points.last
    assertEquals(s"$V1-${s + 7200}", last.getId)
    assertEquals("104.06", last.getLongtitude)
    assertEquals(72.0, last.getMileageTotal)
    assertEquals(1, last.getInvalid)
    assertEquals(7200L, last.getContinueTimeOne)
    assertEquals(2, last.getLocationStatus.intValue())
  }
}
