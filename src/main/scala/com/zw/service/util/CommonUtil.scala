package com.zw.service.util

import com.zw.conf.GatherKeys
import org.joda.time.DateTime

object CommonUtil {

  /**
    * 处理日期：今天零点往前source.advance.day天(默认1)
    */
  def getTime(params: java.util.Map[String, Object]): DateTime = {
    val advanceDay = params.getOrDefault(GatherKeys.SOURCE_ADVANCE_DAY, GatherKeys.GATHER_SOURCE_ADVANCE_DAY).asInstanceOf[Int]
    new DateTime().plusDays(-1 * advanceDay).dayOfYear().roundFloorCopy()
  }
}
