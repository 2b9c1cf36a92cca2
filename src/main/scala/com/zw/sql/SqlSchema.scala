/*
 * Defines one fixed Spark SQL StructType for monitoring rows, with three non-nullable keys (vid,
 * time, oid) followed by nullable Long, Integer and alarm-count columns.
 */
package com.zw.sql

import org.apache.spark.sql.types._

/**
 * Rows applied to this schema must list their values in the same order as these fields, because
 * Spark matches Row values to schema fields by position.
 */
object SqlSchema {

  /**
    * 定义动态监控结构
    */
  val dynamicMonitorSchema = StructType(Array(
    StructField("vid", StringType, false),
    StructField("time", LongType, false),
    StructField("oid", StringType, false),
    StructField("pos_first", LongType),
    StructField("pos_last", LongType),
    StructField("device_status", IntegerType),
    StructField("msg_num", IntegerType),
    StructField("alarm_handled", IntegerType),
    StructField("alarm_all", IntegerType),
    StructField("alarm_speed", IntegerType),
    StructField("alarm_tired", IntegerType),
    StructField("alarm_line", IntegerType),
    StructField("alarm_dawn", IntegerType),
    StructField("alarm_camera", IntegerType),
    StructField("alarm_other", IntegerType)
  ))

}
