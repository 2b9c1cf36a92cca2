/*
 * Turns grouped location-interruption details into per-monitor daily counts stored as HBase Puts.
 * open must run first: it reads the HBase namespace and may prefix the sink table name with it.
 * process then keys each row by a day start and the monitor UUID, writes the count to the
 * INTERRUPT column, and tallies failures in an accumulator. It reports start and end to DevOpsUtil
 * and returns the Puts with the resolved table name.
 */
package com.zw.service.transform.newapi.carDangerous

import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.conf.ConfKeys
import com.zw.service.entity.PhType
import com.zw.service.entity.carDangerous.LocationStatsDetail
import com.zw.service.util.{DevOpsUtil, PhTypeUtil}
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.reflect.ClassTag

/**
  * 按车辆统计定位中断的次数存HBase
  */
class LocationStatsInterruptCntTransform extends TransformNewAPI[LocationStatsDetail]{

  override var params: java.util.Map[String, Object] = _
  override var transformChinese = "定位明细统计-定位中断统计"

  /**
    * Hbase命名空间
    */
  var namespace: String = ""

  /**
    * 终端定位统计 表名
    */
  override var SINK_TABLE_NAME: String = "LOCATION_STATS_DETAIL"
  /**
    * 中断
    */
  private val COL_INTERRUPT: Array[Byte] = "INTERRUPT".getBytes()

  /**
   * Supplies a Kryo-based Spark SQL Encoder for any type that has a ClassTag.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]) =
    org.apache.spark.sql.Encoders.kryo[A](ct)

  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  override def open(params: java.util.Map[String, Object]): Unit = {
    this.params = params
    //获取Hbase 命名空间
    namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
    // The prefix is added only when the namespace is non-null, non-blank and not the default;
    // calling open twice would prefix the table name twice.
    if(namespace != null && ! namespace.trim.equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT) && !"".equals(namespace.trim())){
      SINK_TABLE_NAME = namespace + ":" + SINK_TABLE_NAME
    }
  }

  override def close(): Unit = {

  }

  def process(input: RDD[(UUID, (Iterable[LocationStatsDetail], MonitorInfo))], params: java.util.Map[String, Object]): (RDD[Put], String) = {
    //流程监控开始
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A03006, namespace)
    val errorNum = input.sparkContext.longAccumulator
    //补传天数
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy
    // The count is the number of grouped details per UUID, so a monitor with 3 interruption
    // records yields 3.
    val outRdd = input.map(data => (data._1, data._2._1.size))
      .filter(x => {
        x != null
      })
      .map(detail => {
        try {
          // The row key is the BIGINT bytes of the day's start in epoch seconds, followed by the
          // UUID bytes. With SOURCE_ADVANCE_DAY = 1, that day is yesterday, floored to midnight.
          val rowBytes = Bytes.add(PhTypeUtil.toBytes(time.getMillis / 1000, PhType.BIGINT), UuidUtils.getBytesFromUUID(detail._1))
          val put = new Put(rowBytes)
          if (detail._2 != null) {
            put.addColumn(ConfKeys.COLUMN_FAMILY, COL_INTERRUPT, PhTypeUtil.toBytes(detail._2, PhType.INTEGER))
          }
          put
        }catch {
          // Failed rows become null and are dropped by the filter that follows.
          case e: Exception =>
            errorNum.add(1)
            log.error(transformChinese + "异常:ID" + detail._1 + ":异常原因：" + e)
            null
        }
      }).filter(x => x != null)
    log.info("+++完成" + transformChinese + "统计")
    // Because map is lazy, errorNum fills only once outRdd is computed by an action.
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace, outRdd)
    (outRdd, SINK_TABLE_NAME)
  }

}
