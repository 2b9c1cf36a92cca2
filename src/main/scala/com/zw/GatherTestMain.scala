/*
 * Sets the Hadoop user name, then runs the gather job locally.
 */
package com.zw

import com.zw.core.GatherServer

object GatherTestMain {
  def main(args: Array[String]): Unit = {
    System.setProperty("HADOOP_USER_NAME", "hbase")
    new GatherServer().testRun(args)
  }
}
