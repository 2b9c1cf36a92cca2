/*
 * Turns each monitor's grouped position records into one row of daily location statistics for
 * HBase. `open` must run before `process`, because it sets `namespace` and may prefix
 * `SINK_TABLE_NAME` with it. `process` first counts positions into a `LocationStatsDetail` per
 * monitor, then encodes each detail as a `Put` keyed by day and monitor id. Records that throw in
 * either step are dropped and counted in a shared accumulator, which is reported with the devops
 * start and end task messages.
 */
package com.zw.service.transform.newapi.carDangerous

import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.conf.ConfKeys
import com.zw.service.entity.{PhType, Positional}
import com.zw.service.entity.carDangerous.LocationStatsDetail
import com.zw.service.util.{DevOpsUtil, PhTypeUtil}
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag

/**
  * 定位明细统计（有效/无效）
  */
class PositionalVaildTransform extends TransformNewAPI[Positional] {

  override var params: java.util.Map[String, Object] = _

  /**
    * 描述该新算法业务
    */
  override var transformChinese: String = "定位明细统计（有效/无效）"

  var namespace: String = ""

  /**
   * Column qualifiers are encoded once here and reused for every `Put`.
   */
  private val COL_MONITOR_NAME = "MONITOR_NAME".getBytes

  private val COL_PLATE_COLOR = "PLATE_COLOR".getBytes

  private val COL_MONITOR_TYPE = "MONITOR_TYPE".getBytes

  private val COL_GROUP_NAME = "GROUP_NAME".getBytes

  private val COL_INVALID = "INVALID".getBytes

  private val COL_TOTAL = "TOTAL".getBytes

  private val COL_INTERRUPT = "INTERRUPT".getBytes

  private val COL_OFFLINE_DISPLACE = "OFFLINE_DISPLACE".getBytes

  private val COL_POS_INVALID = "POS_INVALID".getBytes

  private val COL_POS_VALID = "POS_VALID".getBytes

  /**
    * HBase 表名称
    */
  override var SINK_TABLE_NAME: String = "LOCATION_STATS_DETAIL"

  private val log = LoggerFactory.getLogger(this.getClass)

  /**
   * Supplies a Kryo-based Spark encoder for any type that has a `ClassTag`.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  override def open(params: java.util.Map[String, Object]): Unit = {
    this.params = params
    namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
    // The table is prefixed as "namespace:LOCATION_STATS_DETAIL" only when the namespace is
    // non-null, non-blank and not the default one.
    if (namespace != null && !namespace.trim().equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT) && !namespace.trim().isEmpty) {
      SINK_TABLE_NAME = namespace + ":" + SINK_TABLE_NAME
    }
  }

  override def close(): Unit = {}

  override def process(input: RDD[(UUID, (Iterable[Positional], MonitorInfo))],
                       params: java.util.Map[String, Object]): (RDD[Put], String) = {
    // Opens the devops task record that `pushEndTaskMessage` closes at the end of this method.
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A03004, namespace)
    // Because RDDs are lazy, this counter only grows when `outRDD` is actually computed.
    val errorNum = input.sparkContext.longAccumulator
    /*定位明细统计*/
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    // The statistics day is taken from the `params` argument, not `this.params`: now minus
    // `SOURCE_ADVANCE_DAY` days, floored to midnight. For example, an advance of 1 gives the start
    // of yesterday, stored as epoch seconds.
    val outRDD = input.map { data =>
      try {
        // Counts positions that fail `CarDangerUtils.checkVaild`.
        val inVaildCnt = data._2._1.count(!CarDangerUtils.checkVaild(_)) //无效定位条数
        val posinvaild = data._2._1.count(_.getInvalid == 0) //定位信息无效条数
        val total = data._2._1.size //定位总条数
        val monitorInfo = data._2._2
        val detail: LocationStatsDetail = new LocationStatsDetail()
        // With 10 positions, of which 3 have `getInvalid` equal to 0, this gives posInvalid 3 and
        // posValid 7.
        val posvaild = total - posinvaild // 定位有效条数
        detail.setDay(time.getMillis / 1000)
        detail.setMonitorId(UuidUtils.getBytesFromUUID(data._1))
        detail.setMonitorName(monitorInfo.getMonitorName())
        // A monitor without a plate color leaves the column empty.
        detail.setPlateColor(if (monitorInfo.getPlateColor() == null) null else Short.box(monitorInfo.getPlateColor().shortValue()))
        detail.setMonitorType(monitorInfo.getVehicleType())
        detail.setGroupName(monitorInfo.getGroupName())
        detail.setInvalid(inVaildCnt)
        detail.setTotal(total)
        detail.setPosValid(posvaild)
        detail.setPosInvalid(posinvaild)
        detail
      } catch {
        // A monitor whose data throws becomes null here and is removed by the following filter.
        case ex: Exception =>
          errorNum.add(1)
          log.error(data._1.toString + " 数据异常", ex)
          null
      }
    }.filter(_ != null).map { detail =>
      try {
        // The row key is the day as a BIGINT followed by the monitor id bytes, so all monitors of
        // one day are stored next to each other.
        val rowBytes = Bytes.add(PhTypeUtil.toBytes(detail.getDay, PhType.BIGINT), detail.getMonitorId)
        val put = new Put(rowBytes)
        // Null attributes are left out of the row instead of being written as empty cells.
        if (null != detail.getMonitorName()) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_MONITOR_NAME, Bytes.toBytes(detail.getMonitorName()))
        }
        if (null != detail.getPlateColor()) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_PLATE_COLOR, PhTypeUtil.toBytes(detail.getPlateColor(), PhType.SMAILLINT))
        }
        if (null != detail.getMonitorType()) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_MONITOR_TYPE, Bytes.toBytes(detail.getMonitorType()))
        }
        if (null != detail.getGroupName()) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_GROUP_NAME, Bytes.toBytes(detail.getGroupName()))
        }
        if (null != detail.getInvalid) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_INVALID, PhTypeUtil.toBytes(detail.getInvalid(), PhType.INTEGER))
        }
        if (null != detail.getTotal()) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_TOTAL, PhTypeUtil.toBytes(detail.getTotal(), PhType.INTEGER))
        }
        if (null != detail.getPosInvalid()) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_POS_INVALID, PhTypeUtil.toBytes(detail.getPosInvalid(), PhType.INTEGER))
        }
        if (null != detail.getPosValid()) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COL_POS_VALID, PhTypeUtil.toBytes(detail.getPosValid(), PhType.INTEGER))
        }
        // `INTERRUPT` and `OFFLINE_DISPLACE` are always written as 0 for every row.
        put.addColumn(ConfKeys.COLUMN_FAMILY, COL_INTERRUPT, PhTypeUtil.toBytes(0, PhType.INTEGER))
        put.addColumn(ConfKeys.COLUMN_FAMILY, COL_OFFLINE_DISPLACE, PhTypeUtil.toBytes(0, PhType.INTEGER))
        put
      } catch {
        // A row that fails to encode is logged by monitor id and dropped by the filter below.
        case ex: Exception =>
          errorNum.add(1)
          log.error(transformChinese + "异常:ID" + UuidUtils.getUUIDFromBytes(detail.getMonitorId) + ":异常原因：" + ex)
          null
      }
    }.filter(_ != null)
    log.info("+++完成" + transformChinese + "统计")

    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace, outRDD)
    (outRDD, SINK_TABLE_NAME)
  }

}
