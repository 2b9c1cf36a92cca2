/*
 * Writes per-vehicle gather status cells into HBase through HbaseHelper, whose buffered puts reach
 * the table only after the caller flushes. The first overload marks one vehicle and day as
 * pending. The second marks each id in a batch as success or failure for the day held by
 * GatherMeta. Statuses are stored as Phoenix VARCHAR bytes of "1", "2" and "3".
 */
package com.zw.service.control

import com.zw.service.conf.ConfKeys
import com.zw.service.entity.{GatherMeta, PhType}
import com.zw.service.util.PhTypeUtil
import com.zw.platform.util.common.UuidUtils
import com.zw.util.HbaseHelper
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes

/**
  * 按月的聚集状态表GATHER_STATUS_yyyyMM：行键 = 盐(0) + 天(秒,BIGINT) + 车辆UUID，列0:STATUS
  */
object GatherStateControl {

  val COLUMN_STATUS: Array[Byte] = "STATUS".getBytes

  /*待聚集*/
  val GATHER_INIT: Array[Byte] = PhTypeUtil.toBytes("1", PhType.VARCHAR)
  val GATHER_SUCCESS: Array[Byte] = PhTypeUtil.toBytes("2", PhType.VARCHAR)
  val GATHER_FAILURE: Array[Byte] = PhTypeUtil.toBytes("3", PhType.VARCHAR)

  private val SALT = Array[Byte](0)

  /**
    * 记录一辆车一天为待聚集，由调用方flush
    */
  def flushVehicleIdsToHbase(day: Int, vcId: String, tableName: String, hbaseHelper: HbaseHelper): Unit = {
    // The row key is one salt byte 0, then the day as Phoenix BIGINT bytes, then the vehicle id
    // bytes from UuidUtils, so all rows of one day sit next to each other.
    val put = new Put(Bytes.add(SALT, PhTypeUtil.toBytes(day, PhType.BIGINT), UuidUtils.getBytesFromStr(vcId)))
    put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_STATUS, GATHER_INIT)
    hbaseHelper.put(tableName, put)
  }

  /**
    * 记录一批车辆当天的聚集结果：成功的标记为成功，其余为失败，由调用方flush
    */
  def flushVehicleIdsToHbase(vcIds: java.util.List[String], successVcIds: java.util.Set[String],
                             vcIdsMap: java.util.Map[String, Array[Byte]], hbaseHelper: HbaseHelper, gatherMeta: GatherMeta): Unit = {
    vcIds.forEach(vcId => {
      val put = new Put(Bytes.add(SALT, gatherMeta.startTimeBytes, vcIdsMap.get(vcId)))
      // Any id missing from successVcIds is written as a failure.
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_STATUS, if (successVcIds.contains(vcId)) GATHER_SUCCESS else GATHER_FAILURE)
      hbaseHelper.put(gatherMeta.gatherStateTable, put)
    })
  }
}
