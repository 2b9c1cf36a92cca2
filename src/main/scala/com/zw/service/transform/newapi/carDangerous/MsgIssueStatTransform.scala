/*
 * Turns each monitor's group of message-issue records into one daily HBase row of issue counts,
 * and names the monthly table that the rows go to. open must run before process, because it adds
 * any namespace prefix to the sink table name that process later extends with a month suffix.
 * process first folds each group into a MsgIssueStat bean: the latest issue day, descriptive
 * fields, and success and fail counts split by issue type. It then encodes that bean as a Put
 * keyed by day and monitor id.
 */
package com.zw.service.transform.newapi.carDangerous

import java.lang
import java.util
import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.conf.ConfKeys
import com.zw.service.entity.PhType
import com.zw.service.entity.carDangerous.{MessageIssue, MsgIssueStat}
import com.zw.service.util.PhTypeUtil
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag

class MsgIssueStatTransform extends TransformNewAPI[MessageIssue] {

  override var params: util.Map[String, Object] = _
  override var transformChinese: String = "消息下发统计表"

  /**
   * Column qualifiers as raw bytes; every column is written under ConfKeys.COLUMN_FAMILY.
   */
  val COL_MONITOR_NAME = "MONITOR_NAME".getBytes
  val COL_PLATE_COLOR = "PLATE_COLOR".getBytes
  val COL_MONITOR_TYPE = "MONITOR_TYPE".getBytes
  val COL_GROUP_NAME = "GROUP_NAME".getBytes
  val COL_SUCCESS = "SUCCESS".getBytes
  val COL_FAIL = "FAIL".getBytes
  val COL_URGENCY_SUCCESS = "URGENCY_SUCCESS".getBytes
  val COL_URGENCY_FAIL = "URGENCY_FAIL".getBytes
  val COL_NONURGENT_SUCCESS = "NONURGENT_SUCCESS".getBytes
  val COL_NONURGENT_FAIL = "NONURGENT_FAIL".getBytes
  val COL_MANUAL_ISSUE_SUCCESS = "MANUAL_ISSUE_SUCCESS".getBytes
  val COL_MANUAL_ISSUE_FAIL = "MANUAL_ISSUE_FAIL".getBytes
  val COL_SYSTEM_ISSUE_SUCCESS = "SYSTEM_ISSUE_SUCCESS".getBytes
  val COL_SYSTEM_ISSUE_FAIL = "SYSTEM_ISSUE_FAIL".getBytes
  val COL_TOTAL = "TOTAL".getBytes
  /**
   * Base table name; open may prepend a namespace and process appends the year and month.
   */
  override var SINK_TABLE_NAME: String = "ISSUE_MESSAGE_STATS_"

  private val log = LoggerFactory.getLogger(this.getClass)

  /**
    * 初始化
    */
  override def open(params: util.Map[String, Object]): Unit = {
    this.params = params
    //根据参数设置表名
    val namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
    //按不同schema分开存表
    if (namespace != null && !namespace.trim().equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT) && namespace.trim() != "") {
      SINK_TABLE_NAME = namespace + ":" + SINK_TABLE_NAME
    }
  }

  override def close(): Unit = {}

  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  /**
    * 按监控对象汇总消息下发情况，并转换成HBase的Put
    */
  override def process(input: RDD[(UUID, (Iterable[MessageIssue], MonitorInfo))], params: util.Map[String, Object]): (RDD[Put], String) = {
    // Start of the day that lies SOURCE_ADVANCE_DAY days before now; it only picks the month
    // suffix of the table name and does not affect the row contents.
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    val outRDD: RDD[Put] = input.map(r => {
      val uuid = r._1
      val monitorInfo = r._2._2
      val data = r._2._1
      val msgIssueStat = new MsgIssueStat

      // The day key is the group's latest issue time, cut to midnight in the JVM's default time
      // zone and stored as epoch seconds rather than milliseconds.
      msgIssueStat.setDay(new DateTime(data.map(_.getIssueTime).max).withMillisOfDay(0).getMillis / 1000)
      msgIssueStat.setMonitorId(UuidUtils.getBytesFromUUID(uuid))
      // When records in a group disagree, the greatest value is kept; records without one are
      // passed over, and null stays only where no record has a value.
      msgIssueStat.setMonitorName(data.map(x => Option(x.getMonitorName)).max.orNull)
      msgIssueStat.setPlateColor(data.map(x => Option(x.getPlateColor)).max.orNull)
      msgIssueStat.setMonitorType(data.map(x => Option(x.getMonitorType)).max.orNull)
      msgIssueStat.setGroupName(data.map(x => Option(x.getGroupName)).max.orNull)
      // Status 0 counts as success and 1 as fail; any other status adds only to total, so statuses
      // [0, 1, 2] give success 1, fail 1 and total 3.
      msgIssueStat.setSuccess(data.count(x => x.getIssueStatus == 0).toLong)
      msgIssueStat.setFail(data.count(x => x.getIssueStatus == 1).toLong)
      // Issue type 1 is counted as manual and 0 as system; each status and type pair goes to
      // exactly one of these four counters.
      msgIssueStat.setManualIssueSuccess(data.count(r => r.getIssueStatus == 0 && r.getIssueType == 1).toLong)
      msgIssueStat.setManualIssueFail(data.count(r => r.getIssueStatus == 1 && r.getIssueType == 1).toLong)
      msgIssueStat.setSystemIssueSuccess(data.count(r => r.getIssueStatus == 0 && r.getIssueType == 0).toLong)
      msgIssueStat.setSystemIssueFail(data.count(r => r.getIssueStatus == 1 && r.getIssueType == 0).toLong)
      msgIssueStat.setTotal(data.size.toLong)
      msgIssueStat
    }).map(r => {
      try {
        // The row key is the BIGINT-encoded day followed by the monitor id bytes, so each monitor
        // gets one row per day and a rerun for the same day overwrites it.
        val row = Bytes.add(PhTypeUtil.toBytes(r.getDay, PhType.BIGINT), r.getMonitorId)
        val put = new Put(row)
        val monitorName: String = r.getMonitorName
        // Text fields that are null get no column rather than an empty value.
        if (monitorName != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_MONITOR_NAME, Bytes.toBytes(monitorName))
        }
        val plateColor: lang.Short = r.getPlateColor
        if (plateColor != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_PLATE_COLOR, PhTypeUtil.toBytes(plateColor, PhType.SMAILLINT))
        }
        val monitorType: String = r.getMonitorType
        if (monitorType != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_MONITOR_TYPE, Bytes.toBytes(monitorType))
        }
        val groupName: String = r.getGroupName
        if (groupName != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_GROUP_NAME, Bytes.toBytes(groupName))
        }
        // The counters are always set from counts above, so these null checks pass and each
        // counter column is written, even when its value is 0.
        val success: lang.Long = r.getSuccess
        if (success != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_SUCCESS, PhTypeUtil.toBytes(success, PhType.BIGINT))
        }
        val fail: lang.Long = r.getFail
        if (fail != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_FAIL, PhTypeUtil.toBytes(fail, PhType.BIGINT))
        }
        val manualIssueSuccess: lang.Long = r.getManualIssueSuccess
        if (manualIssueSuccess != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_MANUAL_ISSUE_SUCCESS, PhTypeUtil.toBytes(manualIssueSuccess, PhType.BIGINT))
        }
        val manualIssueFail: lang.Long = r.getManualIssueFail
        if (manualIssueFail != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_MANUAL_ISSUE_FAIL, PhTypeUtil.toBytes(manualIssueFail, PhType.BIGINT))
        }
        val systemIssueSuccess: lang.Long = r.getSystemIssueSuccess
        if (systemIssueSuccess != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_SYSTEM_ISSUE_SUCCESS, PhTypeUtil.toBytes(systemIssueSuccess, PhType.BIGINT))
        }
        val systemIssueFail: lang.Long = r.getSystemIssueFail
        if (systemIssueFail != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_SYSTEM_ISSUE_FAIL, PhTypeUtil.toBytes(systemIssueFail, PhType.BIGINT))
        }
        val total: lang.Long = r.getTotal
        if (total != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_TOTAL, PhTypeUtil.toBytes(total, PhType.BIGINT))
        }
        put
      } catch {
        // Logs the monitor UUID decoded back from the id bytes together with the exception, and
        // that element of the output becomes null.
        case e: Exception =>
          log.error(s"报警报表异常:ID${UuidUtils.getUUIDFromBytes(r.getMonitorId)}:", e)
          null
      }
    })
    // This log line runs while the RDD lineage is built, before any record is transformed, because
    // Spark maps are lazy.
    log.info(s"+++完成${transformChinese}统计")
    (outRDD, SINK_TABLE_NAME + time.toString("yyyyMM"))
  }
}
