package com.zw.api.newapi

import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD

/**
  * sink抽象接口
  */
trait SinkNewAPI extends Serializable {

  /**
   * Each sink declares it; open usually assigns it.
   */
  var params: java.util.Map[String, Object]

  /**
    * 初始化
    */
  def open(params: java.util.Map[String, Object]): Unit

  /**
    * sink写入数据到hbase
    */
  def output(output: RDD[(org.apache.hadoop.hbase.client.Put)],table: String): Unit

  /**
    * 关闭
    */
  def close(): Unit = {

  }
}
