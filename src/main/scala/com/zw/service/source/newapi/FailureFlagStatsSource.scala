/*
 * Counts unreported alarms per group for one period and writes one row per group to an HBase stats
 * table. load sets time, opens the sink and scans the input table using the configuration built by
 * SourceUtils.getHBaseScanConf. Each Result is decoded by getRow into a Row matching
 * getDetailSchema and registered as a temp view. dayStats then aggregates that view with SQL,
 * turns each group into a Put keyed by the time and the group id, and sends the Puts to the sink.
 * The returned RDD is empty, so the sink is the only output.
 */
package com.zw.service.source.newapi

import java.util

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
import org.apache.spark.sql.types.DataTypes
import org.apache.spark.sql.{Encoder, Encoders, Row, SparkSession}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag

class FailureFlagStatsSource() extends SourceNewAPI[Positional] {
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  private val log = LoggerFactory.getLogger(getClass)
  override val sourceChinese: String = "漏报报警统计报表"

  private val GROUP_INPUT_TABLE = "ALARM_FORWARD_INFO_MIDDLE"
  private val GROUP_SINK_TABLE = "GROUP_FAILURE_ALARM_STATS"
  var time: DateTime = _
  /**
   * Column family "0" is used both for reading the input and writing the stats.
   */
  private val FAMILY: Array[Byte] = "0".getBytes

  /**
    * 数据输入方法
    */
  override def load(ss: SparkSession, params: util.Map[String, Object]): RDD[(util.UUID, (Iterable[Positional], MonitorInfo))] = {
    log.info("开始漏报报警统计")
    time = initTime(params)
    val sink: HBaseSink = new HBaseSink
    sink.open(params)
    val scanConf = SourceUtils.getHBaseScanConf(ss, params, time, GROUP_INPUT_TABLE)
    val values = ss.sparkContext.newAPIHadoopRDD(scanConf, classOf[TableInputFormat], classOf[ImmutableBytesWritable], classOf[Result]).map(r => getRow(r._2))

    val inputView = "DETAIL_REPORT"
    ss.sqlContext.createDataFrame(values, getDetailSchema()).createOrReplaceTempView(inputView)
    dayStats(ss, inputView, sink, params)
    log.info("结束漏报报警统计")
    ss.sparkContext.emptyRDD
  }

  private def getRow(result: Result): Row = {
    // Row key layout: bytes 0–7 are a BIGINT time, bytes 8–23 are the monitor UUID, and bytes
    // 24–27 are an INTEGER alarm type.
    val time = PhTypeUtil.toObject(result.getRow.slice(0, 8), PhType.BIGINT).asInstanceOf[Long]
    val monitorId = UuidUtils.getUUIDFromBytes(result.getRow.slice(8, 24)).toString
    val alarmType = PhTypeUtil.toObject(result.getRow.slice(24, 28), PhType.INTEGER).asInstanceOf[Int]
    // A missing flag stays null, so the row is not counted as unreported.
    val failureFlag = PhTypeUtil.toObject(result.getValue(FAMILY, "FAILURE_FLAG".getBytes), PhType.INTEGER).asInstanceOf[Integer]
    val groupId = PhTypeUtil.toObject(result.getValue(FAMILY, "GROUP_ID".getBytes), PhType.VARCHAR).asInstanceOf[String]
    val groupName = PhTypeUtil.toObject(result.getValue(FAMILY, "GROUP_NAME".getBytes), PhType.VARCHAR).asInstanceOf[String]
    Row(time, monitorId, alarmType, failureFlag, groupId, groupName)
  }

  /**
   * Field order must match the Row built in getRow. The three value columns are nullable because a
   * cell may be absent.
   */
  private def getDetailSchema() = {
    DataTypes.createStructType(Array(
      DataTypes.createStructField("TIME", DataTypes.LongType, false),
      DataTypes.createStructField("MONITOR_ID", DataTypes.StringType, false),
      DataTypes.createStructField("ALARM_TYPE", DataTypes.IntegerType, false),
      DataTypes.createStructField("FAILURE_FLAG", DataTypes.IntegerType, true),
      DataTypes.createStructField("GROUP_ID", DataTypes.StringType, true),
      DataTypes.createStructField("GROUP_NAME", DataTypes.StringType, true)
    ));
  }

  /**
    * 按天统计
    */
  private def dayStats(ss: SparkSession, inputViewName: String, sink: HBaseSink, params: java.util.Map[String, Object]): Unit = {
    // Seconds of the run time, used as the row key prefix; for example, 86400000 ms becomes 86400.
    val dayTime = time.getMillis / 1000
    val groupStatsView = "groupStatsView"
    // p2 takes each group's name from that group's rows with the latest TIME, so the newest name
    // is used. p1 is joined on GROUP_ID, and only rows with FAILURE_FLAG = 0 are counted. Some
    // output columns add several codes together; for example, overSpeed counts types 74 and 76. A
    // null FAILURE_FLAG fails the equality and is not counted.
    ss.sqlContext.sql("SELECT DISTINCT p2.GROUP_ID groupId,p2.GROUP_NAME groupName," +
      " (SUM(CASE WHEN p1.ALARM_TYPE = 74 THEN 1 ELSE 0 END) + SUM(CASE WHEN p1.ALARM_TYPE = 76 THEN 1 ELSE 0 END)) overSpeed," +
      " SUM(CASE WHEN p1.ALARM_TYPE = 79 THEN 1 ELSE 0 END) fatigue,SUM(CASE WHEN p1.ALARM_TYPE = 20611 THEN 1 ELSE 0 END) driverIdentity," +
      " SUM(CASE WHEN p1.ALARM_TYPE = 147 THEN 1 ELSE 0 END) notFollowLine,SUM(CASE WHEN p1.ALARM_TYPE = 75 THEN 1 ELSE 0 END) lineDeviate," +
      " (SUM(CASE WHEN p1.ALARM_TYPE = 7211 THEN 1 ELSE 0 END) + SUM(CASE WHEN p1.ALARM_TYPE = 11511 THEN 1 ELSE 0 END)" +
      " + SUM(CASE WHEN p1.ALARM_TYPE = 114 THEN 1 ELSE 0 END) + SUM(CASE WHEN p1.ALARM_TYPE = 109 THEN 1 ELSE 0 END)) enterArea," +
      " (SUM(CASE WHEN p1.ALARM_TYPE = 7212 THEN 1 ELSE 0 END) + SUM(CASE WHEN p1.ALARM_TYPE = 11512 THEN 1 ELSE 0 END)) outArea" +
      s" FROM $inputViewName p1," +
      s" (SELECT DISTINCT GROUP_ID,GROUP_NAME FROM $inputViewName t1 WHERE TIME = (SELECT MAX(TIME) FROM $inputViewName t2 WHERE t1.GROUP_ID = t2.GROUP_ID)) p2" +
      " WHERE p1.GROUP_ID = p2.GROUP_ID" +
      " AND FAILURE_FLAG = 0 GROUP BY p2.GROUP_ID,p2.GROUP_NAME").createOrReplaceTempView(groupStatsView)

    // Groups with a null id are dropped here, because the row key needs the id bytes.
    val outRDDByGroup = ss.table(groupStatsView).filter(_.getAs("groupId") != null).map(r => {
      val groupId = UuidUtils.getBytesFromStr(r.getAs[String]("groupId"))
      // The key is the 8-byte dayTime followed by the group UUID bytes. Rerunning for the same
      // time therefore writes to the same keys.
      val rowKey = Bytes.add(PhTypeUtil.toBytes(dayTime, PhType.BIGINT), groupId)
      val put = new Put(rowKey)
      setGroupCol(r, put)
      put
    })
    // The target table name is prefixed with the namespace taken from params.
    sink.output(outRDDByGroup.rdd, SourceUtils.getHbaseTableNameWithNameSpace(params, GROUP_SINK_TABLE))
  }

  /**
   * SQL SUM over integer flags yields Long in Spark, which matches the BIGINT encoding. Column
   * names differ from the SQL aliases, for example lineDeviate becomes LINE_DEVIATE.
   */
  private def setGroupCol(r: Row, put: Put) = {
    put.addColumn(FAMILY, "GROUP_NAME".getBytes, PhTypeUtil.toBytes(r.getAs("groupName"), PhType.VARCHAR))
    put.addColumn(FAMILY, "LINE_DEVIATE".getBytes, PhTypeUtil.toBytes(r.getAs("lineDeviate"), PhType.BIGINT))
    put.addColumn(FAMILY, "NOT_FOLLOW_LINE".getBytes, PhTypeUtil.toBytes(r.getAs("notFollowLine"), PhType.BIGINT))
    put.addColumn(FAMILY, "OUT_AREA".getBytes, PhTypeUtil.toBytes(r.getAs("outArea"), PhType.BIGINT))
    put.addColumn(FAMILY, "ENTER_AREA".getBytes, PhTypeUtil.toBytes(r.getAs("enterArea"), PhType.BIGINT))
    put.addColumn(FAMILY, "OVER_SPEED".getBytes, PhTypeUtil.toBytes(r.getAs("overSpeed"), PhType.BIGINT))
    put.addColumn(FAMILY, "DRIVER_IDENTITY".getBytes, PhTypeUtil.toBytes(r.getAs("driverIdentity"), PhType.BIGINT))
    put.addColumn(FAMILY, "FATIGUE".getBytes, PhTypeUtil.toBytes(r.getAs("fatigue"), PhType.BIGINT))
  }

}
