/*
 * Builds a monthly fatigue report from per-day report rows stored in HBase. load picks the day
 * table for the month given in params and turns each HBase result into a Spark Row through getRow
 * and getMonitorDaySchma. It registers those rows as a temp view, then monitorMonthStat sums them
 * per vehicle and orgMonthStat sums them per organization. Both methods write Puts through the one
 * HBaseSink opened in load, and both read the view by name, so it must be registered before either
 * runs. Results leave only through the sink; load itself returns an empty RDD.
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
import org.apache.spark.sql.types.DataTypes
import org.apache.spark.sql.{Encoder, Encoders, Row, SparkSession}
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag

/**
  * 四川疲劳报表月统计
  */
class SiChuanTireMonthStatHBaseSource extends SourceNewAPI[AlarmSourceEntity] {
  /**
   * Dataset.map in both stat methods yields HBase Put values, which have no built-in Spark
   * encoder, so this implicit supplies a Kryo encoder for them.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  private val log = LoggerFactory.getLogger(this.getClass)

  override val sourceChinese: String = "四川疲劳报表月统计"

  /**
   * Column family that getRow reads every cell from; the Puts spell the same "0" family inline.
   */
  val family = "0".getBytes

  var rContext: RedisContext = null

  override def load(ss: SparkSession, params: util.Map[String, AnyRef]): RDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))] = {

    val time = CommonUtil.getTime(params)
    val timeyyyyMM = time.toString("yyyyMM")
    // A copy of the context's Hadoop configuration, so setting INPUT_TABLE and the common HBase
    // parameters does not change the shared SparkContext configuration.
    val conf = new Configuration(ss.sparkContext.hadoopConfiguration)
    // Each month has its own day table: the namespaced base name followed by the yyyyMM suffix.
    val intputTable = s"${SourceUtils.getHbaseTableNameWithNameSpace(params, SiChuanReport.tireMonitorDayYyyymm)}${timeyyyyMM}"
    // Moves the time to day 1 of its month, keeping its time of day, and converts it to epoch
    // seconds; this value is the date part of every row key written below.
    val monthFirstDay = time.withDayOfMonth(1).getMillis / 1000

    val sink = new HBaseSink
    // One sink, opened once, serves all three outputs of the two stat methods.
    sink.open(params)

    SourceUtils.setHbaseCommonParam(conf)
    conf.set(TableInputFormat.INPUT_TABLE, intputTable)

    /**
      * 从天报表读数据,
      */
    val value = ss.sparkContext.newAPIHadoopRDD(conf, classOf[TableInputFormat],
      classOf[ImmutableBytesWritable],
      classOf[Result]).map { r =>
      // Each scanned HBase result becomes one Row whose field order matches getMonitorDaySchma.
      getRow(r._2)
    }
    val inputViewName = "REPORT"
    // The stat methods query this view by the name passed to them, so it must be created before
    // they run.
    ss.sqlContext.createDataFrame(value, getMonitorDaySchma).createOrReplaceTempView(inputViewName)

    // 按车统计月报表
    monitorMonthStat(ss, monthFirstDay, inputViewName, sink, params)

    // 按组织统计月报表
    orgMonthStat(ss, monthFirstDay, inputViewName, sink, params)

    log.info(s"完成${sourceChinese}统计")
    // The report is written only through the sink, so callers receive no alarm entities.
    ss.sparkContext.emptyRDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))]
  }

  /**
    * 车按组织月统计
    *
    * @param ss           ss
    * @param monthFirstDay 本月第一天
    * @param inputViewName 天报表数据的view
    * @param sink          Hbase Sink
    * @param params        全局参数
    */
  private def orgMonthStat(ss: SparkSession,
                           monthFirstDay : Long,
                           inputViewName: String,
                           sink: HBaseSink,
                           params: util.Map[String, AnyRef]) = {

    // 按天倒序取每个组织最新的组织名称
    ss.sql(s"select distinct org_id, first_value(ORG_NAME) over (partition by ORG_ID order by day desc)" +
        s" ORG_NAME from $inputViewName")
      .createOrReplaceTempView("orgMonthNameTird")

    val orgMonthView = "orgMonthiView"
    // Joining with the latest-name view means an organization renamed during the month still
    // yields a single row. RANK orders organizations by their summed CNT_SUM, and ties share a
    // rank: totals 8, 8, 5 rank 1, 1, 3. CNT_MONITOR counts distinct vehicles over all of the
    // organization's days.
    ss.sqlContext.sql(" SELECT a.ORG_ID, b.ORG_NAME, " +
      " RANK() OVER (ORDER BY SUM(CNT_SUM) desc) RANK , " +
      " SUM(CNT_SUM) CNT_SUM , SUM(CNT_DAY) CNT_DAY , SUM(CNT_NIGHT) CNT_NIGHT , " +
      "SUM(CNT_ACC) CNT_ACC, " +
      " SUM(TIRE_TIME) TIRE_TIME, " +
      " COUNT( DISTINCT MONITOR_ID ) CNT_MONITOR " +
      s" FROM $inputViewName a join orgMonthNameTird b on a.org_id = b.org_id " +
      " GROUP BY  a.ORG_ID, b.ORG_NAME ")
      .createOrReplaceTempView(orgMonthView)

    /**
      * 存按服务组织ID,日期的 月点表
      */
    val outRDD = ss.table(orgMonthView).map { r =>
      // Row key is the 16-byte organization UUID followed by the 8-byte BIGINT month start, giving
      // one row per organization per month; rerunning the same month writes to the same keys.
      val rowKey = Bytes.add(UuidUtils.getBytesFromStr(r.getAs[String]("ORG_ID")) ,
        PhTypeUtil.toBytes(monthFirstDay, PhType.BIGINT))
      val put = new Put(rowKey)

      put.addColumn("0".getBytes, "ORG_NAME".getBytes,
        PhTypeUtil.toBytes(r.getAs[String]("ORG_NAME"), PhType.VARCHAR))
      put.addColumn("0".getBytes, "CNT_SUM".getBytes,
        PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_SUM"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_DAY".getBytes,
        PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_DAY"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_NIGHT".getBytes,
        PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_NIGHT"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_ACC".getBytes,
        PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_ACC"), PhType.INTEGER))
      put.addColumn("0".getBytes, "RANK".getBytes,
        PhTypeUtil.toBytes(r.getAs[Integer]("RANK"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_MONITOR".getBytes,
        PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_MONITOR"), PhType.INTEGER))
      put.addColumn("0".getBytes, "TIRE_TIME".getBytes,
        PhTypeUtil.toBytes(r.getAs[AnyRef]("TIRE_TIME"), PhType.BIGINT))
      put
    }
    // Organization totals go to the tireOrgMonth table.
    sink.output(outRDD.rdd, SourceUtils.getHbaseTableNameWithNameSpace(params, SiChuanReport.tireOrgMonth))
  }

  /**
   * Sums each vehicle's day rows for the month and writes the same result twice: once keyed by
   * vehicle and month, and once keyed by organization, month and vehicle, so the rows of one
   * vehicle or of one organization sort together.
   */
  private def monitorMonthStat(ss: SparkSession,
                               monthFirstDay : Long,
                               inputViewName: String,
                               sink: HBaseSink,
                               params: util.Map[String, AnyRef]) = {

    // 写入车辆名称、组织名称及各项统计列
    def setCol(r: Row, put: Put): Put = {

      // Phoenix VARCHAR is the name's UTF-8 bytes, as getRow reads them with Bytes.toString; a
      // missing name gives an empty cell.
      put.addColumn("0".getBytes, "MONITOR_NAME".getBytes,
        PhTypeUtil.toBytes(r.getAs[String]("MONITOR_NAME"), PhType.VARCHAR))
      put.addColumn("0".getBytes, "ORG_NAME".getBytes,
        PhTypeUtil.toBytes(r.getAs[String]("ORG_NAME"), PhType.VARCHAR))
      put.addColumn("0".getBytes, "PLATE_COLOR".getBytes,
        PhTypeUtil.toBytes(r.getAs[String]("PLATE_COLOR"), PhType.VARCHAR))
      put.addColumn("0".getBytes, "VEHICLE_TYPE".getBytes,
        PhTypeUtil.toBytes(r.getAs[String]("VEHICLE_TYPE"), PhType.VARCHAR))
      put.addColumn("0".getBytes, "CNT_SUM".getBytes,
        PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_SUM"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_DAY".getBytes,
        PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_DAY"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_NIGHT".getBytes,
        PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_NIGHT"), PhType.INTEGER))
      put.addColumn("0".getBytes, "CNT_ACC".getBytes,
        PhTypeUtil.toBytes(r.getAs[AnyRef]("CNT_ACC"), PhType.INTEGER))
      put.addColumn("0".getBytes, "RANK".getBytes,
        PhTypeUtil.toBytes(r.getAs[Integer]("RANK"), PhType.INTEGER))
      // TIRE_TIME is written as BIGINT, matching the Long that getRow reads from the day table.
      put.addColumn("0".getBytes, "TIRE_TIME".getBytes,
        PhTypeUtil.toBytes(r.getAs[AnyRef]("TIRE_TIME"), PhType.BIGINT))
    }

    val monitorMonthView = "monitorMontiView"
    // One row per vehicle; its name, organization, plate colour and type are those of its latest
    // day. RANK gives ties the same rank and skips the following ranks.
    ss.sqlContext.sql(" SELECT MONITOR_ID , max_by(MONITOR_NAME, DAY) MONITOR_NAME , max_by(ORG_ID, DAY) ORG_ID, " +
      " max_by(ORG_NAME, DAY) ORG_NAME, max_by(PLATE_COLOR, DAY) PLATE_COLOR , max_by(VEHICLE_TYPE, DAY) VEHICLE_TYPE , " +
      "RANK() OVER (ORDER BY SUM(CNT_SUM) desc) RANK , " +
      "SUM(CNT_SUM) CNT_SUM , SUM( CNT_DAY ) CNT_DAY , SUM( CNT_NIGHT ) CNT_NIGHT , SUM( CNT_ACC ) CNT_ACC, " +
      "  SUM( TIRE_TIME ) TIRE_TIME " +
      s"  FROM $inputViewName " +
      " GROUP BY MONITOR_ID ")
      .createOrReplaceTempView(monitorMonthView)
    /**
      * 存按车辆 ID日期的 月点表
      */
    val outRDDByMonitor = ss.table(monitorMonthView).map { r =>
      // Same key layout that getRow reads from the day table: 16 UUID bytes, then 8 BIGINT bytes,
      // here holding the month start instead of the day.
      val rowKey = Bytes.add(UuidUtils.getBytesFromStr(r.getAs[String]("MONITOR_ID")) ,
        PhTypeUtil.toBytes(monthFirstDay, PhType.BIGINT))
      val put = new Put(rowKey)

      // ORG_ID is stored as raw 16 UUID bytes, the form getRow decodes. Only this table gets the
      // column, because the by-org table already carries the ID in its key.
      put.addColumn("0".getBytes, "ORG_ID".getBytes,
        UuidUtils.getBytesFromStr(r.getAs[String]("ORG_ID")))

      setCol(r, put)
      put
    }
    sink.output(outRDDByMonitor.rdd, SourceUtils.getHbaseTableNameWithNameSpace(params, SiChuanReport.tireMonitorMonth))

    // 存按组织ID、日期、车辆ID的月点表
    val outRDDByOrg = ss.table(monitorMonthView).map { r =>
      // A 40-byte key of organization UUID, month start and vehicle UUID; a vehicle appears under
      // only the organization chosen by max_by above.
      val rowKey = Bytes.add(UuidUtils.getBytesFromStr(r.getAs[String]("ORG_ID")) ,
        PhTypeUtil.toBytes(monthFirstDay, PhType.BIGINT),
        UuidUtils.getBytesFromStr(r.getAs[String]("MONITOR_ID")))
      val put = new Put(rowKey)
      setCol(r ,put)
      put
    }
    // The same rows as the per-vehicle output, without the ORG_ID column, written to the
    // by-organization table.
    sink.output(outRDDByOrg.rdd, SourceUtils.getHbaseTableNameWithNameSpace(params, SiChuanReport.tireMonitorMonthByOrg))

  }

  /**
   * Field order must match the order of the values getRow puts in each Row. MONITOR_ID is the only
   * non-nullable field, since it always comes from the row key.
   */
  def getMonitorDaySchma() = {
    DataTypes.createStructType(Array(
      DataTypes.createStructField("MONITOR_ID", DataTypes.StringType, false),
      DataTypes.createStructField("DAY", DataTypes.LongType, true),
      DataTypes.createStructField("MONITOR_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("ORG_ID", DataTypes.StringType, true),
      DataTypes.createStructField("ORG_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("PLATE_COLOR", DataTypes.StringType, true),
      DataTypes.createStructField("VEHICLE_TYPE", DataTypes.StringType, true),
      DataTypes.createStructField("CNT_SUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("CNT_DAY", DataTypes.IntegerType, true),
      DataTypes.createStructField("CNT_NIGHT", DataTypes.IntegerType, true),
      DataTypes.createStructField("CNT_ACC", DataTypes.IntegerType, true),
      DataTypes.createStructField("TIRE_TIME", DataTypes.LongType, true)
    ))
  }

  def getRow(result: Result): Row = {
    // The day-table key holds the 16-byte vehicle UUID in bytes 0–15 and the day as an 8-byte
    // Phoenix BIGINT in bytes 16–23.
    val monitorId = UuidUtils.getUUIDFromBytes(result.getRow.slice(0, 16)).toString
    val day: Long = PhTypeUtil.toObject(result.getRow.slice(16, 24), PhType.BIGINT).asInstanceOf[Long]
    val monitorName = Bytes.toString(result.getValue(family, "MONITOR_NAME".getBytes))

    // The ORG_ID cell is expected to hold 16 raw UUID bytes, the form monitorMonthStat writes.
    val orgId = UuidUtils.getUUIDFromBytes(result.getValue(family, "ORG_ID".getBytes)).toString
    val orgName = Bytes.toString(result.getValue(family, "ORG_NAME".getBytes))
    val plateColor = Bytes.toString(result.getValue(family, "PLATE_COLOR".getBytes))
    val vehicleType = Bytes.toString(result.getValue(family, "VEHICLE_TYPE".getBytes))
    // Count and time cells are decoded from Phoenix INTEGER and BIGINT encodings and unboxed to
    // the primitive types the schema declares.
    val cntSum: Int = PhTypeUtil.toObject(result.getValue(family, "CNT_SUM".getBytes), PhType.INTEGER).asInstanceOf[Int]
    val cntDay: Int = PhTypeUtil.toObject(result.getValue(family, "CNT_DAY".getBytes), PhType.INTEGER).asInstanceOf[Int]
    val cntNight: Int = PhTypeUtil.toObject(result.getValue(family, "CNT_NIGHT".getBytes), PhType.INTEGER).asInstanceOf[Int]
    val cntacc: Int = PhTypeUtil.toObject(result.getValue(family, "CNT_ACC".getBytes), PhType.INTEGER).asInstanceOf[Int]
    val tireTime: Long = PhTypeUtil.toObject(result.getValue(family, "TIRE_TIME".getBytes), PhType.BIGINT).asInstanceOf[Long]

    // Values appear in getMonitorDaySchma order, since createDataFrame matches them by position.
    Row(monitorId, day, monitorName, orgId, orgName, plateColor, vehicleType, cntSum, cntDay, cntNight, cntacc, tireTime)
  }
}
