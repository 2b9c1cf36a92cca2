/*
 * Checks two CommonUtil helpers: the filter that drops abnormal positional points, and the Redis
 * lookup that tells whether a vehicle has a mileage sensor.
 */
package com.zw.service.util

import java.util.UUID

import com.zw.Services
import com.zw.service.entity.Positional
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

class CommonUtilTest {

  @Test
  def abnormalFilterDropsBadCoordinatesAndRepeatedOrBackwardTimes(): Unit = {
    // Kept: 10, 60 and the negative -104,-30 at 70. Dropped: abc, 0, 181, latitude 91 and null,
    // plus the second 60 as a repeat and 55 as a step back in time.
    val points = Seq((10, "104", "30"), (20, "abc", "30"), (30, "0", "30"), (40, "181", "30"), (50, "104", "91"),
      (60, "104.1", "30.1"), (60, "104.1", "30.1"), (55, "104.1", "30.1"), (70, "-104", "-30"), (80, null, "30")).map { case (t, lon, lat) =>
      val p = new Positional
      p.setVtime(t)
      p.setLongtitude(lon)
      p.setLatitude(lat)
      p
    }
    assertEquals(Seq(10L, 60L, 70L), CommonUtil.positionalInfoAbnormalFilter(points.asJava).asScala.map(_.getVtime))
  }

  @Test
  def aMileSensorIsBoundWhenItsRedisHashExists(): Unit = {
    val vehicle = UUID.randomUUID().toString
    RedisUtil.createRedisConn(Services.params())
    assertFalse(CommonUtil.checkHaveMileSensor(vehicle))
    // The random vehicle id ensures no earlier hash exists, and finally removes the hash again.
    Services.redis(10)(_.hset("sensorMessage" + vehicle, "mileageSensor", "1"))
    try assertTrue(CommonUtil.checkHaveMileSensor(vehicle))
    finally Services.redis(10)(_.del("sensorMessage" + vehicle))
  }
}
