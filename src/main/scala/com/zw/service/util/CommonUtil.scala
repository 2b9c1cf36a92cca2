/*
 * Shared helpers for sources: the report day taken from params, a Redis lookup of a vehicle's
 * mileage sensor, and a filter that drops bad or out-of-order position points.
 */
package com.zw.service.util

import com.zw.conf.GatherKeys
import com.zw.service.conf.ConfKeys
import com.zw.service.entity.Positional
import org.apache.commons.lang3.math.NumberUtils
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

object CommonUtil {

  private val log = LoggerFactory.getLogger(this.getClass)

  /**
    * 处理日期：今天零点往前source.advance.day天(默认1)
    */
  def getTime(params: java.util.Map[String, Object]): DateTime = {
    // The param must hold an Integer, and getOrDefault falls back to the GatherKeys default. For
    // example, advance day 1 at any hour today yields yesterday at 00:00 local time after the
    // floor to the day.
    val advanceDay = params.getOrDefault(GatherKeys.SOURCE_ADVANCE_DAY, GatherKeys.GATHER_SOURCE_ADVANCE_DAY).asInstanceOf[Int]
    new DateTime().plusDays(-1 * advanceDay).dayOfYear().roundFloorCopy()
  }

  /**
    * 是否绑定了里程传感器：redis 10库hash "sensorMessage<vcId>"不为空。
    * 需先初始化RedisUtil连接池；redis异常时视为未绑定
    */
  def checkHaveMileSensor(vcId: String): Boolean = {
    try {
      val key = ConfKeys.MILEAGE_CONFIRM_PREFIX + vcId
      // The key has no ':', so getHash returns it whole as the map key; an empty hash means no
      // sensor is bound.
      !RedisUtil.getHash(java.util.Collections.singletonList(key), 10).get(key).get().isEmpty
    } catch {
      case e: Exception =>
        log.warn(s"$vcId 查询里程传感器失败,按未绑定处理", e)
        false
    }
  }

  /**
    * 过滤异常位置点，返回新列表(顺序不变)：
    * 经纬度非数字、为0或超出范围(经度±180,纬度±90)的点；时间与上一保留点相同或更早的点
    */
  def positionalInfoAbnormalFilter(list: java.util.List[Positional]): java.util.List[Positional] = {
    // lastTime moves only on kept points, so times 10, 10, 9, 12 keep the first 10 and the 12.
    var lastTime = Long.MinValue
    list.asScala.filter(p => {
      val lon = NumberUtils.toDouble(p.getLongtitude, 0.0)
      val lat = NumberUtils.toDouble(p.getLatitude, 0.0)
      val ok = lon != 0.0 && lat != 0.0 && Math.abs(lon) <= 180 && Math.abs(lat) <= 90 && p.getVtime > lastTime
      if (ok) lastTime = p.getVtime
      ok
    }).asJava
  }
}
