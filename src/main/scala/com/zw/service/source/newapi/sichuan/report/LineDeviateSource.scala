/*
 * Builds the monthly route-deviation report from per-monitor daily rows kept in an HBase table
 * whose name ends with the month as yyyyMM. load scans that table, turns each Result into a Row
 * through getRow and getMonitorDaySchema, and registers the rows as the temporary view REPORT.
 * monitorMonthStat then aggregates per monitor into two tables, one keyed by monitor and one by
 * org plus monitor, and orgMonthStat aggregates per org into a third. All three writes go through
 * one HBaseSink and the column family held in family, and every row key carries the month's
 * first-day timestamp after a UUID.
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
import org.apache.hadoop.hbase.client
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql._
import org.apache.spark.sql.types.{StructField, _}
import org.slf4j.LoggerFactory

/**
  * 四川监管平台报表 路线偏离月统计（AlarmSourceEntity）
  */
class LineDeviateSource extends SourceNewAPI[AlarmSourceEntity] {

  private val log = LoggerFactory.getLogger(this.getClass)

  /**
    * 数据源简介
    */
  override val sourceChinese: String = "路线偏离统计月表"

  /**
   * Column family "0", used both to read the daily cells in getRow and to write every monthly
   * cell.
   */
  val family = "0".getBytes

  var rContext: RedisContext = _

  import scala.reflect.{ClassTag, _}

  /**
   * Supplies a Kryo-based Encoder for any type; the Dataset maps below need it for Put, which is
   * not a Product and so gets no encoder from ss.implicits.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  override def load(ss: SparkSession, params: java.util.Map[String, Object]):
  RDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))] = {

    log.info(s"开始${sourceChinese}统计")

    import ss.implicits._

    try {

      // The statistics month comes from params; the yyyyMM form picks the input table and the
      // first-day timestamp keys the output.
      val time = CommonUtil.getTime(params)
      val timeyyyyMM = time.toString("yyyyMM")
      val conf = new Configuration(ss.sparkContext.hadoopConfiguration)
      // The input is a month-sharded table, e.g. a time in March 2024 reads the daily table name
      // with 202403 appended.
      val intputTable = SourceUtils.getHbaseTableNameWithNameSpace(params, SiChuanReport.lineMonitorDayYyyymm) + timeyyyyMM
      // Seconds, not millis, since epoch of time moved to day 1 with its time-of-day fields kept;
      // this value is written as a BIGINT into every output row key.
      val monthFirstDay = time.withDayOfMonth(1).getMillis / 1000

      // The sink is opened once and shared by all three outputs written below.
      val sink = new HBaseSink
      sink.open(params)

      // Common HBase settings go on a copy of the Hadoop configuration, so the context's own
      // configuration is not changed by the input table set next.
      SourceUtils.setHbaseCommonParam(conf)
      conf.set(TableInputFormat.INPUT_TABLE, intputTable)

      // Each HBase Result becomes one Row; getRow and getMonitorDaySchema must list the fields in
      // the same order.
      val value: RDD[Row] = ss.sparkContext.newAPIHadoopRDD(conf, classOf[TableInputFormat],
        classOf[ImmutableBytesWritable], classOf[client.Result]).map(r => getRow(r._2))

      val inputViewName = "REPORT"
      ss.sqlContext.createDataFrame(value, getMonitorDaySchema).createOrReplaceTempView(inputViewName)

      monitorMonthStat(ss, monthFirstDay, inputViewName, sink, params)
      orgMonthStat(ss, monthFirstDay, inputViewName, sink, params)
    } catch {
      // Failures are logged and rethrown, so the caller still sees the job fail.
      case e: Exception =>
        log.error("路线偏离统计（月表）算法异常！", e)
        throw e
    }
    log.info(s"完成${sourceChinese}统计")
    // All results are written through the sink, so the return value is always empty.
    ss.sparkContext.emptyRDD

  }

  /**
    * 机构月统计
    */
  private def orgMonthStat(ss: SparkSession, monthFirstDay: Long, inputViewName: String,
                           sink: HBaseSink, params: util.Map[String, Object]) = {
    // 计算月数据
    import ss.implicits._

    // One row per org with the ORG_NAME of its latest DAY; every row in a partition gets the same
    // first_value, so distinct collapses each org to one row.
    ss.sql(s"select distinct org_id, first_value(ORG_NAME) over (partition by ORG_ID order by day desc) ORG_NAME from $inputViewName")
      .createOrReplaceTempView("orgMonthNameView")

    val orgMonthView = "orgMonthiView"
    // RANK has no partition, so orgs are ranked against each other by total CNT_SUM with ties
    // sharing a rank and leaving gaps, e.g. sums 10, 10, 7 give ranks 1, 1, 3. CNT_MONITOR counts
    // distinct monitors seen in the month.
    ss.sqlContext.sql(s" SELECT a.ORG_ID, b.ORG_NAME, " +
      s" RANK() OVER (ORDER BY SUM(CNT_SUM) desc) RANK, " +
      s" SUM(CNT_SUM) CNT_SUM," +
      s" SUM(CNT_DEVIATE) CNT_DEVIATE," +
      s" SUM(CNT_FOLLOW) CNT_FOLLOW," +
      s" COUNT( DISTINCT MONITOR_ID ) CNT_MONITOR " +
      s" FROM $inputViewName a join orgMonthNameView b on a.org_id = b.org_id " +
      s" GROUP BY a.ORG_ID, b.ORG_NAME ").createOrReplaceTempView(orgMonthView)

    val outRDD: Dataset[Put] = ss.table(orgMonthView).map { r =>

      // Row key is the org UUID bytes followed by the month's first-day seconds, so one org gets
      // exactly one row per month.
      val rowKey = Bytes.add(UuidUtils.getBytesFromStr(r.getAs[String]("ORG_ID")),
        PhTypeUtil.toBytes(monthFirstDay, PhType.BIGINT))
      val put = new Put(rowKey)
      put.addColumn(family, "ORG_NAME".getBytes, PhTypeUtil.toBytes(r.getAs("ORG_NAME"), PhType.VARCHAR))
      put.addColumn(family, "CNT_SUM".getBytes, PhTypeUtil.toBytes(r.getAs("CNT_SUM"), PhType.INTEGER))
      put.addColumn(family, "CNT_DEVIATE".getBytes, PhTypeUtil.toBytes(r.getAs("CNT_DEVIATE"), PhType.INTEGER))
      put.addColumn(family, "CNT_FOLLOW".getBytes, PhTypeUtil.toBytes(r.getAs("CNT_FOLLOW"), PhType.INTEGER))
      put.addColumn(family, "RANK".getBytes, PhTypeUtil.toBytes(r.getAs("RANK"), PhType.INTEGER))
      put.addColumn(family, "CNT_MONITOR".getBytes, PhTypeUtil.toBytes(r.getAs("CNT_MONITOR"), PhType.INTEGER))

      put
    }

    sink.output(outRDD.rdd, SourceUtils.getHbaseTableNameWithNameSpace(params,
      SiChuanReport.lineOrgMonth))

  }

  /**
    * 车辆月统计
    */
  private def monitorMonthStat(ss: SparkSession, monthFirstDay: Long, inputViewName: String,
                               sink: HBaseSink, params: util.Map[String, Object]) = {
    // 计算月数据
    import ss.implicits._
    // Monthly aggregation per monitor; the resulting view feeds both outputs below.
    val monitorMonthView = "monitorMontiView"
    // One group per monitor; name, org, plate colour and vehicle type are those of its latest day.
    ss.sqlContext.sql(s" SELECT MONITOR_ID, max_by(MONITOR_NAME, DAY) MONITOR_NAME, max_by(ORG_ID, DAY) ORG_ID, " +
      s" max_by(ORG_NAME, DAY) ORG_NAME, max_by(PLATE_COLOR, DAY) PLATE_COLOR, max_by(VEHICLE_TYPE, DAY) VEHICLE_TYPE, " +
      s" RANK() OVER (ORDER BY SUM(CNT_SUM) desc) RANK, " +
      s" SUM(CNT_DEVIATE) CNT_DEVIATE ," +
      s" SUM(CNT_FOLLOW) CNT_FOLLOW," +
      s" SUM(CNT_SUM) CNT_SUM" +
      s" FROM $inputViewName " +
      s" GROUP BY MONITOR_ID ").createOrReplaceTempView(monitorMonthView)

    val outRDDByMonitor: Dataset[Put] = ss.table(monitorMonthView).map { r =>

      // Key is the monitor UUID plus month; ORG_ID is stored as a column here because it is not in
      // the key.
      val rowKey = Bytes.add(UuidUtils.getBytesFromStr(r.getAs[String]("MONITOR_ID")),
        PhTypeUtil.toBytes(monthFirstDay, PhType.BIGINT))
      val put = new Put(rowKey)
      put.addColumn(family, "ORG_ID".getBytes, PhTypeUtil.toBytes(r.getAs("ORG_ID"), PhType.VARCHAR))
      setCol(r, put)

      put
    }
    sink.output(outRDDByMonitor.rdd, SourceUtils.getHbaseTableNameWithNameSpace(params,
      SiChuanReport.lineMonitorMonth))

    // Second layout over the same view, keyed org, then month, then monitor, so an org's monitors
    // for one month share a key prefix; ORG_ID is left out of the columns since the key carries
    // it.
    val outRDDByOrg: Dataset[Put] = ss.table(monitorMonthView).map { r =>

      val rowKey = Bytes.add(UuidUtils.getBytesFromStr(r.getAs[String]("ORG_ID")),
        PhTypeUtil.toBytes(monthFirstDay, PhType.BIGINT),
        UuidUtils.getBytesFromStr(r.getAs[String]("MONITOR_ID")))
      val put = new Put(rowKey)
      setCol(r, put)

      put
    }

    sink.output(outRDDByOrg.rdd, SourceUtils.getHbaseTableNameWithNameSpace(params,
       SiChuanReport.lineMonitorMonthByOrg ))

  }

  /**
   * Column order matches the positional Row built in getRow; MONITOR_ID and DAY come from the row
   * key and are declared non-nullable.
   */
  def getMonitorDaySchema: StructType = {

    DataTypes.createStructType(Array[StructField](
      DataTypes.createStructField("MONITOR_ID", DataTypes.StringType, false),
      DataTypes.createStructField("DAY", DataTypes.LongType, false),
      DataTypes.createStructField("MONITOR_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("ORG_ID", DataTypes.StringType, true),
      DataTypes.createStructField("ORG_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("PLATE_COLOR", DataTypes.IntegerType, true),
      DataTypes.createStructField("VEHICLE_TYPE", DataTypes.StringType, true),
      DataTypes.createStructField("CNT_SUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("CNT_DEVIATE", DataTypes.IntegerType, true),
      DataTypes.createStructField("CNT_FOLLOW", DataTypes.IntegerType, true)

    ))

  }

  /**
   * Decodes one daily row: the key is a 16-byte monitor UUID followed by 8 bytes of DAY encoded as
   * PhType.BIGINT, and the other fields are cells in family.
   */
  def getRow(result: client.Result): Row = {

    val monitorId = UuidUtils.getUUIDFromBytes(result.getRow.slice(0, 16)).toString
    // Bytes 16 to 24 are read as the DAY BIGINT, the value the monthly queries order by.
    val day = PhTypeUtil.toObject(result.getRow.slice(16, 24), PhType.BIGINT).asInstanceOf[Long]

    val monitorName = PhTypeUtil.toObject(result.getValue(family, "MONITOR_NAME".getBytes()),
      PhType.VARCHAR).asInstanceOf[String]
    val orgId = PhTypeUtil.toObject(result.getValue(family, "ORG_ID".getBytes()),
      PhType.VARCHAR).asInstanceOf[String]
    val orgName = PhTypeUtil.toObject(result.getValue(family, "ORG_NAME".getBytes()),
      PhType.VARCHAR).asInstanceOf[String]
    // PLATE_COLOR and the three counters are decoded as INTEGER, matching the IntegerType fields
    // of the schema.
    val plateColor = PhTypeUtil.toObject(result.getValue(family, "PLATE_COLOR".getBytes()),
      PhType.INTEGER).asInstanceOf[Int]
    val vehicleType = PhTypeUtil.toObject(result.getValue(family, "VEHICLE_TYPE".getBytes()),
      PhType.VARCHAR).asInstanceOf[String]
    val cntSum = PhTypeUtil.toObject(result.getValue(family, "CNT_SUM".getBytes()),
      PhType.INTEGER).asInstanceOf[Int]
    val cntDeviate = PhTypeUtil.toObject(result.getValue(family, "CNT_DEVIATE".getBytes()),
      PhType.INTEGER).asInstanceOf[Int]
    val cntFollow = PhTypeUtil.toObject(result.getValue(family, "CNT_FOLLOW".getBytes()),
      PhType.INTEGER).asInstanceOf[Int]

    // Field positions must follow getMonitorDaySchema exactly, because Row is positional.
    Row(monitorId, day, monitorName, orgId, orgName, plateColor, vehicleType, cntSum, cntDeviate, cntFollow)

  }

  /**
   * Writes the columns common to both monitor-level tables into put and returns it; ORG_ID is not
   * written here and must be added by the caller where needed.
   */
  def setCol(r: Row, put: Put): Put = {
    put.addColumn(family, "MONITOR_NAME".getBytes, PhTypeUtil.toBytes(r.getAs("MONITOR_NAME"),
      PhType.VARCHAR))
    put.addColumn(family, "ORG_NAME".getBytes, PhTypeUtil.toBytes(r.getAs("ORG_NAME"), PhType.VARCHAR))
    put.addColumn(family, "PLATE_COLOR".getBytes, PhTypeUtil.toBytes(r.getAs("PLATE_COLOR"),
      PhType.INTEGER))
    put.addColumn(family, "VEHICLE_TYPE".getBytes, PhTypeUtil.toBytes(r.getAs("VEHICLE_TYPE"),
      PhType.VARCHAR))
    put.addColumn(family, "CNT_SUM".getBytes, PhTypeUtil.toBytes(r.getAs("CNT_SUM"), PhType.INTEGER))
    put.addColumn(family, "CNT_DEVIATE".getBytes, PhTypeUtil.toBytes(r.getAs("CNT_DEVIATE"),
      PhType.INTEGER))
    put.addColumn(family, "CNT_FOLLOW".getBytes, PhTypeUtil.toBytes(r.getAs("CNT_FOLLOW"), PhType.INTEGER))
    put.addColumn(family, "RANK".getBytes, PhTypeUtil.toBytes(r.getAs("RANK"), PhType.INTEGER))

  }

}
