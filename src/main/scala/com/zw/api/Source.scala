package com.zw.api

import org.apache.spark.sql._

/**
  * source抽象接口
  */
trait Source extends Serializable {

  /**
    * 根据sparkSession读取对应的数据
    *
    * @param sparkSession
    * @return
    */
  def load(sparkSession: SparkSession, params: java.util.Map[String, Object]): DataFrame
}
