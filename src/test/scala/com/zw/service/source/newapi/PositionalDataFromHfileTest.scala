package com.zw.service.source.newapi

import scala.io.Source

import com.zw.Services._
import com.zw.TestSpark
import com.zw.service.source.newapi.Positions._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class PositionalDataFromHfileTest {

  private val day = 2

  private val rootdir = Source.fromFile("/tmp/gather-hbase/rootdir").mkString.trim

  /** The job snapshots the table once a day: today's snapshot is dropped so that it holds the points just written. */
  private def writeAndDropSnapshot(): Unit = {
    write(day)
    uncache("snap.POSITIONAL_" + date(day))
    val snapshot = SourceUtils.getSnapname("POSITIONAL")
    if (!admin.listSnapshots(snapshot).isEmpty) admin.deleteSnapshot(snapshot)
  }

  @Test
  def gatherStatusOfTheDayForEachConfiguredVehicle(): Unit = {
    writeAndDropSnapshot()
    clearOutput(day)
    run("com.zw.service.source.newapi.PositionalDataFromHfile", "com.zw.service.sink.newapi.HBaseSink",
      s""""source.advance.day": $day, "hbase.rootdir": "$rootdir"""", "com.zw.service.transform.newapi.GatherStatusTransform")
    assertEquals(Map(V1 -> "1", V2 -> "1"), gatherStatus(day))
    assertEquals(List("GATHER_STATUS_" + month(day)), insertLog(day))
    assertFalse(admin.listSnapshots(SourceUtils.getSnapname("POSITIONAL")).isEmpty)
  }

  @Test
  def pointsOfTheDayWindowFromTheSnapshotSortedByTime(): Unit = {
    writeAndDropSnapshot()
    val params = sourceParams(day)
    params.put("hbase.rootdir", rootdir)
    // an earlier task may leave a cached RDD that has no name
    val unnamed = TestSpark.session.sparkContext.parallelize(Seq(1)).cache()
    val loaded = try new PositionalDataFromHfile().load(TestSpark.session, params).collect().toMap
    finally unnamed.unpersist()
    // V1's point of the day before is left out, and so is the vehicle without config
    assertEquals(expected(day), loaded.mapValues(_._1.map(_.getVtime).toSeq))
    assertEquals("川A00001", loaded(V1)._2.getMonitorName)
    assertWhole(loaded(V1)._1, day)
    val p = loaded(V1)._1.toSeq(2)
    assertEquals(s"$V1-${dayStart(day) + 7200}", p.getId)
    assertEquals(72.0, p.getMileageTotal)
    assertEquals(2, p.getLocationStatus.intValue())
  }
}
