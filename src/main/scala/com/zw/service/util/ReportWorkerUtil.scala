/*
 * Maps each vehicle id string to its row-key bytes from UuidUtils, in list order; a repeated id
 * keeps its first position.
 */
package com.zw.service.util

import java.util

import com.zw.platform.util.common.UuidUtils

import scala.collection.JavaConverters._

object ReportWorkerUtil {

  /**
    * 车辆id到16字节行键部分，保持顺序
    */
  def vcId2Bytes(vcIds: util.List[String]): util.Map[String, Array[Byte]] = {
    val result = new util.LinkedHashMap[String, Array[Byte]]()
    vcIds.asScala.foreach(vcId => result.put(vcId, UuidUtils.getBytesFromStr(vcId)))
    result
  }
}
