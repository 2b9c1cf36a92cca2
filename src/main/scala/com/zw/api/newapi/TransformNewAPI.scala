/*
 * Declares a serializable transform that turns grouped records and their MonitorInfo into HBase
 * Puts and a target table name. open keeps the parameters and may prefix the sink table with a
 * namespace. Call open once, since every call prefixes the name again.
 */
package com.zw.api.newapi

import java.util.UUID

import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD

/**
  * 转化抽象接口
  */
trait TransformNewAPI[T] extends Serializable {
  var params: java.util.Map[String, Object]

  var SINK_TABLE_NAME: String

  var transformChinese: String

  /**
    * 初始化
    */
  def open(params: java.util.Map[String, Object]): Unit = {
    this.params = params
    val namespace: String = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
    // Prefixes only for a non-blank namespace other than the default, compared trimmed and
    // case-insensitively, so namespace "ns" turns table "t" into "ns:t"; a missing key yields ""
    // and leaves the name as is.
    if (namespace != null && !namespace.trim.equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT) && namespace.trim != ""){
      this.SINK_TABLE_NAME = namespace+":"+SINK_TABLE_NAME
    }

  }

  /**
    * 具体实现数据的转化
    */
  def process(positonalRDD: RDD[(UUID, (Iterable[T], MonitorInfo))],
              params: java.util.Map[String, Object]): (RDD[Put], String)

  /**
    * 关闭
    */
  def close(): Unit
}
