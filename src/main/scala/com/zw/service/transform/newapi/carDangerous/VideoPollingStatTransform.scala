/*
 * Collapses per-monitor groups of video inspection detail records into one daily summary row each
 * and returns them as HBase Puts along with the destination table name. open must run before
 * process, because it stores the params and adds the configured namespace to the sink table name.
 * process picks the statistic day from an advance-day offset and builds a VideoPollingStat per
 * monitor group. It then encodes each stat as a Put keyed by day and monitor id, and appends the
 * year-month to the table name, giving one table per month.
 */
package com.zw.service.transform.newapi.carDangerous

import java.lang
import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.conf.ConfKeys
import com.zw.service.entity.PhType
import com.zw.service.entity.carDangerous.{VideoPollingDetail, VideoPollingStat}
import com.zw.service.util.PhTypeUtil
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Encoders
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag

class VideoPollingStatTransform extends TransformNewAPI[VideoPollingDetail] {
  override var params: java.util.Map[String, Object] = _
  override var transformChinese: String = "视频巡检统计表"
  val COL_MONITOR_NAME: Array[Byte] = "MONITOR_NAME".getBytes()
  val COL_PLATE_COLOR: Array[Byte] = "PLATE_COLOR".getBytes()
  val COL_MONITOR_TYPE: Array[Byte] = "MONITOR_TYPE".getBytes()
  val COL_GROUP_NAME: Array[Byte] = "GROUP_NAME".getBytes()
  val COL_TOTAL: Array[Byte] = "TOTAL".getBytes()
  val COL_SUCCESS: Array[Byte] = "SUCCESS".getBytes()
  override var SINK_TABLE_NAME: String = "VIDEO_POLLING_STATS_"

  /**
   * Implicit kryo Encoder for any type with a ClassTag, so Spark Dataset code in scope can encode
   * these non-case classes.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]) = Encoders.kryo[A](ct)

  private val log = LoggerFactory.getLogger(this.getClass)

  override def open(params: java.util.Map[String, Object]): Unit = {
    this.params = params
    val namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
    // The namespace prefix is applied only when the value is non-null, non-blank and not the
    // default namespace (compared ignoring case).
    if (null != namespace && !namespace.trim.equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT)
      && !("" == namespace.trim)) {
      SINK_TABLE_NAME = namespace + ":" + SINK_TABLE_NAME
    }
  }

  override def close(): Unit = {

  }

  /**
    *
    * @param input  按监控对象分组的视频巡检明细
    * @param params 参数集合
    * @return
    */
  override def process(input: RDD[(UUID, (Iterable[VideoPollingDetail], MonitorInfo))], params: java.util.Map[String, Object]): (RDD[Put], String) = {
    //统计日期，也用于存储数据的表名
    val time = new DateTime()
      .plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int])
      .dayOfYear().roundFloorCopy()

    // time is midnight of the day SOURCE_ADVANCE_DAY days back; with 1, a run at any hour today
    // yields yesterday 00:00, stored below as epoch seconds.
    val outRDD = input.map(r => {
      val uuid: UUID = r._1
      val data: Iterable[VideoPollingDetail] = r._2._1
      val video = new VideoPollingStat
      video.setDay(time.getMillis / 1000)
      video.setMonitorId(UuidUtils.getBytesFromUUID(uuid))
      // Descriptive fields come from the greatest value across the group, so records that disagree
      // resolve to the maximum; an empty group would make max throw.
      video.setMonitorName(data.map(_.getMonitorName).max)
      video.setPlateColor(data.map(_.getPlateColor).max)
      video.setMonitorType(data.map(_.getMonitorType).max)
      video.setGroupName(data.map(_.getGroupName).max)
      //状态为0的记录计为成功
      video.setSuccess(data.count(_.getStatus == 0).toLong)
      // Total counts every record, so a group of 5 with 3 status-0 records gives success 3, total
      // 5.
      video.setTotal(data.size.toLong)
      video
    }).map(r => {
      try {
        // Row key is the BIGINT-encoded day followed by the monitor id bytes, so one monitor on
        // one day always maps to the same row.
        val row = Bytes.add(PhTypeUtil.toBytes(r.getDay, PhType.BIGINT), r.getMonitorId)
        val put = new Put(row)

        val monitorName = r.getMonitorName
        // Null fields are skipped, leaving their column absent rather than empty.
        if (null != monitorName) put.addColumn(ConfKeys.COLUMN_FAMILY, COL_MONITOR_NAME, Bytes.toBytes(monitorName))
        val plateColor: lang.Short = r.getPlateColor
        if (null != plateColor) put.addColumn(ConfKeys.COLUMN_FAMILY, COL_PLATE_COLOR, PhTypeUtil.toBytes(plateColor, PhType.SMAILLINT))
        val monitorType: String = r.getMonitorType
        if (null != monitorType) put.addColumn(ConfKeys.COLUMN_FAMILY, COL_MONITOR_TYPE, Bytes.toBytes(monitorType))
        val groupName: String = r.getGroupName
        if (null != groupName) put.addColumn(ConfKeys.COLUMN_FAMILY, COL_GROUP_NAME, Bytes.toBytes(groupName))
        val success: lang.Long = r.getSuccess
        if (null != success) put.addColumn(ConfKeys.COLUMN_FAMILY, COL_SUCCESS, PhTypeUtil.toBytes(success, PhType.BIGINT))
        val total: lang.Long = r.getTotal
        if (null != total) put.addColumn(ConfKeys.COLUMN_FAMILY, COL_TOTAL, PhTypeUtil.toBytes(total, PhType.BIGINT))

        put
      } catch {
        // A failed record becomes null in the output RDD, so consumers must filter nulls.
        case ex: Exception => {
          log.error(s"${transformChinese}异常:ID${UuidUtils.getUUIDFromBytes(r.getMonitorId)}:", ex)
          null
        }
      }
    })
    // The maps are lazy, so this logs before any record is processed.
    log.info(s"+++完成${transformChinese}统计")
    (outRDD, SINK_TABLE_NAME + time.toString("yyyyMM"))
  }
}
