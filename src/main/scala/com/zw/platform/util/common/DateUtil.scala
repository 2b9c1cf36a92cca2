/*
 * Thin day helpers: the day of month of a DateTime, and the length of a month, which is 29 for a
 * leap February.
 */
package com.zw.platform.util.common

import java.time.YearMonth

import org.joda.time.DateTime

object DateUtil {

  def getDayOfMonth(date: DateTime): Int = date.getDayOfMonth

  def getMonthDays(year: Int, month: Int): Int = YearMonth.of(year, month).lengthOfMonth()
}
