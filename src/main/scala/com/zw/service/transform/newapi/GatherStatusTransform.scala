/*
 * Marks every monitor UUID in the RDD with the initial gather status for one target day, as HBase
 * Puts, and returns them with the name of a monthly sink table. Call open before processing so any
 * namespace prefix is on the table name. The target day is today minus the configured advance
 * days, floored to midnight, and every row shares it.
 */
package com.zw.service.transform.newapi

import java.util

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.conf.ConfKeys
import com.zw.service.control.GatherStateControl
import com.zw.service.entity.{PhType, Positional}
import com.zw.service.util.PhTypeUtil
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Encoder
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag

class GatherStatusTransform extends TransformNewAPI[Positional] {

  override var params: util.Map[String, Object] = null

  override var transformChinese: String = ""

  override var SINK_TABLE_NAME: String = "GATHER_STATUS_"
  private val COLUMN_STATUS = "STATUS".getBytes
  private val log = LoggerFactory.getLogger(this.getClass)

  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = org.apache.spark.sql.Encoders.kryo[A](ct)

  override def close(): Unit = {}

  override def open(params: util.Map[String, Object]): Unit = {
    this.params = params
    val namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
    // Only a non-blank, non-default namespace adds a prefix; a second open call would prefix the
    // name again.
    if (namespace != null && !namespace.trim.equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT) && namespace.trim.nonEmpty) {
      SINK_TABLE_NAME = namespace + ":" + SINK_TABLE_NAME
    }
  }

  override def process(positonalRDD: RDD[(util.UUID, (Iterable[Positional], MonitorInfo))], params: util.Map[String, Object]): (RDD[Put], String) = {
    processCommon(positonalRDD, params)
  }

  def processCommon[T](positonalRDD: RDD[(util.UUID, T)], params: util.Map[String, Object]): (RDD[Put], String) = {
    // With an advance of 1, this gives yesterday at 00:00 local time; the value must be an Integer
    // for the cast.
    val time = new DateTime()
      .plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int])
      .dayOfYear()
      .roundFloorCopy()

    val vehicleDayRDD = positonalRDD.map(r => {
      (r._1, time.getMillis / 1000)
    }).filter(_ != null)
    // Counting runs a separate Spark job over the RDD just for this log line.
    log.info(s"+++车辆ID聚集:${vehicleDayRDD.map(_ => 1).count()}")
    // The table name gets the target day's month in yyyyMM form, so each month's rows go to their
    // own table.
    val outRDD = vehicleDayRDD.map(m => {

      val vcIdBytes = UuidUtils.getBytesFromUUID(m._1)
      // The row key is a zero byte, then the day's epoch seconds as BIGINT, then the UUID bytes,
      // so one day's rows sort together.
      val row = Bytes.add(Array(0.toByte), PhTypeUtil.toBytes(time.getMillis / 1000, PhType.BIGINT), vcIdBytes)
      val put = new Put(row)
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_STATUS, GatherStateControl.GATHER_INIT)
      put
    })
    (outRDD, SINK_TABLE_NAME + time.toString("yyyyMM"))
  }
}
