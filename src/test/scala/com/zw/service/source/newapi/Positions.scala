package com.zw.service.source.newapi

import java.util.UUID

import com.zw.Services._
import com.zw.TestSpark
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{PhType, Positional}
import com.zw.service.util.{PhTypeUtil, RedisUtil}
import org.apache.hadoop.hbase.client.{Delete, Put, Scan}
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.hbase.TableName
import org.junit.jupiter.api.Assertions.assertEquals

import scala.collection.JavaConverters._

/**
  * The positional input of this package's job tests, for the days 2, 3 and 4 before today: each day, points of
  * V1 (from the day's first to its last second), of V2 and of the vehicle without config. Day 3 so has V1
  * points just before and at the end of its window, day 2 one before, day 4 one at the end. Cells are stamped
  * at their vtime, as the devices write them, so the cell-timestamp scan finds them too.
  */
object Positions {

  def dayStart(advanceDay: Int): Long = day(advanceDay).getMillis / 1000

  def date(advanceDay: Int): String = day(advanceDay).toString("yyyyMMdd")

  def month(advanceDay: Int): String = date(advanceDay).take(6)

  /** (vehicle, seconds after the day start), in the order they are written. */
  val points: Seq[(UUID, Long)] = Seq(V1 -> 7200L, V1 -> 86399L, V1 -> 0L, V1 -> 3600L, V2 -> 1200L, V2 -> 600L, UNBOUND -> 100L)

  private def key(id: UUID, vtime: Long) = Bytes.add(UuidUtils.getBytesFromUUID(id), PhTypeUtil.toBytes(vtime, PhType.BIGINT))

  /**
    * Writes the points of the three days, after deleting any other point of the vehicles in them (a delete
    * would hide points written again at their old time), and the Redis gather keys of the vehicles for the day.
    */
  def write(advanceDay: Int): Unit = {
    fixture
    val keys = for (d <- 2 to 4; (id, offset) <- points) yield Bytes.toHex(key(id, dayStart(d) + offset))
    val others = Seq(V1, V2, UNBOUND).flatMap(id => table("POSITIONAL").getScanner(new Scan()
      .withStartRow(key(id, dayStart(4))).withStopRow(key(id, dayStart(1)))).asScala)
      .filterNot(r => keys.contains(Bytes.toHex(r.getRow)))
    // stamped as the cells, so that a scan of their time range sees the delete too
    table("POSITIONAL").delete(new java.util.ArrayList(others.map(r => new Delete(r.getRow, r.rawCells.map(_.getTimestamp).max)).asJava))
    val puts = for (d <- 2 to 4; (id, offset) <- points) yield {
      val vtime = dayStart(d) + offset
      def bytes(v: Any, t: PhType) = PhTypeUtil.toBytes(v, t)
      val put = new Put(key(id, vtime), vtime * 1000)
      if (id == V1 && offset == 3600) full.foreach { case (column, v, t) => put.addColumn(F, Bytes.toBytes(column), bytes(v, t)) }
      put
        .addColumn(F, Bytes.toBytes("ID"), bytes(s"$id-$vtime", PhType.VARCHAR))
        .addColumn(F, Bytes.toBytes("LONGTITUDE"), bytes("104.06", PhType.VARCHAR))
        .addColumn(F, Bytes.toBytes("MILEAGE_TOTAL"), bytes(offset / 100.0, PhType.DOUBLE))
        .addColumn(F, Bytes.toBytes("INVALID"), bytes(1, PhType.INTEGER))
        .addColumn(F, Bytes.toBytes("CONTINUE_TIME_ONE"), bytes(offset, PhType.BIGINT))
        .addColumn(F, Bytes.toBytes("LOCATION_STATUS"), bytes(2, PhType.TINYINT))
    }
    table("POSITIONAL").put(puts.asJava)
    redis(1)(jedis => Seq(V1, V2, UNBOUND).foreach(id => jedis.set(s"$id|${dayStart(advanceDay)}|p", "1")))
  }

  /**
    * The other columns the sources scan, filled at V1's point of 3600 s, so that a scan returning fewer columns per
    * Result than it asks for splits that point in two. The last three in column order are (1, 2, 4).
    */
  private val full = Seq("GPS_MILE", "ASSIGNMENT_NAME", "ALARM", "STATUS", "LATITUDE", "SPEED", "RESERVE", "TOTAL_OILWEAR_ONE",
    "PLATE_NUMBER", "VEHICLE_TYPE", "SATELLITE_NUMBER", "FUEL_AMOUNT_ONE", "FUEL_AMOUNT_TWO", "FUEL_SPILL_ONE", "FUEL_SPILL_TWO",
    "OIL_TANK_ONE", "OIL_TANK_TWO", "PROVINCE", "ADDRESS", "ORIGINAL_LATITUDE", "ORIGINAL_LONGTITUDE", "GROUP_ID", "OBD_OBJ",
    "OILTANK_TEMPERATURE_ONE").map((_, "1", PhType.VARCHAR)) ++
    Seq("MILEAGE_SPEED", "FLUCTUATE_VALUE_ONE", "FLUCTUATE_VALUE_TWO", "CHECK_DATA_ONE", "CHECK_DATA_TWO").map((_, 1.0, PhType.DOUBLE)) ++
    Seq("WORKING_POSITION_ONE" -> 3, "INVALID_TYPE" -> 1, "WORKING_POSITION_TWO" -> 4, "WORK_INSPECTION_METHOD_ONE" -> 1,
      "WORK_INSPECTION_METHOD_TWO" -> 2).map { case (c, v) => (c, v, PhType.INTEGER) } :+ ("CONTINUE_TIME_TWO", 1L, PhType.BIGINT)

  /** V1's point of 3600 s, whole: one point with the last columns of the scan. */
  def assertWhole(points: Iterable[Positional], advanceDay: Int): Unit = {
    val p = points.filter(_.getVtime == dayStart(advanceDay) + 3600)
    assertEquals(1, p.size)
    assertEquals(List(1, 2, 4), List(p.head.getWorkInspectionMethodOne, p.head.getWorkInspectionMethodTwo, p.head.getWorkingPositionTwo))
  }

  /** The vtimes of the day a source gives: V1 and V2 (no config, no entry), each sorted. */
  def expected(advanceDay: Int): Map[UUID, Seq[Long]] = Map(
    V1 -> Seq(0L, 3600L, 7200L, 86399L).map(dayStart(advanceDay) + _), V2 -> Seq(600L, 1200L).map(dayStart(advanceDay) + _))

  /** Drops the RDD a source cached for its day in this session, so that the next load reads again. */
  def uncache(name: String): Unit =
    TestSpark.session.sparkContext.getPersistentRDDs.values.filter(_.name == name).foreach(_.unpersist())

  /** The params of a source called directly, after the settings FlowChartManage makes before a new-API source. */
  def sourceParams(advanceDay: Int): java.util.Map[String, AnyRef] = {
    val conf = TestSpark.session.sparkContext.hadoopConfiguration
    conf.set("hbase.zookeeper.quorum", props.getProperty("hbase.zookeeper.quorum"))
    conf.set("hbase.zookeeper.property.clientPort", "2181")
    conf.set("zookeeper.znode.parent", "/hbase-unsecure")
    val p = params("source.advance.day" -> Int.box(advanceDay))
    RedisUtil.createRedisConn(p)
    p
  }

  val F: Array[Byte] = Bytes.toBytes("0")

  def table(name: String) = hbase.getTable(TableName.valueOf(name))

  def admin = hbase.getAdmin

  private def statusPrefix(advanceDay: Int) = Bytes.add(Array[Byte](0), PhTypeUtil.toBytes(dayStart(advanceDay), PhType.BIGINT))

  /** The vehicles with a GATHER_STATUS_yyyyMM row of the day, and their STATUS. */
  def gatherStatus(advanceDay: Int): Map[UUID, AnyRef] =
    table("GATHER_STATUS_" + month(advanceDay)).getScanner(new Scan().setRowPrefixFilter(statusPrefix(advanceDay)))
      .asScala.map(r => UuidUtils.getUUIDFromBytes(r.getRow.slice(9, 25)) ->
        PhTypeUtil.toObject(r.getValue(F, Bytes.toBytes("STATUS")), PhType.VARCHAR)).toMap

  /** Removes the day's GATHER_STATUS rows of the fixture vehicles and its hbase_insert_log rows. */
  def clearOutput(advanceDay: Int): Unit = {
    table("GATHER_STATUS_" + month(advanceDay))
      .delete(new java.util.ArrayList(Seq(V1, V2, UNBOUND).map(id => new Delete(Bytes.add(statusPrefix(advanceDay), UuidUtils.getBytesFromUUID(id)))).asJava))
    mysql("DELETE FROM hbase_insert_log WHERE opt_date = ?", date(advanceDay))
  }

  /** hbase_insert_log rows of the day: table names. */
  def insertLog(advanceDay: Int): List[AnyRef] =
    mysqlQuery("SELECT table_name FROM hbase_insert_log WHERE opt_date = ?", date(advanceDay))
      .map(_("TABLE_NAME"))
}
