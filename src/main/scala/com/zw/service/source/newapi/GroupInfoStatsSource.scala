/*
 * Builds per-group daily and monthly statistics from per-monitor daily rows kept in HBase, using
 * Spark SQL. load reads one day of monitor rows from the month's MONITOR_INFO_STATS_ table and
 * turns them into Rows with getDayRow. dayStats then aggregates them per day and group into that
 * month's GROUP_INFO_STATS_ table. load reads that whole month table back through getMonthRow, and
 * monthStats folds its days into one row per group in GROUP_INFO_STATS_MONTH. Both writes go
 * through one HBaseSink with columns filled by setCol, and the shared time field supplies the
 * table suffix and the row-key time of both outputs.
 */
package com.zw.service.source.newapi

import java.util
import java.util.UUID

import com.zw.api.newapi.SourceNewAPI
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.PhType._
import com.zw.service.entity.Positional
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.util.PhTypeUtil
import org.apache.commons.lang3.StringUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.client.{Put, Result}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Dataset, Row, SparkSession}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.source.newapi.SourceUtils.getDayScan

/**
  * 企业信息统计算法
  */
class GroupInfoStatsSource extends SourceNewAPI[Positional] {

  import org.apache.spark.sql.Encoders
  import scala.reflect.ClassTag

  override val sourceChinese: String = "企业信息统计"
  /**
   * Lets Dataset.map in dayStats and monthStats produce a Dataset[Put]: Spark has no built-in
   * encoder for Put, so this implicit encodes any requested type with Kryo.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]) = Encoders.kryo[A](ct)
  private val log: Logger = LoggerFactory.getLogger(this.getClass)
  /**
   * Prefix of the per-monitor input table; load appends the yyyyMM of time, so each month is read
   * from its own table.
   */
  private final val DAY_INPUT_TABLE: String = "MONITOR_INFO_STATS_"
  /**
   * Prefix of the per-group daily table. dayStats writes to it and load's month step reads the
   * same month's table back, so both must use the same suffix.
   */
  private final val DAY_SINK_TABLE: String = "GROUP_INFO_STATS_"
  /**
   * One monthly table with no suffix; monthStats keys its rows by month start, so months are kept
   * apart by row key rather than by table.
   */
  private final val MONTH_SINK_TABLE: String = "GROUP_INFO_STATS_MONTH"
  /**
   * The only column family read by getDayRow and getMonthRow and written by setCol.
   */
  private final val FAMILY: Array[Byte] = Bytes.toBytes("0")
  /**
   * Set by load through initTime before either stats step runs. dayStats and monthStats read it
   * inside Spark closures, so it reaches executors together with this object.
   */
  var time: DateTime = _

  /**
   * Runs the day step, then the month step. The order matters because the month step reads the
   * table that the day step writes to. The returned RDD carries nothing; results exist only in
   * HBase.
   */
  override def load(ss: SparkSession, params: util.Map[String, AnyRef]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {

    try {
      log.info("开始企业信息统计（日表），GROUP_INFO_STATS")
      this.time = initTime(params)
      // One sink, opened once with params, serves both the day write and the month write.
      val sink: HBaseSink = new HBaseSink
      sink.open(params)

      // A single suffix names both the input table and the day output table, so both refer to the
      // month of time.
      val tableSuffix = time.toString("yyyyMM")
      // The bounds span one day, from time to time plus one day, in milliseconds here.
      val startTime: Long = time.getMillis
      val endTime: Long = time.plusDays(1).getMillis

      // Divided by 1000 because the row keys hold the day in seconds as BIGINT bytes, the same
      // prefix getDayRow slices off the key.
      val bytesStart = PhTypeUtil.toBytes(startTime / 1000, BIGINT)
      val bytesEnd = PhTypeUtil.toBytes(endTime / 1000, BIGINT)
      val scan = getDayScan(bytesStart, bytesEnd)

      // Copies the shared Hadoop configuration so the scan and table settings stay local to this
      // read.
      val dayConf: Configuration = new Configuration(ss.sparkContext.hadoopConfiguration)
      SourceUtils.setHbaseCommonParam(dayConf)
      val scanStr = SourceUtils.convertScanToString(scan)
      dayConf.set(TableInputFormat.SCAN, scanStr)
      val dayInputTable = SourceUtils.getHbaseTableNameWithNameSpace(params, DAY_INPUT_TABLE+tableSuffix)
      dayConf.set(TableInputFormat.INPUT_TABLE, dayInputTable)
      // Each HBase Result becomes a Row whose field order matches getMonitorDaySchema, since
      // createDataFrame pairs values with fields by position.
      val dayValue: RDD[Row] = ss.sparkContext.newAPIHadoopRDD(dayConf
        , classOf[TableInputFormat]
        , classOf[ImmutableBytesWritable]
        , classOf[Result]).map(r => getDayRow(r._2))
      val dayInputView: String = "DAY_REPORT"
      // The view name is the only link between this DataFrame and the SQL in dayStats, which
      // receives the name as a parameter.
      ss.sqlContext.createDataFrame(dayValue, getMonitorDaySchema).createOrReplaceTempView(dayInputView)
      dayStats(ss, dayInputView, sink, params,tableSuffix)
      log.info("结束企业信息统计（日表），GROUP_INFO_STATS")

      log.info("开始企业信息统计（月表），GROUP_INFO_STATS_MONTH")
      val timeyyyyMM = time.toString("yyyyMM")
      // No scan is set on this copy, so every row of the month's day table is read: one row per
      // group and day, in the table that dayStats writes to.
      val conf: Configuration = new Configuration(ss.sparkContext.hadoopConfiguration)
      val monthInputTable = SourceUtils.getHbaseTableNameWithNameSpace(params, DAY_SINK_TABLE + timeyyyyMM)
      SourceUtils.setHbaseCommonParam(conf)
      conf.set(TableInputFormat.INPUT_TABLE, monthInputTable)
      val monthValue: RDD[Row] = ss.sparkContext.newAPIHadoopRDD(conf
        , classOf[TableInputFormat]
        , classOf[ImmutableBytesWritable]
        , classOf[Result]).map(r => getMonthRow(r._2))
      val monthInputView: String = "MONTH_REPORT"
      // The Rows from getMonthRow follow getGroupDaySchema by position, like the day read above.
      ss.sqlContext.createDataFrame(monthValue, getGroupDaySchema).createOrReplaceTempView(monthInputView)
      monthStats(ss, monthInputView, sink, params,tableSuffix)
      log.info("结束企业信息统计（月表），GROUP_INFO_STATS_MONTH")

    } catch {
      // Exceptions are logged and thrown on. A failure in the day step skips the month step.
      case ex: Exception =>
        log.error("企业信息统计算法异常！", ex)
        throw ex
    }
    // Reached only when both steps succeed; the statistics have already been written to HBase, so
    // nothing is handed on to the caller.
    ss.sparkContext.emptyRDD[(UUID, (Iterable[Positional], MonitorInfo))]
  }

  /**
    * 解析分析相关指标
    *
    * @return Row(day, monitorId, groupId, groupName, accessStatus, uplineStatus, trackFullRate
    *         , positionalNum, positionalPassNum, positionalPassRate, driftNum, overSpeedNum, fatigueDuration
    *         , orgRegionName, orgMail, sendMail, orgOperation)
    */
  private def getDayRow(result: Result): Row = {
    // Row key layout: 8 bytes of the day in seconds as BIGINT, then 16 bytes of monitor UUID.
    val day: Long = PhTypeUtil.toObject(result.getRow.slice(0, 8), BIGINT).asInstanceOf[Long]
    val monitorId: String = UuidUtils.getUUIDFromBytes(result.getRow.slice(8, 24)).toString
    // Bytes.toString gives null for a missing cell. Such a monitor is grouped under a null group
    // id, which dayStats drops with its blank check.
    val groupId: String = Bytes.toString(result.getValue(FAMILY, Bytes.toBytes("GROUP_ID")))
    val groupName: String = Bytes.toString(result.getValue(FAMILY, Bytes.toBytes("GROUP_NAME")))
    // If toObject yields null for a missing cell, asInstanceOf[Int] here (and Long or Double
    // below) turns it into 0, so absent counts and rates count as zero.
    val accessStatus: Int = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("ACCESS_STATUS")), INTEGER).asInstanceOf[Int]
    val uplineStatus: Int = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("UPLINE_STATUS")), INTEGER).asInstanceOf[Int]
    val trackFullRate: Double = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("TRACK_FULL_RATE")), DOUBLE).asInstanceOf[Double]
    val positionalNum: Int = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("POSITIONAL_NUM")), INTEGER).asInstanceOf[Int]
    val positionalPassNum: Int = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("POSITIONAL_PASS_NUM")), INTEGER).asInstanceOf[Int]
    val positionalPassRate: Double = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("POSITIONAL_PASS_RATE")), DOUBLE).asInstanceOf[Double]
    val driftNum: Int = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("DRIFT_NUM")), INTEGER).asInstanceOf[Int]
    val overSpeedNum: Int = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("OVER_SPEED_NUM")), INTEGER).asInstanceOf[Int]
    val fatigueDuration: Long = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("FATIGUE_DURATION")), BIGINT).asInstanceOf[Long]
    val orgRegionName: String = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("ORG_REGION_NAME")), VARCHAR).asInstanceOf[String]
    val orgMail: String = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("ORG_MAIL")), VARCHAR).asInstanceOf[String]
    val sendMail: String = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("SEND_MAIL")), VARCHAR).asInstanceOf[String]
    val orgOperation: String = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("ORG_OPERATION")), VARCHAR).asInstanceOf[String]
    Row(day, monitorId, groupId, groupName, accessStatus, uplineStatus, trackFullRate
      , positionalNum, positionalPassNum, positionalPassRate, driftNum, overSpeedNum, fatigueDuration
      , orgRegionName, orgMail, sendMail, orgOperation)
  }

  /**
    * 解析分析相关指标
    *
    * @return Row(day, groupId, groupName, monitorNum, accessNum, uplineNum, accessRate, uplineRate, trackFullRate
    *         , positionalNum, positionalPassNum, positionalPassRate, driftRate, overSpeedNum, fatigueDuration
    *         , orgRegionName, orgMail, sendMail, orgOperation)
    */
  private def getMonthRow(result: Result): Row = {
    // The key is the one dayStats writes: the run's day in seconds, then the group UUID. Each
    // group therefore has at most one row per day in the month table.
    val day: Long = PhTypeUtil.toObject(result.getRow.slice(0, 8), BIGINT).asInstanceOf[Long]
    val groupId: String = UuidUtils.getUUIDFromBytes(result.getRow.slice(8, 24)).toString
    val groupName: String = Bytes.toString(result.getValue(FAMILY, Bytes.toBytes("GROUP_NAME")))
    // Fields are built in getGroupDaySchema order, because the DataFrame binds them by position.
    val monitorNum: Int = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("MONITOR_NUM")), INTEGER).asInstanceOf[Int]
    val accessNum: Int = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("ACCESS_NUM")), INTEGER).asInstanceOf[Int]
    val uplineNum: Int = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("UPLINE_NUM")), INTEGER).asInstanceOf[Int]
    val accessRate: Double = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("ACCESS_RATE")), DOUBLE).asInstanceOf[Double]
    val uplineRate: Double = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("UPLINE_RATE")), DOUBLE).asInstanceOf[Double]
    val trackFullRate: Double = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("TRACK_FULL_RATE")), DOUBLE).asInstanceOf[Double]
    val positionalNum: Int = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("POSITIONAL_NUM")), INTEGER).asInstanceOf[Int]
    val positionalPassNum: Int = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("POSITIONAL_PASS_NUM")), INTEGER).asInstanceOf[Int]
    val positionalPassRate: Double = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("POSITIONAL_PASS_RATE")), DOUBLE).asInstanceOf[Double]
    val driftRate: Double = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("DRIFT_RATE")), DOUBLE).asInstanceOf[Double]
    val overSpeedNum: Int = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("OVER_SPEED_NUM")), INTEGER).asInstanceOf[Int]
    val fatigueDuration: Long = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("FATIGUE_DURATION")), BIGINT).asInstanceOf[Long]
    val orgRegionName: String = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("ORG_REGION_NAME")), VARCHAR).asInstanceOf[String]
    val orgMail: String = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("ORG_MAIL")), VARCHAR).asInstanceOf[String]
    val sendMail: String = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("SEND_MAIL")), VARCHAR).asInstanceOf[String]
    val orgOperation: String = PhTypeUtil.toObject(result.getValue(FAMILY, Bytes.toBytes("ORG_OPERATION")), VARCHAR).asInstanceOf[String]
    Row(day, groupId, groupName, monitorNum, accessNum, uplineNum, accessRate, uplineRate, trackFullRate
      , positionalNum, positionalPassNum, positionalPassRate, driftRate, overSpeedNum, fatigueDuration
      , orgRegionName, orgMail, sendMail, orgOperation)
  }

  /**
    * 日统计表schema
    *
    * @return org.apache.spark.sql.types.StructType
    */
  private def getMonitorDaySchema: StructType = {
    // Column order must match the Row built in getDayRow. DAY and MONITOR_ID come from the row key
    // and are the only non-nullable fields.
    DataTypes.createStructType(Array[StructField](
      DataTypes.createStructField("DAY", DataTypes.LongType, false),
      DataTypes.createStructField("MONITOR_ID", DataTypes.StringType, false),
      DataTypes.createStructField("GROUP_ID", DataTypes.StringType, true),
      DataTypes.createStructField("GROUP_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("ACCESS_STATUS", DataTypes.IntegerType, true),
      DataTypes.createStructField("UPLINE_STATUS", DataTypes.IntegerType, true),
      DataTypes.createStructField("TRACK_FULL_RATE", DataTypes.DoubleType, true),
      DataTypes.createStructField("POSITIONAL_NUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("POSITIONAL_PASS_NUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("POSITIONAL_PASS_RATE", DataTypes.DoubleType, true),
      DataTypes.createStructField("DRIFT_NUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("OVER_SPEED_NUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("FATIGUE_DURATION", DataTypes.LongType, true),
      DataTypes.createStructField("ORG_REGION_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("ORG_MAIL", DataTypes.StringType, true),
      DataTypes.createStructField("SEND_MAIL", DataTypes.StringType, true),
      DataTypes.createStructField("ORG_OPERATION", DataTypes.StringType, true)
    ))
  }

  /**
    * 月统计表schema
    *
    * @return org.apache.spark.sql.types.StructType
    */
  private def getGroupDaySchema: StructType = {
    // Column order must match the Row built in getMonthRow. DAY and GROUP_ID come from the row
    // key, and everything else may be null.
    DataTypes.createStructType(Array[StructField](
      DataTypes.createStructField("DAY", DataTypes.LongType, false),
      DataTypes.createStructField("GROUP_ID", DataTypes.StringType, false),
      DataTypes.createStructField("GROUP_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("MONITOR_NUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("ACCESS_NUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("UPLINE_NUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("ACCESS_RATE", DataTypes.DoubleType, true),
      DataTypes.createStructField("UPLINE_RATE", DataTypes.DoubleType, true),
      DataTypes.createStructField("TRACK_FULL_RATE", DataTypes.DoubleType, true),
      DataTypes.createStructField("POSITIONAL_NUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("POSITIONAL_PASS_NUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("POSITIONAL_PASS_RATE", DataTypes.DoubleType, true),
      DataTypes.createStructField("DRIFT_RATE", DataTypes.DoubleType, true),
      DataTypes.createStructField("OVER_SPEED_NUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("FATIGUE_DURATION", DataTypes.LongType, true),
      DataTypes.createStructField("ORG_REGION_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("ORG_MAIL", DataTypes.StringType, true),
      DataTypes.createStructField("SEND_MAIL", DataTypes.StringType, true),
      DataTypes.createStructField("ORG_OPERATION", DataTypes.StringType, true)
    ))
  }

  /**
    * 天统计
    *
    * @return void
    */
  private def dayStats(ss: SparkSession,
                       inputViewName: String,
                       sink: HBaseSink,
                       params: util.Map[String, AnyRef],
                       tableSuffix: String): Unit = {

    // Per-group results go into this temp view, which the Put-building step reads by name. The org
    // fields use LAST, which takes whichever value Spark meets last in the group.
    val monitorStatsView: String = "monitorStatsView"
    // Rates are percentages rounded to 2 places. Example: 10 monitors, 7 with ACCESS_STATUS = 1
    // and 4 with UPLINE_STATUS = 1, give accessRate 70.0 and uplineRate 40.0. trackFullRate and
    // positionalPassRate divide a sum over all monitors by uplineNum, so a TRACK_FULL_RATE sum of
    // 360 gives 90.0. driftRate counts monitors with DRIFT_NUM above 1, so one such monitor gives
    // 25.0. These three are 0 when uplineNum is 0. COUNT(MONITOR_ID) is at least 1 per group, so
    // the first two never divide by zero.
    ss.sqlContext.sql("SELECT DISTINCT DAY day, GROUP_ID groupId, GROUP_NAME groupName, COUNT(MONITOR_ID) monitorNum" +
      ", LAST(ORG_REGION_NAME) orgRegionName,LAST(ORG_MAIL) orgMail" +
      ", LAST(SEND_MAIL) sendMail,LAST(ORG_OPERATION) orgOperation" +
      ", SUM(CASE WHEN ACCESS_STATUS = 1 THEN 1 ELSE 0 END) accessNum" +
      ", SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END) uplineNum" +
      ", ROUND(CAST(SUM(CASE WHEN ACCESS_STATUS = 1 THEN 1 ELSE 0 END) AS float)/CAST(COUNT(MONITOR_ID) AS float)*100.0, 2) accessRate" +
      ", ROUND(CAST(SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END) AS float)/CAST(COUNT(MONITOR_ID) AS float)*100.0, 2) uplineRate" +
      ", CASE WHEN SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE ROUND(SUM(TRACK_FULL_RATE)/SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END), 2) END trackFullRate" +
      ", CASE WHEN SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE ROUND(SUM(POSITIONAL_PASS_RATE)/SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END), 2) END positionalPassRate" +
      ", CASE WHEN SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE ROUND(CAST(SUM(CASE WHEN DRIFT_NUM > 1 THEN 1 ELSE 0 END) AS float)/CAST(SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END) AS float)*100.0, 2) END driftRate" +
      ", SUM(OVER_SPEED_NUM) overSpeedNum, SUM(FATIGUE_DURATION) fatigueDuration, SUM(POSITIONAL_NUM) positionalNum" +
      ", SUM(POSITIONAL_PASS_NUM) positionalPassNum" +
      s" FROM $inputViewName GROUP BY DAY,GROUP_ID,GROUP_NAME")
      .createOrReplaceTempView(monitorStatsView)

    // 输出RDD
    val outRDDByGroup: Dataset[Put] = ss.table(monitorStatsView)
      .filter(r => StringUtils.isNotBlank(r.getAs[String]("groupId")))
      .map {
      // Only rows with a non-blank group id reach this point; each becomes one Put.
      r =>
        // The key is the run's day in seconds plus the group UUID bytes, which getMonthRow later
        // slices apart. Running the same day again puts to the same keys, so the new cells replace
        // the earlier ones.
        val rowKey: Array[Byte] = Bytes.add(PhTypeUtil.toBytes(time.getMillis / 1000, BIGINT)
          , UuidUtils.getBytesFromStr(r.getAs[String]("groupId")))
        val put: Put = new Put(rowKey)
        // The key fields DAY and groupId are not stored as columns; setCol writes only the
        // aggregated values.
        setCol(r, put)
        put
    }
    // 输出到hbase
    sink.output(outRDDByGroup.rdd, SourceUtils.getHbaseTableNameWithNameSpace(params, DAY_SINK_TABLE + tableSuffix))
  }

  /**
    * 月统计
    *
    * @return void
    */
  private def monthStats(ss: SparkSession,
                         inputViewName: String,
                         sink: HBaseSink,
                         params: util.Map[String, AnyRef],
                         tableSuffix: String): Unit = {

    // Holds one row per group for the month, read by name below.
    val groupStatsView: String = "groupStatsView"
    // s2 keeps each group's row for its latest DAY, so the group name, monitorNum, accessNum,
    // uplineNum and org fields describe the most recent day, while s1 adds every day. Rates are
    // summed across days, not averaged: daily accessRate values 70.0, 80.0 and 90.0 give 240.0.
    // Counts such as positionalNum and overSpeedNum become month totals. The day table holds at
    // most one row per group and day, so s2 yields one row per group.
    ss.sqlContext.sql("SELECT DISTINCT s1.GROUP_ID groupId, s2.GROUP_NAME groupName, s2.MONITOR_NUM monitorNum, s2.ACCESS_NUM accessNum, s2.UPLINE_NUM uplineNum" +
      ", s2.ORG_REGION_NAME orgRegionName,s2.ORG_MAIL orgMail" +
      ", s2.SEND_MAIL sendMail,s2.ORG_OPERATION orgOperation" +
      ", SUM(s1.ACCESS_RATE) accessRate,SUM(s1.UPLINE_RATE) uplineRate,SUM(s1.TRACK_FULL_RATE) trackFullRate,SUM(s1.POSITIONAL_PASS_RATE) positionalPassRate" +
      ", SUM(s1.DRIFT_RATE) driftRate,SUM(s1.OVER_SPEED_NUM) overSpeedNum,SUM(s1.FATIGUE_DURATION) fatigueDuration" +
      ", SUM(POSITIONAL_NUM) positionalNum,SUM(POSITIONAL_PASS_NUM) positionalPassNum" +
      s" FROM $inputViewName s1,(SELECT GROUP_ID,MONITOR_NUM,GROUP_NAME,ACCESS_NUM,UPLINE_NUM,ORG_REGION_NAME,ORG_MAIL,SEND_MAIL,ORG_OPERATION FROM $inputViewName t1 WHERE DAY = (SELECT MAX(DAY) FROM $inputViewName t2 WHERE t1.GROUP_ID = t2.GROUP_ID GROUP BY t2.GROUP_ID)) s2" +
      s" WHERE s1.GROUP_ID = s2.GROUP_ID" +
      s" GROUP BY s1.GROUP_ID, s2.GROUP_NAME, s2.MONITOR_NUM, s2.ACCESS_NUM, s2.UPLINE_NUM, s2.ORG_REGION_NAME, s2.ORG_MAIL, s2.SEND_MAIL, s2.ORG_OPERATION")
      .createOrReplaceTempView(groupStatsView)

    // withDayOfMonth keeps the time of day of time and moves to the first of its month. The result
    // is in seconds, and every run within one month gets the same value.
    val monthFirstDay: Long = time.withDayOfMonth(1).getMillis / 1000

    // 输出RDD
    val outRDDByGroup: Dataset[Put] = ss.table(groupStatsView)
      .filter(r => StringUtils.isNotBlank(r.getAs[String]("groupId")))
      .map {
      r =>
        // Month start plus group UUID. Each daily run rewrites the same month row per group with
        // totals over all days read so far.
        val rowKey: Array[Byte] = Bytes.add(PhTypeUtil.toBytes(monthFirstDay, BIGINT), UuidUtils.getBytesFromStr(r.getAs[String]("groupId")))
        val put: Put = new Put(rowKey)
        setCol(r, put)
        put
    }
    // 输出到hbase
    sink.output(outRDDByGroup.rdd, SourceUtils.getHbaseTableNameWithNameSpace(params, MONTH_SINK_TABLE))
  }

  /**
    * 将统计结果写入Put的各列
    */
  private def setCol(r: Row, put: Put): Put = {
    // Writes the 17 columns that getMonthRow reads back. Values are looked up by the SQL aliases,
    // so both queries must keep these alias names. The last addColumn returns the Put, which is
    // the method's result.
    put.addColumn(FAMILY, Bytes.toBytes("MONITOR_NUM"), PhTypeUtil.toBytes(r.getAs("monitorNum"), INTEGER))
    // The group name is stored as a column because the row key holds only the group id.
    put.addColumn(FAMILY, Bytes.toBytes("GROUP_NAME"), PhTypeUtil.toBytes(r.getAs("groupName"), VARCHAR))
    put.addColumn(FAMILY, Bytes.toBytes("ACCESS_NUM"), PhTypeUtil.toBytes(r.getAs("accessNum"), INTEGER))
    put.addColumn(FAMILY, Bytes.toBytes("UPLINE_NUM"), PhTypeUtil.toBytes(r.getAs("uplineNum"), INTEGER))
    put.addColumn(FAMILY, Bytes.toBytes("ACCESS_RATE"), PhTypeUtil.toBytes(r.getAs("accessRate"), DOUBLE))
    put.addColumn(FAMILY, Bytes.toBytes("UPLINE_RATE"), PhTypeUtil.toBytes(r.getAs("uplineRate"), DOUBLE))
    put.addColumn(FAMILY, Bytes.toBytes("TRACK_FULL_RATE"), PhTypeUtil.toBytes(r.getAs("trackFullRate"), DOUBLE))
    put.addColumn(FAMILY, Bytes.toBytes("POSITIONAL_NUM"), PhTypeUtil.toBytes(r.getAs("positionalNum"), INTEGER))
    put.addColumn(FAMILY, Bytes.toBytes("POSITIONAL_PASS_NUM"), PhTypeUtil.toBytes(r.getAs("positionalPassNum"), INTEGER))
    put.addColumn(FAMILY, Bytes.toBytes("POSITIONAL_PASS_RATE"), PhTypeUtil.toBytes(r.getAs("positionalPassRate"), DOUBLE))
    put.addColumn(FAMILY, Bytes.toBytes("DRIFT_RATE"), PhTypeUtil.toBytes(r.getAs("driftRate"), DOUBLE))
    put.addColumn(FAMILY, Bytes.toBytes("OVER_SPEED_NUM"), PhTypeUtil.toBytes(r.getAs("overSpeedNum"), INTEGER))
    // FATIGUE_DURATION is the only numeric column written as BIGINT, matching the Long it is read
    // as in both row parsers.
    put.addColumn(FAMILY, Bytes.toBytes("FATIGUE_DURATION"), PhTypeUtil.toBytes(r.getAs("fatigueDuration"), BIGINT))
    put.addColumn(FAMILY, Bytes.toBytes("ORG_REGION_NAME"), PhTypeUtil.toBytes(r.getAs("orgRegionName"), VARCHAR))
    put.addColumn(FAMILY, Bytes.toBytes("ORG_MAIL"), PhTypeUtil.toBytes(r.getAs("orgMail"), VARCHAR))
    put.addColumn(FAMILY, Bytes.toBytes("SEND_MAIL"), PhTypeUtil.toBytes(r.getAs("sendMail"), VARCHAR))
    put.addColumn(FAMILY, Bytes.toBytes("ORG_OPERATION"), PhTypeUtil.toBytes(r.getAs("orgOperation"), VARCHAR))
  }

}
