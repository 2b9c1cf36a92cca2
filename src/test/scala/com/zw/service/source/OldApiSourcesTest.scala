/*
 * Runs each old-API source with Services.run into RecordingSink and compares the recorded
 * day,vehicle strings after sorting; clear empties them before each test. Sources that emit no
 * rows are checked through HBase directly or through the exception they throw.
 */
package com.zw.service.source

import com.zw.Services
import com.zw.Services._
import com.zw.conf.GatherKeys
import com.zw.platform.util.common.UuidUtils
import com.zw.schedule.RecordingSink
import com.zw.service.conf.ConfKeys
import com.zw.service.entity.PhType
import com.zw.service.util.PhTypeUtil
import com.zw.util.{HbaseHelper, TimeUtil}
import org.apache.hadoop.hbase.TableNotFoundException
import org.apache.hadoop.hbase.client.{Put, Scan}
import org.apache.hadoop.hbase.util.Bytes
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{BeforeEach, Test}

import scala.collection.JavaConverters._

/** The old-API sources, each feeding the recording PrintSink through FlowChartManage (days 21-23). */
class OldApiSourcesTest {

  private val sink = "com.zw.schedule.RecordingSink"

  private def rows = RecordingSink.rows.asScala.toList.sorted

  /**
   * 1000L keeps the product a Long, since day * 1000 as an Int would overflow for epoch seconds.
   */
  private def month(day: Int) = new DateTime(day * 1000L).toString("yyyyMM")

  /**
   * Lazy, so it is created only by the first test that touches HBase directly.
   */
  private lazy val hbase = new HbaseHelper(props.getProperty(GatherKeys.HBASE_ZOOKEEPER_QUORUM), HbaseHelper.ZOOKEEPER_ZNODE_PARENT_DEFAULT)

  @BeforeEach
  def clear(): Unit = RecordingSink.rows.clear()

  @Test
  def hbaseSourceGivesTheDaysVehiclesAndSkipsGatheredOnesUnlessFull(): Unit = {
    fixture
    val day = TimeUtil.getAdvanceDayTime(21)
    // V1 has status 1 and V2 status 2 for day 21. A full gather gives both, while
    // source.full.gather false drops V2.
    Seq(V1 -> "1", V2 -> "2").foreach { case (id, status) =>
      upsert("GATHER_STATUS_" + month(day), "SALT" -> Array[Byte](0), "DAY" -> day.toLong,
        "VEHICLE_ID" -> UuidUtils.getBytesFromUUID(id), "STATUS" -> status)
    }
    Services.run("com.zw.service.source.HbaseSource", sink, """"source.advance.day": 21""")
    assertEquals(List(s"$day,$V1", s"$day,$V2"), rows)
    RecordingSink.rows.clear()
    Services.run("com.zw.service.source.HbaseSource", sink, """"source.advance.day": 21, "source.full.gather": false""")
    assertEquals(List(s"$day,$V1"), rows)
  }

  @Test
  def redisSourceGivesTheVehiclesOfTheDaysGatherKeys(): Unit = {
    val day = TimeUtil.getAdvanceDayTime(22)
    redis(1) { jedis =>
      // Old keys of the day are removed so only V1's key counts; V2's key is for the day before
      // and is not read.
      jedis.keys(s"*|$day|p").asScala.foreach(jedis.del(_))
      jedis.set(s"$V1|$day|p", "1")
      jedis.set(s"$V2|${day - 86400}|p", "1")
    }
    Services.run("com.zw.service.source.RedisSource", sink, s""""source.gather.day": $day""")
    assertEquals(List(s"$day,$V1"), rows)
  }

  @Test
  def supplementarySourceGivesOneRowPerFillDayAndVehicle(): Unit = {
    val (one, two) = (TimeUtil.getAdvanceDayTime(22), TimeUtil.getAdvanceDayTime(23))
    redis(1) { jedis =>
      // One row per member of each day's set: two for day 22 and one for day 23.
      jedis.sadd("supplement_" + one, V1.toString, V2.toString)
      jedis.sadd("supplement_" + two, V1.toString)
    }
    Services.run("com.zw.service.source.SupplementaryDataRedisSource", sink, s""""fill.one.time": $one, "fill.two.time": $two""")
    assertEquals(List(s"$one,$V1", s"$one,$V2", s"$two,$V1").sorted, rows)
    // without fill.two.time the second day is its default, three days back
    RecordingSink.rows.clear()
    val three = TimeUtil.getAdvanceDayTime(3)
    redis(1)(_.sadd("supplement_" + three, V2.toString))
    // Day 22's set still holds V1 and V2, which is why they appear again.
    Services.run("com.zw.service.source.SupplementaryDataRedisSource", sink, s""""fill.one.time": $one""")
    assertEquals(List(s"$one,$V1", s"$one,$V2", s"$three,$V2").sorted, rows)
  }

  @Test
  def originalSourceMarksVehiclesWithPositionsInTheWindowAsPending(): Unit = {
    fixture
    val day = TimeUtil.getAdvanceDayTime(23)
    // POSITIONAL row key uuid + BIGINT vtime; only the cell timestamp decides the window
    Seq(V1 -> day * 1000L, V2 -> (day + 2 * 86400) * 1000L).foreach { case (id, ts) =>
      // The Put carries ts as its cell timestamp. V2's is two days past the window, so only V1 is
      // marked.
      val put = new Put(Bytes.add(UuidUtils.getBytesFromUUID(id), PhTypeUtil.toBytes(ts / 1000, PhType.BIGINT)), ts)
      put.addColumn(ConfKeys.COLUMN_FAMILY, ConfKeys.STATUS, PhTypeUtil.toBytes("0", PhType.VARCHAR))
      hbase.put("POSITIONAL", put)
    }
    hbase.flush()
    Services.run("com.zw.service.source.OriginalHbaseSource", sink, s""""source.start.day": $day, "source.end.day": $day""")
    // No rows reach the sink; the result is in GATHER_STATUS instead.
    assertEquals(Nil, rows)
    // Row key: salt byte 0, then the 8-byte BIGINT day, then the 16-byte uuid, so bytes 9 to 25
    // hold the vehicle.
    val prefix = Bytes.add(Array[Byte](0), PhTypeUtil.toBytes(day, PhType.BIGINT))
    val status = hbase.scan("GATHER_STATUS_" + month(day), new Scan().setRowPrefixFilter(prefix)).asScala
      .map(r => UuidUtils.getUUIDFromBytes(r.getRow.slice(9, 25)) -> Bytes.toString(r.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.STATUS))).toList
    assertEquals(List(V1 -> "1"), status)
  }

  @Test
  def migrationSourceChecksThatEveryMappedTableExists(): Unit = {
    // An existing target table passes with no rows; an unknown one throws TableNotFoundException.
    Services.run("com.zw.service.source.MigrationSource", sink, """"table.mapping": {"POSITIONAL": "POSITIONAL_QX"}""")
    assertEquals(Nil, rows)
    assertThrows(classOf[TableNotFoundException],
      () => Services.run("com.zw.service.source.MigrationSource", sink, """"table.mapping": {"POSITIONAL": "NO_SUCH_TABLE"}"""))
  }
}
