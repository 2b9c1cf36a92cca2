/*
 * Writes Spark RDDs of HBase Put or Delete mutations into a named table through Hadoop's
 * TableOutputFormat, then records each put batch in a MySQL log table. open must run before
 * output, because the MySQL logging reads both its connection settings and the advance-day offset
 * from the stored params. The job configuration is a fresh copy of the Spark context's Hadoop
 * configuration on each call, so the output table setting never touches the shared one.
 */
package com.zw.service.sink.newapi

import java.util

import com.zw.api.newapi.SinkNewAPI
import com.zw.conf.GatherKeys
import com.zw.service.source.newapi.SourceUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.client.{Delete, Put, Result}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableOutputFormat
import org.apache.hadoop.mapreduce.Job
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

class HBaseSink extends SinkNewAPI {

  private val log = LoggerFactory.getLogger(this.getClass)

  override var params: util.Map[String, Object] = _
  var numPartitions = 1

  override def open(params: util.Map[String, Object]): Unit = {
    this.params = params
  }

  override def output(output: RDD[Put], table: String): Unit = {
    // A null table name makes the whole call a no-op, including the MySQL log entry.
    if (table == null) {
      return
    }
    val session = SparkSession.builder().getOrCreate()

    val conf = new Configuration(session.sparkContext.hadoopConfiguration)
    conf.set("hbase.mapred.outputtable", table)
    val jobOutput = Job.getInstance(conf)
    jobOutput.setOutputKeyClass(classOf[ImmutableBytesWritable])
    jobOutput.setOutputValueClass(classOf[Result])
    jobOutput.setOutputFormatClass(classOf[TableOutputFormat[ImmutableBytesWritable]])
    // TableOutputFormat writes each mutation under its own row key, so the pair key is only an
    // empty placeholder.
    output
      .map(x => {
        (new ImmutableBytesWritable(), x)
      })
      .saveAsNewAPIHadoopDataset(jobOutput.getConfiguration)

    // A logging failure is caught and only logged, so a batch that already reached HBase is not
    // reported as failed.
    try {
      logOutputToMysql(table)
    } catch {
      case e: Exception =>
        log.error("插入mysql hbase 操作日志表异常", e)
    }
  }

  def logOutputToMysql(table: String): Unit = {
    val now = new DateTime().toString("yyyy-MM-dd HH:mm:ss")
    // Logged date is today minus the advance-day param, floored to midnight; for example, an
    // offset of 1 yields yesterday as yyyyMMdd.
    val opt_time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy().toString("yyyyMMdd")
    val connection = SourceUtils.getMysqlConn(params).getConnection()
    val statement = connection.prepareStatement("insert into hbase_insert_log (table_name,opt_date,insert_time) values (?,?,?) ")
    statement.setString(1, table)
    statement.setString(2, opt_time)
    statement.setString(3, now)
    statement.execute()
    statement.close()
    connection.close()
  }

  /**
   * Same write path as output but for deletes, with no null-table check and no MySQL log entry.
   */
  def delete(delete: RDD[Delete], table: String): Unit = {
    val session = SparkSession.builder().getOrCreate()

    val conf = new Configuration(session.sparkContext.hadoopConfiguration)
    conf.set("hbase.mapred.outputtable", table)
    val jobOutput = Job.getInstance(conf)
    jobOutput.setOutputKeyClass(classOf[ImmutableBytesWritable])
    jobOutput.setOutputValueClass(classOf[Result])
    jobOutput.setOutputFormatClass(classOf[TableOutputFormat[ImmutableBytesWritable]])
    delete
      .map(x => {
        (new ImmutableBytesWritable(), x)
      })
      .saveAsNewAPIHadoopDataset(jobOutput.getConfiguration)
  }

}
