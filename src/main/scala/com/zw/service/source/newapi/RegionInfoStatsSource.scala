/*
 * Computes daily per-region statistics for monitors and writes them to HBase. load works out the
 * target day from the params and scans that day's rows from the monthly MONITOR_INFO_STATS_ table.
 * getDayRow turns each row that carries a region id into a Spark Row, and the rows are registered
 * as a temp view. dayStats aggregates that view with Spark SQL per day and region, builds one
 * HBase Put per region through setCol, and passes the Puts to an HBaseSink that writes to the
 * monthly REGION_INFO_STATS_ table. The time field links these steps: load sets it before dayStats
 * reads it to build row keys.
 */
package com.zw.service.source.newapi

import java.util.UUID

import com.zw.api.newapi.SourceNewAPI
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{PhType, Positional}
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.util.PhTypeUtil
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.client.{Put, Result, Scan}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{DataTypes, StructField, StructType}
import org.apache.spark.sql.{Encoder, Row, SparkSession}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.reflect.ClassTag

class RegionInfoStatsSource extends SourceNewAPI[Positional] {
  /**
    * 消息源中文名称
    */
  override val sourceChinese: String = "地区信息统计"
  private val log: Logger = LoggerFactory.getLogger(this.getClass)
  /**
   * Table-name prefixes. Each is completed with a yyyyMM suffix taken from time, so one day's run
   * reads and writes the tables of that day's month.
   */
  private final val DAY_INPUT_TABLE = "MONITOR_INFO_STATS_"
  private final val DAY_SINK_TABLE = "REGION_INFO_STATS_"
  private final val MONTH_SINK_TABLE = "REGION_INFO_STATS_MONTH"

  /**
   * Column family read in getDayRow; setCol writes to the same family through the literal "0".
   */
  private final val FAMILY = "0".getBytes

  /**
   * The statistics day. load sets it through initTime before dayStats runs, and dayStats puts its
   * seconds value into every output row key, so dayStats must not be called before load has set
   * it.
   */
  var time: DateTime = _

  /**
   * Supplies a Kryo-based Encoder for any type. This lets Dataset.map in dayStats produce HBase
   * Put objects, which Spark has no built-in encoder for.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] =
    org.apache.spark.sql.Encoders.kryo[A](ct)

  override def load(ss: SparkSession, params: java.util.Map[String, Object]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    try {
      import ss.implicits._
      log.info("开始地区信息统计（日表），REGION_INFO_STATS")
      time = initTime(params)
      val sink = new HBaseSink
      sink.open(params)

      // 从MONITOR_INFO_STATS_${month}表获取初始数据，作为日统计的输入数据
      val tableSuffix = time.toString("yyyyMM")
      // The scan window runs from the day's start to the same time one day later. Both bounds are
      // turned into seconds because the input row keys store the day as a BIGINT number of
      // seconds.
      val startTime = time.getMillis
      val endTime = time.plusDays(1).getMillis
      val bytesStart = PhTypeUtil.toBytes(startTime / 1000, PhType.BIGINT)
      val bytesEnd = PhTypeUtil.toBytes(endTime / 1000, PhType.BIGINT)

      val scan: Scan = SourceUtils.getDayScan(bytesStart, bytesEnd)
      // Copies the Hadoop configuration so that the scan and table settings below stay off the
      // SparkContext's shared configuration.
      val dayConf = new Configuration(ss.sparkContext.hadoopConfiguration)
      SourceUtils.setHbaseCommonParam(dayConf)
      // TableInputFormat reads its Scan as a serialized string from the configuration, so the scan
      // is converted before it is set.
      val scanStr = SourceUtils.convertScanToString(scan)
      dayConf.set(TableInputFormat.SCAN, scanStr)
      val dayInputTable = SourceUtils.getHbaseTableNameWithNameSpace(params, s"$DAY_INPUT_TABLE$tableSuffix")
      dayConf.set(TableInputFormat.INPUT_TABLE, dayInputTable)

      // Each HBase Result becomes a Row. Rows that getDayRow rejects come back as null and are
      // dropped here, so the view holds only monitors that have a region.
      val dayValue: RDD[Row] = ss.sparkContext.newAPIHadoopRDD(dayConf, classOf[TableInputFormat],
        classOf[ImmutableBytesWritable],
        classOf[Result]).map(r => getDayRow(r._2)).filter(_ != null)

      val dayInputView = "DAY_REPORT"
      // The schema's column order matches the positional order of the Row built in getDayRow.
      // Reordering one without the other shifts values into the wrong columns.
      ss.sqlContext.createDataFrame(dayValue, getMonitorDaySchema)
        .createOrReplaceTempView(dayInputView)

      // Runs only after the DAY_REPORT view is registered, because its SQL reads that view by
      // name.
      dayStats(ss, dayInputView, sink, params, tableSuffix)

      log.info("结束地区信息统计（日表），REGION_INFO_STATS")
    } catch {
      case ex: Exception =>
        log.error("地区信息统计算法异常！", ex)
        throw ex
    }
    // Returns an empty RDD. The statistics reach HBase only as a side effect through the sink. An
    // exception is logged and thrown on.
    ss.sparkContext.emptyRDD[(UUID, (Iterable[Positional], MonitorInfo))]
  }

  /**
   * Returns null when MONITOR_REGION_ID is absent or zero-length. load filters these nulls out.
   */
  private def getDayRow(result: Result): Row = {
    if (result.getValue(FAMILY, "MONITOR_REGION_ID".getBytes()) != null &&
      result.getValue(FAMILY, "MONITOR_REGION_ID".getBytes()).nonEmpty) {
      // Row key layout: bytes 0–8 hold the day as a BIGINT, and bytes 8–24 hold the 16-byte
      // monitor UUID.
      val day: Long = PhTypeUtil.toObject(result.getRow.slice(0, 8), PhType.BIGINT).asInstanceOf[Long]
      val monitorId: String = UuidUtils.getUUIDFromBytes(result.getRow.slice(8, 24)).toString
      val regionId: Int = PhTypeUtil.toObject(result.getValue(FAMILY, "MONITOR_REGION_ID".getBytes()), PhType.INTEGER).asInstanceOf[Int]
      val regionName: String = Bytes.toString(result.getValue(FAMILY, "MONITOR_REGION_NAME".getBytes()))
      val accessStatus: Int = PhTypeUtil.toObject(result.getValue(FAMILY, "ACCESS_STATUS".getBytes()), PhType.INTEGER).asInstanceOf[Int]
      val uplineStatus: Int = PhTypeUtil.toObject(result.getValue(FAMILY, "UPLINE_STATUS".getBytes()), PhType.INTEGER).asInstanceOf[Int]
      val trackFullRate: Double = PhTypeUtil.toObject(result.getValue(FAMILY, "TRACK_FULL_RATE".getBytes()), PhType.DOUBLE).asInstanceOf[Double]
      val positionalPassRate: Double = PhTypeUtil.toObject(result.getValue(FAMILY, "POSITIONAL_PASS_RATE".getBytes()), PhType.DOUBLE).asInstanceOf[Double]
      val driftNum: Int = PhTypeUtil.toObject(result.getValue(FAMILY, "DRIFT_NUM".getBytes()), PhType.INTEGER).asInstanceOf[Int]
      val overSpeedNum: Int = PhTypeUtil.toObject(result.getValue(FAMILY, "OVER_SPEED_NUM".getBytes()), PhType.INTEGER).asInstanceOf[Int]
      val fatigueDuration: Long = PhTypeUtil.toObject(result.getValue(FAMILY, "FATIGUE_DURATION".getBytes()), PhType.BIGINT).asInstanceOf[Long]

      // Field order must stay in step with getMonitorDaySchema.
      Row(day, monitorId, regionId, regionName, accessStatus, uplineStatus, trackFullRate,
        positionalPassRate, driftNum, overSpeedNum, fatigueDuration)
    } else {
      null
    }
  }

  private def getMonitorDaySchema(): StructType = {
    DataTypes.createStructType(Array[StructField](
      DataTypes.createStructField("DAY", DataTypes.LongType, false),
      DataTypes.createStructField("MONITOR_ID", DataTypes.StringType, false),
      DataTypes.createStructField("REGION_ID", DataTypes.IntegerType, true),
      DataTypes.createStructField("REGION_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("ACCESS_STATUS", DataTypes.IntegerType, true),
      DataTypes.createStructField("UPLINE_STATUS", DataTypes.IntegerType, true),
      DataTypes.createStructField("TRACK_FULL_RATE", DataTypes.DoubleType, true),
      DataTypes.createStructField("POSITIONAL_PASS_RATE", DataTypes.DoubleType, true),
      DataTypes.createStructField("DRIFT_NUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("OVER_SPEED_NUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("FATIGUE_DURATION", DataTypes.LongType, true)
    ))
  }

  private def getGroupDaySchema(): StructType = {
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
    * 地区信息（日统计）
    */
  private def dayStats(ss: SparkSession,
                       inputViewName: String,
                       sink: HBaseSink,
                       params: java.util.Map[String, Object],
                       tableSuffix: String): Unit = {
    import ss.implicits._

    //地区信息统计（分组）
    val regionStatsView = "regionStatsView"
    // Groups by day and region. Access and upline rates are percentages of all monitors in the
    // group. Track-full rate, positional pass rate and drift rate are divided by the upline count
    // instead, and they fall back to 0 when that count is 0. For example, take 4 monitors, 3 with
    // access status 1 and 2 upline, track-full rates 90 and 80 on the two upline monitors, and one
    // upline monitor with DRIFT_NUM 3. This gives accessRate 75.0, uplineRate 50.0, trackFullRate
    // 170/2 = 85.0 and driftRate 1/2*100 = 50.0.
    ss.sqlContext.sql(s"SELECT DISTINCT DAY day, REGION_ID regionId, REGION_NAME regionName, " +
      s"COUNT(MONITOR_ID) monitorNum, " +
      s"SUM(CASE WHEN ACCESS_STATUS = 1 THEN 1 ELSE 0 END) accessNum, " +
      s"SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END) uplineNum, " +
      s"ROUND(CAST(SUM(CASE WHEN ACCESS_STATUS = 1 THEN 1 ELSE 0 END) AS float)/CAST(COUNT(MONITOR_ID) AS float)" +
      s"*100.0, 2) accessRate, " +
      s"ROUND(CAST(SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END) AS float)/CAST(COUNT(MONITOR_ID) AS float)" +
      s"*100.0, 2) uplineRate, " +
      s"CASE WHEN SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE ROUND(SUM(TRACK_FULL_RATE)/SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END), 2) END trackFullRate, " +
      s"CASE WHEN SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE ROUND(SUM(POSITIONAL_PASS_RATE)/SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END), 2) END positionalPassRate, " +
      s"CASE WHEN SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END) = 0 THEN 0 ELSE ROUND(CAST(SUM(CASE WHEN DRIFT_NUM > 1 THEN 1 ELSE 0 END) AS float)/CAST(SUM(CASE WHEN UPLINE_STATUS = 1 THEN 1 ELSE 0 END) AS float)*100.0, 2) END driftRate, " +
      s"SUM(OVER_SPEED_NUM) overSpeedNum, " +
      s"SUM(FATIGUE_DURATION) fatigueDuration " +
      s"FROM $inputViewName " +
      s"GROUP BY DAY,REGION_ID,REGION_NAME")
      .createOrReplaceTempView(regionStatsView)

    // Groups with a null region id are dropped, because the id is part of the row key.
    val outRDDByRegion: RDD[Put] = ss.table(regionStatsView)
      .filter(r => r.getAs[Integer]("regionId") != null)
      .map(r => {
        // Row key is the day's start in seconds followed by the region id. This gives one HBase
        // row per region per day, so rerunning the same day overwrites the same rows. The key uses
        // the time field, not the grouped DAY column.
        val rowKey: Array[Byte] = Bytes.add(PhTypeUtil.toBytes(time.getMillis / 1000, PhType.BIGINT),
          PhTypeUtil.toBytes(r.getAs[Integer]("regionId"), PhType.INTEGER))
        val put = new Put(rowKey)
        setCol(r, put)
      }).rdd

    // Writes the Puts to the REGION_INFO_STATS_ table of the same month as the input.
    sink.output(outRDDByRegion, SourceUtils.getHbaseTableNameWithNameSpace(params, s"$DAY_SINK_TABLE$tableSuffix"))

  }

  /**
   * Adds one column per aggregate to the given Put and returns that same Put. Each value is
   * encoded with the PhType matching its column. The rate columns are read as AnyRef and encoded
   * as DOUBLE.
   */
  private def setCol(r: Row, put: Put): Put = {
    put.addColumn("0".getBytes, "MONITOR_NUM".getBytes, PhTypeUtil.toBytes(r.getAs[Integer]("monitorNum"),
      PhType.INTEGER))
    put.addColumn("0".getBytes, "REGION_NAME".getBytes, PhTypeUtil.toBytes(r.getAs[String]("regionName"),
      PhType.VARCHAR))
    put.addColumn("0".getBytes, "ACCESS_NUM".getBytes, PhTypeUtil.toBytes(r.getAs[Integer]("accessNum"),
      PhType.INTEGER))
    put.addColumn("0".getBytes, "UPLINE_NUM".getBytes, PhTypeUtil.toBytes(r.getAs[Integer]("uplineNum"),
      PhType.INTEGER))
    put.addColumn("0".getBytes, "ACCESS_RATE".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("accessRate"),
      PhType.DOUBLE))
    put.addColumn("0".getBytes, "UPLINE_RATE".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("uplineRate"),
      PhType.DOUBLE))
    put.addColumn("0".getBytes, "TRACK_FULL_RATE".getBytes,
      PhTypeUtil.toBytes(r.getAs[AnyRef]("trackFullRate"), PhType.DOUBLE))
    put.addColumn("0".getBytes, "POSITIONAL_PASS_RATE".getBytes,
      PhTypeUtil.toBytes(r.getAs[AnyRef]("positionalPassRate"), PhType.DOUBLE))
    put.addColumn("0".getBytes, "DRIFT_RATE".getBytes, PhTypeUtil.toBytes(r.getAs[AnyRef]("driftRate"),
      PhType.DOUBLE))
    put.addColumn("0".getBytes, "OVER_SPEED_NUM".getBytes, PhTypeUtil.toBytes(r.getAs[Integer]("overSpeedNum"),
      PhType.INTEGER))
    put.addColumn("0".getBytes, "FATIGUE_DURATION".getBytes, PhTypeUtil.toBytes(r.getAs[java.lang.Long]("fatigueDuration"),
      PhType.BIGINT))
  }
}
