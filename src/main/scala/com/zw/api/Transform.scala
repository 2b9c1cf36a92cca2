package com.zw.api

import org.apache.spark.sql.DataFrame

/**
  * 转化抽象接口
  */
trait Transform extends Serializable {

  /**
    * 转化数据
    */
  def transform(dataFrame: DataFrame, params: java.util.Map[String, Object]): DataFrame
}
