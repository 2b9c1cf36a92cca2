package com.zw

import org.apache.spark.sql.SparkSession

/**
  * One local SparkSession for all tests, with the serializer GatherServer sets.
  */
object TestSpark {
  lazy val session: SparkSession = SparkSession.builder()
    .master("local[2]")
    .appName("gather-test")
    .config("spark.ui.enabled", "false")
    .config("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
    .getOrCreate()
}
