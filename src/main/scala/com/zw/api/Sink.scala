package com.zw.api

/**
  * sink抽象接口
  */
trait Sink extends Serializable {

  /**
    * 初始化
    */
  def open(params: java.util.Map[String, Object]): Unit

  /**
    * sink写入数据
    *
    * @param row
    */
  def process(row: org.apache.spark.sql.Row): Unit

  /**
    * 关闭
    */
  def close(): Unit
}
