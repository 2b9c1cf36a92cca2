/*
 * Placeholder sink whose open and output accept their arguments and do nothing, so no data or log
 * is written.
 */
package com.zw.service.sink.newapi

import java.util

import com.zw.api.newapi.SinkNewAPI
import org.apache.hadoop.hbase.client.Put
import org.apache.spark.rdd.RDD

class EmptySinkNew extends SinkNewAPI {

  override var params: util.Map[String, Object] = _

  override def open(params: util.Map[String, Object]): Unit = {

  }

  override def output(output: RDD[Put], table: String): Unit = {

  }

}
