package com.zw

import com.zw.core.GatherServer
import org.apache.hadoop.io.compress.SnappyCodec

object GatherTestMain {
  def main(args: Array[String]): Unit = {
    // Set before any Hadoop client is created, so HDFS and HBase access runs as hbase.
    System.setProperty("HADOOP_USER_NAME", "hbase")
    println(SnappyCodec.isNativeCodeLoaded)
    new GatherServer().testRun(args)
  }
}
