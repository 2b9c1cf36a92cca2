/*
 * Checks the batch positional source for day 3. It runs the source through GatherStatusTransform
 * into HBaseSink and expects gather status for V1 and V2. It also calls load directly and checks
 * that each vehicle gets its sorted points of the day with monitor info and decoded columns.
 */
package com.zw.service.source.newapi

import com.zw.Services._
import com.zw.TestSpark
import com.zw.service.source.newapi.Positions._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class PositionalHbaseSourceNewAPIBatchTest {

  private val day = 3

  /**
   * Dropping the RDD cached under positionalData_ and the date makes both the run and load read
   * the freshly written points instead of a copy cached by an earlier test.
   */
  private def load() = {
    write(day)
    uncache("positionalData_" + date(day))
  }

  @Test
  def gatherStatusOfTheDayForEachConfiguredVehicle(): Unit = {
    load()
    clearOutput(day)
    run("com.zw.service.source.newapi.PositionalHbaseSourceNewAPIBatch", "com.zw.service.sink.newapi.HBaseSink",
      s""""source.advance.day": $day""", "com.zw.service.transform.newapi.GatherStatusTransform")
    assertEquals(Map(V1 -> "1", V2 -> "1"), gatherStatus(day))
    assertEquals(List("GATHER_STATUS_" + month(day)), insertLog(day))
  }

  @Test
  def pointsOfTheDayWindowSortedByTimeWithTheMonitorInfo(): Unit = {
    load()
    val loaded = new PositionalHbaseSourceNewAPIBatch().load(TestSpark.session, sourceParams(day)).collect().toMap
    // V1's points before and at the end of the day are left out, and so is the vehicle without config
    assertEquals(expected(day), loaded.mapValues(_._1.map(_.getVtime).toSeq))
    assertEquals("川A00001", loaded(V1)._2.getMonitorName)
    assertWhole(loaded(V1)._1, day)
    val p = loaded(V1)._1.toSeq(2)
    assertEquals(s"$V1-${dayStart(day) + 7200}", p.getId)
    assertEquals("104.06", p.getLongtitude)
    assertEquals(72.0, p.getMileageTotal)
    // INVALID and CONTINUE_TIME_ONE come from the fixture: 1 for every point, and the offset 7200
    // for the point at 7200 s.
    assertEquals(1, p.getInvalid)
    assertEquals(7200L, p.getContinueTimeOne)
    assertEquals(2, p.getLocationStatus.intValue())
  }
}
