/*
 * Checks the once-reading positional source for day 4, first through the full task for gather
 * status and then by calling load directly. The source scans the cells of two days and keeps
 * points by their vtime, without sorting.
 */
package com.zw.service.source.newapi

import com.zw.Services._
import com.zw.TestSpark
import com.zw.service.source.newapi.Positions._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class PositionalHbaseSourceNewAPIOnceTest {

  private val day = 4

  @Test
  def gatherStatusOfTheDayForEachConfiguredVehicle(): Unit = {
    write(day)
    clearOutput(day)
    run("com.zw.service.source.newapi.PositionalHbaseSourceNewAPIOnce", "com.zw.service.sink.newapi.HBaseSink",
      s""""source.advance.day": $day""", "com.zw.service.transform.newapi.GatherStatusTransform")
    assertEquals(Map(V1 -> "1", V2 -> "1"), gatherStatus(day))
    assertEquals(List("GATHER_STATUS_" + month(day)), insertLog(day))
  }

  @Test
  def pointsWhoseVtimeIsInTheDayAmongTheCellsOfTwoDays(): Unit = {
    write(day)
    val loaded = new PositionalHbaseSourceNewAPIOnce().load(TestSpark.session, sourceParams(day)).collect().toMap
    // the cells of the next day are scanned too, and left out by their vtime; no sort here
    assertEquals(expected(day).mapValues(_.toSet), loaded.mapValues(_._1.map(_.getVtime).toSet))
    assertEquals("川A00002", loaded(V2)._2.getMonitorName)
    assertWhole(loaded(V1)._1, day)
    // The point is found by its vtime rather than by position, since the order is not fixed.
    val p = loaded(V1)._1.find(_.getVtime == dayStart(day) + 7200).get
    assertEquals(s"$V1-${dayStart(day) + 7200}", p.getId)
    assertEquals(72.0, p.getMileageTotal)
    assertEquals(7200L, p.getContinueTimeOne)
  }
}
