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
}
