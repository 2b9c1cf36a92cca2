/*
 * Null-tolerant conversions: any value goes through BigDecimal to a numeric type, and seconds
 * convert to and from yyyy-MM-dd HH:mm:ss in the JVM zone. Status words yield acc and overspeed
 * flags.
 */
package com.zw.service.util

import java.math.BigDecimal
import java.util

import org.apache.commons.lang3.StringUtils
import org.joda.time.DateTime
import org.joda.time.format.DateTimeFormat

/**
  * 类型转换与状态位解析(空值转为0或空串)
  */
object Converter {

  private val DATE_TIME_FORMAT = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")

  def toBlank(o: Any): String = if (o == null) "" else o.toString

  def toInteger(o: Any): Integer = toDecimal(o).intValue()

  def toLong(o: Any): Long = toDecimal(o).longValue()

  def toDouble(o: Any): Double = toDecimal(o).doubleValue()

  def toBigInteger(o: Any): java.math.BigInteger = toDecimal(o).toBigInteger

  /**
   * Double and Float take their exact binary value, and other Number types are cut to longValue.
   * Strings are trimmed; blank text gives zero, and non-numeric text throws NumberFormatException.
   */
  private def toDecimal(o: Any): BigDecimal = o match {
    case null => BigDecimal.ZERO
    case n: java.lang.Double => new BigDecimal(n.doubleValue())
    case n: java.lang.Float => new BigDecimal(n.doubleValue())
    case n: java.math.BigInteger => new BigDecimal(n)
    case n: BigDecimal => n
    case n: Number => BigDecimal.valueOf(n.longValue())
    case s => if (StringUtils.isBlank(s.toString)) BigDecimal.ZERO else new BigDecimal(s.toString.trim)
  }

  /**
    * yyyy-MM-dd HH:mm:ss(本地时间) -> 秒
    */
  def convertToUnixTimeStamp(dateTime: String): Long = DATE_TIME_FORMAT.parseMillis(dateTime) / 1000

  /**
    * 秒 -> yyyy-MM-dd HH:mm:ss(本地时间)
    */
  def convertUnixToDatetime(seconds: Long): String = new DateTime(seconds * 1000).toString(DATE_TIME_FORMAT)

  /**
    * 两个yyyy-MM-dd HH:mm:ss时间相差的秒数
    */
  def getTimeDiffS(start: String, end: String): Long = convertToUnixTimeStamp(end) - convertToUnixTimeStamp(start)

  /**
    * 十进制状态字：acc为第0位("0"/"1")
    */
  def getStatus(status: String): util.Map[String, String] = {
    val result = new util.HashMap[String, String]()
    // The decimal word "3" is binary 11, so acc is "1"; "2" gives "0".
    result.put("acc", (toLong(status) & 1L).toString)
    result
  }

  /**
    * 32位二进制状态串(高位在前)：acc为第0位(最后一个字符)，超速overSpeedAlarm取第1位(倒数第二个字符，
    * 与报警字的超速位相同)
    */
  def getStatus_TH(status: String): util.Map[String, String] = {
    val result = new util.HashMap[String, String]()
    // Needs at least 32 characters; in a 32-character string, index 31 is the lowest bit.
    result.put("acc", status.substring(31, 32))
    result.put("overSpeedAlarm", status.substring(30, 31))
    result
  }
}
