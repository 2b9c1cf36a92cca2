/*
 * Counts, for one statistics day, how often each monitored object and each group passed each pass
 * point, and writes both sets of counts to HBase. load sets the shared time field and opens an
 * HBaseSink. It then scans the detail table into Rows through getRow and registers them as a Spark
 * SQL view. dayStats aggregates that view twice and turns each result row into a Put, with
 * setMonitorCol or setGroupCol filling the value columns. time must be set before dayStats runs,
 * because dayStats builds its row keys from it.
 */
package com.zw.service.source.newapi

import java.util
import java.util.UUID

import com.zw.api.newapi.SourceNewAPI
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{PhType, Positional}
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.util.PhTypeUtil
import org.apache.hadoop.hbase.client.{Put, Result}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Row, SparkSession}
import org.apache.spark.sql.types.{DataTypes, StructType}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.reflect.ClassTag

class PassPointStatsSource extends SourceNewAPI[Positional] {
  /**
   * Spark has no built-in encoder for HBase Put, so the Dataset map calls in dayStats that return
   * Put objects use this implicit Kryo encoder.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]) =
    org.apache.spark.sql.Encoders.kryo[A](ct)

  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  /**
    * 数据业务类型
    */
  override val sourceChinese: String = "途经点统计报表"

  /**
    * 监控对象途经点明细表
    */
  private val MONITOR_INPUT_TABLE = "MONITOR_PASS_POINT_DETAIL"

  /**
    * 监控对象途经点统计表
    */
  private val MONITOR_SINK_TABLE = "MONITOR_PASS_POINT_STATS"

  /**
    * 企业途经点统计表
    */
  private val GROUP_SINK_TABLE = "GROUP_PASS_POINT_STATS"

  /**
    * 统计时间
    */
  var time: DateTime = _

  /**
    * 列族
    */
  private val FAMILY: Array[Byte] = "0".getBytes

  /** Load data and generate analysis engine tuple data
    *
    * @param ss     Context environment for spark operations
    * @param params Common parameter set
    * @return New engine tuple data
    */
  override def load(ss: SparkSession, params: util.Map[String, AnyRef]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    log.info("开始途经点统计")
    try {
      // dayStats reads this field rather than a parameter, so it must be assigned here before
      // dayStats is called.
      time = initTime(params)
      //将sink侧写hbase流程放入source侧执行
      val sink = new HBaseSink
      // The sink is opened once here and then used for both output calls in dayStats.
      sink.open(params)

      val scanConf = SourceUtils.getHBaseScanConf(ss, params, time, MONITOR_INPUT_TABLE)
      // Each HBase Result from the scan is turned into a Row right away, so later steps never
      // handle raw HBase cells.
      val values = ss.sparkContext
        .newAPIHadoopRDD(scanConf, classOf[TableInputFormat], classOf[ImmutableBytesWritable],
          classOf[Result]
        ).map(r => getRow(r._2))

      val inputView = "DETAIL_REPORT"
      // The schema's field order must match the Row built in getRow, and dayStats queries its data
      // by this view name.
      ss.sqlContext.createDataFrame(values, getDetailSchema).createOrReplaceTempView(inputView)

      dayStats(ss, inputView, sink, params)
    } catch {
      // Any failure in reading or writing is logged and thrown on, so the task fails.
      case e: Exception =>
        log.error("途经点统计算法异常！", e)
        throw e
    }
    log.info("结束途经点统计")
    // Returns an empty RDD: the stats are written to HBase inside this
    // method, so the engine gets no tuples to process.
    ss.sparkContext.emptyRDD
  }

  /**
    * 返回一个以row_key中的监控对象id、pass_time及途经点、企业信息为字段的row
    *
    * @param result hbase result
    */
  private def getRow(result: Result): Row = {
    //row_key
    val monitorId: String = UuidUtils.getUUIDFromBytes(result.getRow.slice(0, 16)).toString
    // Row key layout is a 16-byte monitor UUID followed by an 8-byte BIGINT pass time, so bytes 16
    // to 23 hold the time.
    val passTime: Long = PhTypeUtil.toObject(result.getRow.slice(16, 24), PhType.BIGINT).asInstanceOf[Long]

    // These value columns are declared nullable in getDetailSchema, unlike the two row-key fields.
    val monitorName: String = PhTypeUtil.toObject(
      result.getValue(FAMILY, "MONITOR_NAME".getBytes),
      PhType.VARCHAR
    ).asInstanceOf[String]

    val passId: String = PhTypeUtil.toObject(
      result.getValue(FAMILY, "PASS_ID".getBytes),
      PhType.VARCHAR
    ).asInstanceOf[String]

    val passName: String = PhTypeUtil.toObject(
      result.getValue(FAMILY, "PASS_NAME".getBytes),
      PhType.VARCHAR
    ).asInstanceOf[String]

    val groupId: String = PhTypeUtil.toObject(
      result.getValue(FAMILY, "GROUP_ID".getBytes),
      PhType.VARCHAR
    ).asInstanceOf[String]

    val groupName: String = PhTypeUtil.toObject(
      result.getValue(FAMILY, "GROUP_NAME".getBytes),
      PhType.VARCHAR
    ).asInstanceOf[String]

    // Positional order is monitorId, passTime, monitorName, passId, passName, groupId, groupName,
    // the same as getDetailSchema.
    Row(monitorId, passTime, monitorName, passId, passName, groupId, groupName)
  }

  private def getDetailSchema(): StructType =
    // MONITOR_ID and PASS_TIME are non-nullable because getRow always takes them from the row key.
    DataTypes.createStructType(Array(
      DataTypes.createStructField("MONITOR_ID", DataTypes.StringType, false),
      DataTypes.createStructField("PASS_TIME", DataTypes.LongType, false),
      DataTypes.createStructField("MONITOR_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("PASS_ID", DataTypes.StringType, true),
      DataTypes.createStructField("PASS_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("GROUP_ID", DataTypes.StringType, true),
      DataTypes.createStructField("GROUP_NAME", DataTypes.StringType, true)
    ))

  /**
    * 按监控对象和企业分别统计途经次数并写入hbase
    */
  private def dayStats(ss: SparkSession, inputViewName: String, sink: HBaseSink,
                       params: util.Map[String, AnyRef]): Unit = {
    // The output row keys hold the day in seconds, not milliseconds: a time of 86,400,000 ms gives
    // 86,400.
    val dayTime: Long = time.getMillis / 1000

    val monitorStatsView: String = "monitorStatsView"
    // Each output row is one monitor and pass point pair, and passNum is the number of detail rows
    // for it. For example, three passes by one monitor through one point give passNum 3.
    ss.sqlContext.sql(s"SELECT DISTINCT MONITOR_ID monitorId,MONITOR_NAME monitorName, " +
      s"PASS_ID passId,PASS_NAME passName,COUNT(1) passNum  FROM $inputViewName " +
      s" GROUP BY MONITOR_ID,MONITOR_NAME,PASS_ID,PASS_NAME").createOrReplaceTempView(monitorStatsView)

    val outRDDByMonitor = ss.table(monitorStatsView).map(r => {
      val monitorId: Array[Byte] = UuidUtils.getBytesFromStr(r.getAs[String]("monitorId"))
      val passId: Array[Byte] = UuidUtils.getBytesFromStr(r.getAs[String]("passId"))

      // Key is monitor UUID bytes, then the 8-byte day seconds, then pass id bytes, so one monitor
      // has one row per pass point per day.
      val rowKey: Array[Byte] = Bytes.add(monitorId, PhTypeUtil.toBytes(dayTime, PhType.BIGINT), passId)
      val put: Put = new Put(rowKey)

      setMonitorCol(r, put)
      put
    })

    // The table name is resolved against the namespace held in params.
    sink.output(outRDDByMonitor.rdd, SourceUtils.getHbaseTableNameWithNameSpace(params, MONITOR_SINK_TABLE))

    val groupStatsView: String = "groupStatsView"
    // Same aggregation as the monitor query, but grouped by group id and name, so passes by all
    // monitors of a group are added together.
    ss.sqlContext.sql(s"SELECT DISTINCT GROUP_ID groupId,GROUP_NAME groupName," +
      s"PASS_ID passId,PASS_NAME passName,COUNT(1) passNum  FROM $inputViewName " +
      s" GROUP BY GROUP_ID,GROUP_NAME,PASS_ID,PASS_NAME").createOrReplaceTempView(groupStatsView)
    val outRDDByGroup = ss.table(groupStatsView).map(r => {
      val groupId: Array[Byte] = UuidUtils.getBytesFromStr(r.getAs[String]("groupId"))
      val passId: Array[Byte] = UuidUtils.getBytesFromStr(r.getAs[String]("passId"))

      // Same key layout as the monitor table, with the group id in place of the monitor id.
      val rowKey: Array[Byte] = Bytes.add(groupId, PhTypeUtil.toBytes(dayTime, PhType.BIGINT), passId)
      val put: Put = new Put(rowKey)

      setGroupCol(r, put)
      put
    })
    sink.output(outRDDByGroup.rdd, SourceUtils.getHbaseTableNameWithNameSpace(params, GROUP_SINK_TABLE))
  }

  /**
   * passNum comes from COUNT(1), a Long, which is why it is encoded as BIGINT. The Put returned by
   * the last addColumn is the same Put that was passed in.
   */
  private def setMonitorCol(r: Row, put: Put): Put = {
    put.addColumn(FAMILY, "MONITOR_NAME".getBytes,
      PhTypeUtil.toBytes(r.getAs("monitorName"), PhType.VARCHAR))

    put.addColumn(FAMILY, "PASS_NAME".getBytes,
      PhTypeUtil.toBytes(r.getAs("passName"), PhType.VARCHAR))

    put.addColumn(FAMILY, "PASS_NUM".getBytes,
      PhTypeUtil.toBytes(r.getAs("passNum"), PhType.BIGINT))
  }

  /**
   * Same columns as setMonitorCol, except that GROUP_NAME replaces MONITOR_NAME.
   */
  private def setGroupCol(r: Row, put: Put): Put = {
    put.addColumn(FAMILY, "GROUP_NAME".getBytes,
      PhTypeUtil.toBytes(r.getAs("groupName"), PhType.VARCHAR))

    put.addColumn(FAMILY, "PASS_NAME".getBytes,
      PhTypeUtil.toBytes(r.getAs("passName"), PhType.VARCHAR))

    put.addColumn(FAMILY, "PASS_NUM".getBytes,
      PhTypeUtil.toBytes(r.getAs("passNum"), PhType.BIGINT))
  }
}
