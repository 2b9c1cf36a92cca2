/*
 * Splits a day of time-sorted position points into alternating travel and stop segments and turns
 * each one into a TravelDetail. getDetailList first marks where the isTravel flag changes, then
 * removes short stops, then builds each detail from the segment's first point and the next
 * segment's first point. The input is not sorted here.
 */
package com.zw.service.util

import java.math.BigDecimal

import com.zw.service.entity.{Positional, TravelDetail}
import org.apache.commons.lang3.math.NumberUtils
import org.joda.time.DateTime

import scala.collection.JavaConverters._
import scala.collection.mutable.ArrayBuffer

/**
  * 把一天按时间排好序的位置点切分为交替的行驶段和停止段。
  *
  * 阈值：
  *  - 行驶点：ACC开(状态字第0位)且速度 >= [[MIN_TRAVEL_SPEED]] 5 km/h；GPS取SPEED，传感器取MILEAGE_SPEED。
  *    其余为停止点。
  *  - 停止段短于 [[MIN_STOP_SECONDS]] 300秒(5分钟)且前面有行驶段时，并入该行驶段(如等红灯)；
  *    当天开头不足5分钟的停止不算一段。
  *
  * 每段从本段第一个点到下一段第一个点(最后一段到最后一个点)：
  * 时长(毫秒)、开始/结束时间(毫秒)、里程(GPS取GPS_MILE，传感器取MILEAGE_TOTAL，终点减起点，保留2位小数)、
  * 油耗(TOTAL_OILWEAR_ONE终点减起点，保留2位小数)、开始/结束位置(ADDRESS)。
  * travelNum为时长(秒)，travelTimeStr为"x小时y分z秒"。
  */
object TravelStopUtil {

  val MIN_TRAVEL_SPEED = 5.0

  val MIN_STOP_SECONDS = 300L

  def getDetailList(positionals: java.util.List[Positional], sensorFlag: Boolean): java.util.List[TravelDetail] = {
    val points = positionals.asScala
    // 每段的起点下标与是否行驶
    val segments = ArrayBuffer[(Int, Boolean)]()
    // Example: flags T,T,S,S,T give the segments (0,T), (2,S) and (4,T).
    points.indices.foreach(i => {
      if (segments.isEmpty || segments.last._2 != isTravel(points(i), sensorFlag)) {
        segments += ((i, isTravel(points(i), sensorFlag)))
      }
    })
    // Neighbouring segments share a boundary point, and the last segment runs to the last point.
    def endIndex(s: Int): Int = if (s + 1 < segments.size) segments(s + 1)._1 else points.size - 1
    // 短停止段：前有行驶段则并入(与后一行驶段一起)，否则舍去
    var s = 0
    while (s < segments.size) {
      val (start, travel) = segments(s)
      // s is not advanced after a removal, so the segment that slides into slot s is checked next.
      if (!travel && points(endIndex(s)).getVtime - points(start).getVtime < MIN_STOP_SECONDS) {
        if (s > 0) {
          // Example: travel from point 0, a stop at t=1000 and travel again at t=1200. The 200 s
          // stop and the travel after it are removed, so the first travel runs on to the next
          // stop. A short stop at the end is simply removed, so the travel before it runs to the
          // last point.
          segments.remove(s, if (s + 1 < segments.size) 2 else 1)
        } else {
          // A leading short stop is dropped and its points belong to no segment. An empty input or
          // a single stopped point yields an empty list.
          segments.remove(s)
        }
      } else {
        s += 1
      }
    }
    segments.indices.map(s => toDetail(points(segments(s)._1), points(endIndex(s)), segments(s)._2, sensorFlag)).asJava
  }

  private def isTravel(p: Positional, sensorFlag: Boolean): Boolean = {
    val speed = if (sensorFlag) Converter.toDouble(p.getMileageSpeed) else NumberUtils.toDouble(p.getSpeed, 0.0)
    val status = Converter.toBlank(p.getStatus)
    // A blank status becomes 0, so acc is "0" and the point counts as stopped.
    val acc = if (status.length == 32) Converter.getStatus_TH(status).get("acc") else Converter.getStatus(status).get("acc")
    "1" == acc && speed >= MIN_TRAVEL_SPEED
  }

  private def difference(start: Any, end: Any): Double =
    // Null readings count as 0. For example, 100 to 105.678 gives 5.68.
    new BigDecimal(Converter.toDouble(end) - Converter.toDouble(start)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue()

  private def toDetail(start: Positional, end: Positional, travel: Boolean, sensorFlag: Boolean): TravelDetail = {
    val seconds = end.getVtime - start.getVtime
    val detail = new TravelDetail
    detail.setTravelState(travel)
    // vtime is in seconds; every output is in milliseconds except travelNum.
    detail.setStartTime(start.getVtime * 1000)
    detail.setEndTime(end.getVtime * 1000)
    detail.setStartDateTime(new DateTime(start.getVtime * 1000).toString("yyyy-MM-dd HH:mm:ss"))
    detail.setEndDateTime(new DateTime(end.getVtime * 1000).toString("yyyy-MM-dd HH:mm:ss"))
    detail.setTravelTime(seconds * 1000)
    detail.setTravelNum(seconds)
    // 3725 s gives 3725/3600 = 1 hour, 125/60 = 2 minutes and 5 seconds; hours do not wrap into
    // days.
    detail.setTravelTimeStr(s"${seconds / 3600}小时${seconds % 3600 / 60}分${seconds % 60}秒")
    detail.setTotalGpsMile(if (sensorFlag) difference(start.getMileageTotal, end.getMileageTotal)
    else difference(start.getGpsMile, end.getGpsMile))
    detail.setTotalOilWearOne(difference(start.getTotalOilwearOne, end.getTotalOilwearOne))
    detail.setStartLocation(start.getFormattedAddress)
    detail.setEndLocation(end.getFormattedAddress)
    detail
  }
}
