/*
 * Time helpers in the JVM zone: midnight some days back as epoch seconds, and a readable duration
 * string.
 */
package com.zw.util

import org.joda.time.DateTime

object TimeUtil {

  /**
    * 今天零点往前advanceDay天的时间(秒)
    */
  def getAdvanceDayTime(advanceDay: Int): Int = {
    (new DateTime().plusDays(-advanceDay).withTimeAtStartOfDay().getMillis / 1000).toInt
  }

  /**
    * 毫秒数转为可读时长，如 1h 02m 03s 456ms
    */
  def timeMillisToString(millis: Long): String = {
    // 3723456 ms gives "1h 02m 03s 456ms"; hours are not padded.
    f"${millis / 3600000}h ${millis / 60000 % 60}%02dm ${millis / 1000 % 60}%02ds ${millis % 1000}%03dms"
  }
}
