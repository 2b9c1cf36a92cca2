package com.zw.demo

import com.zw.api.Sink
import org.apache.spark.sql.Row
import org.slf4j.LoggerFactory

class PrintSink extends Sink {

  private val log = LoggerFactory.getLogger(this.getClass)

  override def open(params: java.util.Map[String, AnyRef]): Unit = {
    log.info(s"open")
  }

  override def process(row: Row): Unit = {
    // Needs at least three columns; the labels follow position only, not column names.
    log.info(s"name:${row.getAs[Any](0)}, age:${row.getAs[Any](1)}, phone:${row.getAs[Any](2)}.")
  }

  override def close(): Unit = {
    log.info(s"close")
  }
}
