/*
 * Checks the job that copies the fixture's positions into POSITIONAL_QX under new per-vehicle
 * numbers. It writes days 2 to 4, clears the day's output and runs the job into an empty sink. It
 * then keeps only rows whose VEHICLE_ID cell is newer than the run's start and whose old vehicle
 * and second fall in the fixture window. Finally it checks the counts, the numbering, the
 * newest-first row key, the ID and cell timestamps, and the insert log.
 */
package com.zw.service.source.newapi

import com.zw.Services._
import com.zw.service.entity.PhType
import com.zw.service.source.newapi.Positions._
import com.zw.service.util.PhTypeUtil
import org.apache.commons.lang3.StringUtils
import org.apache.hadoop.hbase.client.{Result, Scan}
import org.apache.hadoop.hbase.util.Bytes
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class PosData2NewHbaseTest {

  private val day = 2

  private def cell(r: Result, column: String) = r.getColumnLatestCell(F, Bytes.toBytes(column))

  private def text(r: Result, column: String) = Bytes.toString(r.getValue(F, Bytes.toBytes(column)))

  @Test
  def positionsAreCopiedUnderRenumberedVehiclesNewestFirst(): Unit = {
    write(day)
    clearOutput(day)
    // Taken before the run so that copies left by earlier runs, with older cell timestamps, are
    // filtered out.
    val start = System.currentTimeMillis()
    run("com.zw.service.source.newapi.PosData2NewHbase", "com.zw.service.sink.newapi.EmptySinkNew", s""""source.advance.day": $day""")
    // Seconds from the start of day 4 up to the start of day 1, covering days 4, 3 and 2.
    val days = dayStart(4) until dayStart(1)
    // the copies of the fixture's points made by this run (an earlier run may have numbered the vehicles otherwise)
    val rows = table("POSITIONAL_QX").getScanner(new Scan()).asScala.toList.filter(r =>
      cell(r, "VEHICLE_ID").getTimestamp >= start && Set(V1, V2, UNBOUND).map(_.toString).contains(text(r, "OLD_VEHICLE_ID")) &&
        days.contains(PhTypeUtil.toObject(r.getValue(F, Bytes.toBytes("TIME_SECOND")), PhType.BIGINT).asInstanceOf[Long]))
    val byVehicle = rows.groupBy(text(_, "OLD_VEHICLE_ID"))
    // every point of the three days, the vehicle without config too
    assertEquals(Map(V1 -> 12, V2 -> 6, UNBOUND -> 3).map { case (k, v) => k.toString -> v }, byVehicle.mapValues(_.size))
    val numbers = byVehicle.mapValues(_.map(text(_, "VEHICLE_ID")).distinct)
    assertTrue(numbers.values.forall(_.size == 1))
    // Each old vehicle maps to exactly one number, and the three numbers differ.
    assertEquals(3, numbers.values.flatten.toSet.size)
    rows.foreach { r =>
      val n = text(r, "VEHICLE_ID")
      val vtime = PhTypeUtil.toObject(r.getValue(F, Bytes.toBytes("TIME_SECOND")), PhType.BIGINT).asInstanceOf[Long]
      // The bitwise NOT of the time as a yyyyMMddHHmmssSSS number, formatted in the default zone,
      // makes later points sort first.
      val newestFirst = ~new DateTime(vtime * 1000).toString("yyyyMMddHHmmssSSS").toLong
      // Key layout: the new number reversed and right-padded with "0" to 10 characters, a zero
      // byte, then the inverted time as a BIGINT. For example, "123" becomes "3210000000".
      assertArrayEquals(Bytes.add(Bytes.toBytes(StringUtils.rightPad(n.reverse, 10, "0")), Array[Byte](0),
        PhTypeUtil.toBytes(newestFirst, PhType.BIGINT)), r.getRow)
      assertEquals(s"${text(r, "OLD_VEHICLE_ID")}-$vtime", PhTypeUtil.toObject(r.getValue(F, Bytes.toBytes("ID")), PhType.VARCHAR))
      // the copied cells keep their timestamps
      assertEquals(vtime * 1000, cell(r, "ID").getTimestamp)
    }
    // The run logs only POSITIONAL_QX for the day.
    assertEquals(List("POSITIONAL_QX"), insertLog(day))
  }
}
