/*
 * A Sink that stores nothing: open and close each log a fixed marker, process logs each row, and
 * the params map is ignored.
 */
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
    // The interpolation puts the row's toString between "row:" and a trailing period, at info
    // level.
    log.info(s"row:$row.")
  }

  override def close(): Unit = {
    log.info(s"close")
  }
}
