package com.zw.service.source.newapi

import com.zw.Services._
import com.zw.service.entity.PhType
import com.zw.service.source.newapi.Positions._
import com.zw.service.util.PhTypeUtil
import org.apache.commons.lang3.StringUtils
import org.apache.hadoop.hbase.client.Get
import org.apache.hadoop.hbase.util.Bytes
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class PosData2NewHbaseTest {

  private val day = 2

  @Test
  def positionsAreCopiedUnderRenumberedVehiclesNewestFirst(): Unit = {
    write(day)
    clearGatherStatus(day)
    run("com.zw.service.source.newapi.PosData2NewHbase", "com.zw.service.sink.newapi.EmptySinkNew", s""""source.advance.day": $day""")
    val from = dayStart(4)
    val to = dayStart(2) + 86400
    val rows = phoenixQuery("SELECT VEHICLE_NO, TIME_DESC, TIME_SECOND, VEHICLE_ID, OLD_VEHICLE_ID, ID FROM POSITIONAL_QX" +
      " WHERE TIME_SECOND >= ? AND TIME_SECOND < ? AND OLD_VEHICLE_ID IN (?, ?, ?)", from, to, V1.toString, V2.toString, UNBOUND.toString)
    val byVehicle = rows.groupBy(_("OLD_VEHICLE_ID").toString)
    // every point of the three days, the vehicle without config too
    assertEquals(Map(V1 -> 12, V2 -> 6, UNBOUND -> 3).map { case (k, v) => k.toString -> v }, byVehicle.mapValues(_.size))
    val numbers = byVehicle.mapValues(_.map(_("VEHICLE_ID").toString).distinct)
    assertTrue(numbers.values.forall(_.size == 1))
    assertEquals(3, numbers.values.flatten.toSet.size)
    rows.foreach { r =>
      val n = r("VEHICLE_ID").toString
      val vtime = r("TIME_SECOND").asInstanceOf[Number].longValue()
      assertEquals(StringUtils.rightPad(n.reverse, 10, "0"), r("VEHICLE_NO"))
      assertEquals(~new DateTime(vtime * 1000).toString("yyyyMMddHHmmssSSS").toLong, r("TIME_DESC"))
      assertEquals(s"${r("OLD_VEHICLE_ID")}-$vtime", r("ID"))
    }
    // the copied cells keep their timestamps
    val r = rows.head
    val vtime = r("TIME_SECOND").asInstanceOf[Number].longValue()
    val key = Bytes.add(Bytes.toBytes(r("VEHICLE_NO").toString), Array[Byte](0), PhTypeUtil.toBytes(r("TIME_DESC"), PhType.BIGINT))
    assertEquals(vtime * 1000, table("POSITIONAL_QX").get(new Get(key)).getColumnLatestCell(F, Bytes.toBytes("ID")).getTimestamp)
    assertEquals(List("POSITIONAL_QX"), insertLog(day))
  }
}
