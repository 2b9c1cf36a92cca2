/*
 * Checks three SourceUtils loaders. The first builds monitor configs from Redis hashes plus a
 * MySQL access-network flag, the second takes vehicle ids from one day's gather keys in Redis db
 * 1, and the third builds one MySQL monitor per vehicle with its type, province and assignments.
 * The first and third tests use the fixture data. The second writes its own keys and calls no
 * fixture.
 */
package com.zw.service.source.newapi

import com.zw.Services
import com.zw.Services._
import com.zw.TestSpark
import com.zw.service.util.RedisUtil
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class SourceUtilsTest {

  @Test
  def monitorConfigsComeFromRedisHashesAndMysqlAccessNetwork(): Unit = {
    fixture
    val params = Services.params()
    // getMonitorRDD is called only after the Redis connection has been created from the same
    // params.
    RedisUtil.createRedisConn(params)
    val monitors = SourceUtils.getMonitorRDD(params, TestSpark.session).collect().toMap
    // the unbound vehicle (bindType 0) is left out
    assertFalse(monitors.contains(UNBOUND))
    val m = monitors(V1)
    assertEquals(V1.toString, m.getMonitorId)
    assertEquals("川A00001", m.getMonitorName)
    assertEquals("黄色", m.getPlateColorName)
    assertEquals(2, m.getPlateColor)
    assertEquals(ORG1, m.getGroupId)
    assertEquals(1, m.getMonitorRegionId)
    assertEquals(1, m.getAccessNetwork)
    assertEquals(0, monitors(V2).getAccessNetwork)
  }

  @Test
  def gatherKeysOfTheDayGiveTheirVehicleIds(): Unit = {
    // A raw epoch second used as the day in the id|day|p key pattern; the UNBOUND key is 86400 s
    // later, so it must not match.
    val day = 1600000000
    redis(1) { jedis =>
      jedis.set(s"$V1|$day|p", "1")
      jedis.set(s"$V2|$day|p", "1")
      jedis.set(s"$UNBOUND|${day + 86400}|p", "1")
    }
    val ids = SourceUtils.loadVcidsFromRedis(TestSpark.session, params("source.gather.day" -> Int.box(day), "redis.db" -> Int.box(1)))
      .collect().toSet
    assertEquals(Set(V1.toString, V2.toString), ids)
  }

  @Test
  def mysqlMonitorsAreOnePerVehicleWithItsProvinceAndAssignments(): Unit = {
    fixture
    // Emptying the five tables first leaves V1 and V2 as the only vehicles, so the key set can be
    // asserted exactly.
    Seq("zw_m_vehicle_info", "zw_m_vehicle_type", "zw_c_vehicle_group", "zw_m_assignment_vehicle", "zw_m_assignment").foreach(t => mysql(s"DELETE FROM $t"))
    mysql("INSERT INTO zw_m_vehicle_type (id, vehicle_type, vehicle_category) VALUES ('t1', '货车', 'c1')")
    Seq(V1 -> "四川省", V2 -> "西藏自治区").foreach { case (v, province) =>
      mysql("INSERT INTO zw_m_vehicle_info (id, brand, plate_color, vehicle_type, is_start, province) VALUES (?, ?, 2, 't1', 1, ?)",
        v.toString, "B" + v, province)
      mysql("INSERT INTO zw_c_vehicle_group (vehicle_id) VALUES (?)", v.toString)
    }
    Seq("a1" -> "分组1", "a2" -> "分组2").foreach { case (a, name) =>
      mysql("INSERT INTO zw_m_assignment (id, name) VALUES (?, ?)", a, name)
      mysql("INSERT INTO zw_m_assignment_vehicle (vehicle_id, assignment_id) VALUES (?, ?)", V1.toString, a)
    }
    val monitors = SourceUtils.getMysqlMonitorRDD(Services.params(), null).collect().toMap
    assertEquals(Set(V1, V2), monitors.keySet)
    assertEquals(Seq("四川省", "西藏自治区"), Seq(V1, V2).map(monitors(_).getProvince))
    // V1 is linked to both assignments, so its names come back comma-joined; comparing them as a
    // set ignores their order.
    assertEquals(Set("分组1", "分组2"), monitors(V1).getAssignmentName.split(",").toSet)
  }
}
