/*
 * Builds monthly overspeed statistics from a per-monitor daily HBase table and writes them back to
 * HBase in three month tables. load scans the day table for the month of the job time, turns each
 * HBase result into a Spark Row through getRow and getMonitorDaySchma, and registers the rows as a
 * temporary view. monitorMonthStat and then orgMonthStat run Spark SQL aggregations on that view
 * and pass Put RDDs to one HBaseSink that load opens and shares between them. load returns an
 * empty RDD, since all results leave through the sink rather than the return value.
 */
package com.zw.service.source.newapi.sichuan.report

import java.util
import java.util.UUID

import com.redislabs.provider.redis.RedisContext
import com.zw.api.newapi.SourceNewAPI
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{AlarmSourceEntity, PhType}
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.{CommonUtil, PhTypeUtil}
import com.zw.ws.common.tablename.SiChuanReport
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.client.{Put, Result}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql._
import org.apache.spark.sql.types.{DataTypes, StructType}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

/**
 * A source whose work is done by side effects in load: it writes Puts to HBase and hands nothing
 * on to the caller's pipeline.
 */
class SiChuanOverspeedMonthStatHBaseSource extends SourceNewAPI[AlarmSourceEntity] {
  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  override val sourceChinese: String = "四川超速报表月统计"

  /**
   * Supplies a Kryo encoder for any type with a ClassTag, so Dataset.map can yield HBase Put
   * objects, which have no encoder among ss.implicits.
   */
  implicit def kryoEncoder[A](implicit ct: scala.reflect.ClassTag[A]) =
    org.apache.spark.sql.Encoders.kryo[A](ct)

  /**
   * Column family read by getRow; the writers use the same "0" family, written inline.
   */
  val family = "0".getBytes

  var rContext: RedisContext = null;

  /**
   * The input table is the day-table name plus a yyyyMM suffix, e.g. a job time in March 2024
   * reads the table ending in 202403. monthFirstDay is epoch seconds of the job time moved to day
   * 1 of its month, keeping its time of day, and becomes part of every output row key.
   */
  override def load(ss: SparkSession, params: util.Map[String, AnyRef]): RDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))] = {
    val time: DateTime = CommonUtil.getTime(params)
    val timeyyyyMM: String = time.toString("yyyyMM")
    // Copies the Spark Hadoop configuration so setting INPUT_TABLE here does not change the shared
    // context configuration.
    val conf = new Configuration(ss.sparkContext.hadoopConfiguration)
    val intputTable = SourceUtils.getHbaseTableNameWithNameSpace(params, SiChuanReport.overspeedMonitorDayYyyymm) + timeyyyyMM
    val monthFirstDay = time.withDayOfMonth(1).getMillis / 1000
    val sink = new HBaseSink()
    // The sink must be opened before either statistic calls sink.output.
    sink.open(params)
    SourceUtils.setHbaseCommonParam(conf)
    conf.set(TableInputFormat.INPUT_TABLE, intputTable)
    // Scans the whole input table; each Result becomes one Row whose field order must match
    // getMonitorDaySchma.
    val value: RDD[Row] = ss.sparkContext.newAPIHadoopRDD(conf, classOf[TableInputFormat], classOf[ImmutableBytesWritable], classOf[Result])
      .map(r => getRow(r._2))
    val inputViewName = "REPORT"
    // Both statistic methods query this view by name, so it must be registered before they run.
    ss.sqlContext.createDataFrame(value, getMonitorDaySchma()).createOrReplaceTempView(inputViewName)
    monitorMonthStat(ss, monthFirstDay, inputViewName, sink, params)
    orgMonthStat(ss, monthFirstDay, inputViewName, sink, params)
    log.info(s"完成${sourceChinese}统计")
    // Nothing is returned downstream; the statistics were already written by the two calls above.
    ss.sparkContext.emptyRDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))]
  }

  /**
   * Aggregates the month per organisation: one output row per ORG_ID, keyed by the 16 org UUID
   * bytes followed by monthFirstDay encoded as BIGINT.
   */
  private def orgMonthStat(ss: SparkSession, monthFirstDay: Long, inputViewName: String, sink: HBaseSink, params: util.Map[String, AnyRef]) = {
    import ss.implicits._
    // first_value over rows ordered by day descending gives every row of an org the name from its
    // latest day, so distinct leaves exactly one (org_id, name) pair per org even if the name
    // changed during the month.
    ss.sql(s"select distinct org_id, first_value(ORG_NAME) over (partition by ORG_ID order by day desc) ORG_NAME from ${inputViewName}").createOrReplaceTempView("orgMonthName")
    val orgMonthView = "orgMonthiView"
    // Sums each counter over all days and monitors of the org and counts distinct monitors. RANK
    // orders orgs by total CNT_SUM descending, and ties share a rank with a gap after, e.g. totals
    // 30, 30, 10 give ranks 1, 1, 3.
    ss.sqlContext.sql(
      " SELECT a.ORG_ID, " +
        " b.ORG_NAME, " +
        " RANK() OVER (ORDER BY SUM(CNT_SUM) desc) RANK , " +
        " SUM(CNT_SUM) CNT_SUM ," +
        " SUM(CNT_P_20_T_5) CNT_P_20_T_5 ," +
        " SUM(CNT_P_20_T_10) CNT_P_20_T_10 ," +
        " SUM(CNT_P_20_T_MAX) CNT_P_20_T_MAX ," +
        " SUM(CNT_P_50_T_5) CNT_P_50_T_5 ," +
        " SUM(CNT_P_50_T_10) CNT_P_50_T_10 ," +
        " SUM(CNT_P_50_T_MAX) CNT_P_50_T_MAX ," +
        " SUM(CNT_P_MAX_5) CNT_P_MAX_5 ," +
        " SUM(CNT_P_MAX_10) CNT_P_MAX_10 ," +
        " SUM(CNT_P_MAX_T_MAX) CNT_P_MAX_T_MAX , " +
        " COUNT(DISTINCT MONITOR_ID) CNT_MONITOR " +
        s" FROM ${inputViewName} a join orgMonthName b on a.org_id = b.org_id  " +
        " GROUP BY  A.ORG_ID,B.ORG_NAME ").createOrReplaceTempView(orgMonthView)
    // Converts each aggregated org row into one Put; the counters, RANK and CNT_MONITOR are all
    // encoded as PhType.INTEGER.
    val outRDD = ss.table(orgMonthView).map(r => {
      val rowKey = Bytes.add(UuidUtils.getBytesFromStr(r.getAs[String]("ORG_ID")), PhTypeUtil.toBytes(monthFirstDay, PhType.BIGINT))
      val put = new Put(rowKey)
      put.addColumn("0".getBytes, "ORG_NAME".getBytes, PhTypeUtil.toBytes(r.getAs[String]("ORG_NAME"), PhType.VARCHAR))
      put.addColumn("0".getBytes, "CNT_SUM".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_SUM"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_P_20_T_5".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_P_20_T_5"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_P_20_T_10".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_P_20_T_10"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_P_20_T_MAX".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_P_20_T_MAX"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_P_50_T_5".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_P_50_T_5"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_P_50_T_10".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_P_50_T_10"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_P_50_T_MAX".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_P_50_T_MAX"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_P_MAX_5".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_P_MAX_5"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_P_MAX_10".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_P_MAX_10"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_P_MAX_T_MAX".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_P_MAX_T_MAX"), PhType.INTEGER))
      put.addColumn("0".getBytes, "RANK".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("RANK"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_MONITOR".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_MONITOR"), PhType.INTEGER))
      put
    })
    // Writes to the org month table, which is named through the same namespace helper as the input
    // table.
    sink.output(outRDD.rdd, SourceUtils.getHbaseTableNameWithNameSpace(params, SiChuanReport.overspeedOrgMonth))
  }

  /**
   * Aggregates the month per monitor and writes the result twice: once keyed by monitor and once
   * keyed by organisation then monitor, so a lookup can go either way.
   */
  private def monitorMonthStat(ss: SparkSession, monthFirstDay: Long, inputViewName: String, sink: HBaseSink, params: util.Map[String, AnyRef]) = {
    import ss.implicits._
    val monitorMonthView = "monitorMontiView"
    // One row per monitor; its name, org, plate colour and vehicle type are those of its latest day.
    ss.sqlContext.sql(
      " SELECT MONITOR_ID , max_by(MONITOR_NAME, DAY) MONITOR_NAME , max_by(ORG_ID, DAY) ORG_ID, " +
        " max_by(ORG_NAME, DAY) ORG_NAME, max_by(PLATE_COLOR, DAY) PLATE_COLOR , max_by(VEHICLE_TYPE, DAY) VEHICLE_TYPE , " +
        " RANK() OVER (ORDER BY SUM(CNT_SUM) desc) RANK , " +
        " SUM(CNT_SUM) CNT_SUM ," +
        " SUM(CNT_P_20_T_5) CNT_P_20_T_5 ," +
        " SUM(CNT_P_20_T_10) CNT_P_20_T_10 ," +
        " SUM(CNT_P_20_T_MAX) CNT_P_20_T_MAX ," +
        " SUM(CNT_P_50_T_5) CNT_P_50_T_5 ," +
        " SUM(CNT_P_50_T_10) CNT_P_50_T_10 ," +
        " SUM(CNT_P_50_T_MAX) CNT_P_50_T_MAX ," +
        " SUM(CNT_P_MAX_5) CNT_P_MAX_5 ," +
        " SUM(CNT_P_MAX_10) CNT_P_MAX_10 ," +
        " SUM(CNT_P_MAX_T_MAX) CNT_P_MAX_T_MAX " +
        s" FROM ${inputViewName} " +
        " GROUP BY MONITOR_ID ").createOrReplaceTempView(monitorMonthView)
    // Columns shared by both monitor outputs; ORG_ID is not among them because only the
    // monitor-keyed table stores it as a column.
    def setCol(r: Row, put: Put) = {
      put.addColumn("0".getBytes, "MONITOR_NAME".getBytes, PhTypeUtil.toBytes(r.getAs[String]("MONITOR_NAME"), PhType.VARCHAR))
      put.addColumn("0".getBytes, "ORG_NAME".getBytes, PhTypeUtil.toBytes(r.getAs[String]("ORG_NAME"), PhType.VARCHAR))
      put.addColumn("0".getBytes, "PLATE_COLOR".getBytes, PhTypeUtil.toBytes(r.getAs[String]("PLATE_COLOR"), PhType.VARCHAR))
      put.addColumn("0".getBytes, "VEHICLE_TYPE".getBytes, PhTypeUtil.toBytes(r.getAs[String]("VEHICLE_TYPE"), PhType.VARCHAR))
      put.addColumn("0".getBytes, "CNT_SUM".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_SUM"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_P_20_T_5".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_P_20_T_5"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_P_20_T_10".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_P_20_T_10"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_P_20_T_MAX".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_P_20_T_MAX"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_P_50_T_5".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_P_50_T_5"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_P_50_T_10".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_P_50_T_10"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_P_50_T_MAX".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_P_50_T_MAX"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_P_MAX_5".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_P_MAX_5"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_P_MAX_10".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_P_MAX_10"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_P_MAX_T_MAX".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_P_MAX_T_MAX"), PhType.INTEGER))
      put.addColumn("0".getBytes, "RANK".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("RANK"), PhType.INTEGER))
    }
    // Monitor-keyed rows: 16 monitor UUID bytes plus monthFirstDay as BIGINT.
    val outRDDByMonitor = ss.table(monitorMonthView).map(r => {
      val rowKey = Bytes.add(UuidUtils.getBytesFromStr(r.getAs[String]("MONITOR_ID")), PhTypeUtil.toBytes(monthFirstDay, PhType.BIGINT))
      val put = new Put(rowKey)
      // ORG_ID is stored as raw UUID bytes, the same form getRow decodes from the day table.
      put.addColumn("0".getBytes, "ORG_ID".getBytes, UuidUtils.getBytesFromStr(r.getAs[String]("ORG_ID")))
      setCol(r, put)
      put
    })
    sink.output(outRDDByMonitor.rdd, SourceUtils.getHbaseTableNameWithNameSpace(params, SiChuanReport.overspeedMonitorMonth))
    // Org-keyed rows: org UUID, monthFirstDay, then monitor UUID, so all monitors of one org in
    // one month share a key prefix; the org id lives only in the key here.
    val outRDDByOrg = ss.table(monitorMonthView).map(r => {
      val rowKey = Bytes.add(UuidUtils.getBytesFromStr(r.getAs[String]("ORG_ID")), PhTypeUtil.toBytes(monthFirstDay, PhType.BIGINT), UuidUtils.getBytesFromStr(r.getAs[String]("MONITOR_ID")))
      val put = new Put(rowKey)
      setCol(r, put)
      put
    })
    // Uses the same monthMonitorView rows as the monitor-keyed table, so both tables carry the
    // same values and ranks.
    sink.output(outRDDByOrg.rdd, SourceUtils.getHbaseTableNameWithNameSpace(params, SiChuanReport.overspeedMonitorMonthByOrg))
  }

  /**
   * DAY is carried only so the month statistics can choose the latest names. Only MONITOR_ID is
   * declared non-null.
   */
  def getMonitorDaySchma(): StructType = {
    // Field order is positional and must match the Row built in getRow; DAY is a Long because the
    // day key part is decoded as BIGINT.
    DataTypes.createStructType(Array(
      DataTypes.createStructField("MONITOR_ID", DataTypes.StringType, false),
      DataTypes.createStructField("DAY", DataTypes.LongType, true),
      DataTypes.createStructField("MONITOR_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("ORG_ID", DataTypes.StringType, true),
      DataTypes.createStructField("ORG_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("PLATE_COLOR", DataTypes.StringType, true),
      DataTypes.createStructField("VEHICLE_TYPE", DataTypes.StringType, true),
      DataTypes.createStructField("CNT_SUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("CNT_P_20_T_5", DataTypes.IntegerType, true),
      DataTypes.createStructField("CNT_P_20_T_10", DataTypes.IntegerType, true),
      DataTypes.createStructField("CNT_P_20_T_MAX", DataTypes.IntegerType, true),
      DataTypes.createStructField("CNT_P_50_T_5", DataTypes.IntegerType, true),
      DataTypes.createStructField("CNT_P_50_T_10", DataTypes.IntegerType, true),
      DataTypes.createStructField("CNT_P_50_T_MAX", DataTypes.IntegerType, true),
      DataTypes.createStructField("CNT_P_MAX_5", DataTypes.IntegerType, true),
      DataTypes.createStructField("CNT_P_MAX_10", DataTypes.IntegerType, true),
      DataTypes.createStructField("CNT_P_MAX_T_MAX", DataTypes.IntegerType, true)
    ))
  }

  /**
    * 从hbase获取原始报表数据
    */
  def getRow(result: Result): Row = {
    // The input row key holds the monitor UUID in bytes 0 to 15 and the day in bytes 16 to 23.
    val monitorId = UuidUtils.getUUIDFromBytes(result.getRow.slice(0, 16)).toString
    val day = PhTypeUtil.toObject(result.getRow.slice(16, 24), PhType.BIGINT).asInstanceOf[Long]
    // Bytes.toString yields null for a missing cell, which fits the nullable string fields of the
    // schema.
    val monitorName = Bytes.toString(result.getValue(family, "MONITOR_NAME".getBytes()))
    // ORG_ID is read from a cell as raw 16 UUID bytes, not as text.
    val orgId = UuidUtils.getUUIDFromBytes(result.getValue(family, "ORG_ID".getBytes())).toString
    val orgName = Bytes.toString(result.getValue(family, "ORG_NAME".getBytes()))
    val plateColor = Bytes.toString(result.getValue(family, "PLATE_COLOR".getBytes()))
    val vehicleType = Bytes.toString(result.getValue(family, "VEHICLE_TYPE".getBytes()))
    // Counters are decoded as PhType.INTEGER and unboxed to Int to match the IntegerType fields of
    // the schema.
    val cntSum = PhTypeUtil.toObject(result.getValue(family, "CNT_SUM".getBytes()), PhType.INTEGER).asInstanceOf[Int]
    val cntP20T5 = PhTypeUtil.toObject(result.getValue(family, "CNT_P_20_T_5".getBytes()), PhType.INTEGER).asInstanceOf[Int]
    val cntP20T10 = PhTypeUtil.toObject(result.getValue(family, "CNT_P_20_T_10".getBytes()), PhType.INTEGER).asInstanceOf[Int]
    val cntP20TMax = PhTypeUtil.toObject(result.getValue(family, "CNT_P_20_T_MAX".getBytes()), PhType.INTEGER).asInstanceOf[Int]
    val cntP50T5 = PhTypeUtil.toObject(result.getValue(family, "CNT_P_50_T_5".getBytes()), PhType.INTEGER).asInstanceOf[Int]
    val cntP50T10 = PhTypeUtil.toObject(result.getValue(family, "CNT_P_50_T_10".getBytes()), PhType.INTEGER).asInstanceOf[Int]
    val cntP50TMax = PhTypeUtil.toObject(result.getValue(family, "CNT_P_50_T_MAX".getBytes()), PhType.INTEGER).asInstanceOf[Int]
    val cntPMax5 = PhTypeUtil.toObject(result.getValue(family, "CNT_P_MAX_5".getBytes()), PhType.INTEGER).asInstanceOf[Int]
    val cntPMax10 = PhTypeUtil.toObject(result.getValue(family, "CNT_P_MAX_10".getBytes()), PhType.INTEGER).asInstanceOf[Int]
    val cntPMaxTMax = PhTypeUtil.toObject(result.getValue(family, "CNT_P_MAX_T_MAX".getBytes()), PhType.INTEGER).asInstanceOf[Int]

    // Values are given in schema order: id, day, the five descriptive strings, then the ten
    // counters.
    Row(monitorId, day, monitorName, orgId, orgName, plateColor, vehicleType, cntSum, cntP20T5, cntP20T10, cntP20TMax, cntP50T5, cntP50T10, cntP50TMax, cntPMax5, cntPMax10, cntPMaxTMax)
  }
}
