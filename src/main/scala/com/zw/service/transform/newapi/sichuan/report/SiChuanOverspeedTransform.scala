/*
 * Builds Sichuan daily overspeed reports from alarm data grouped per monitor. In process, each
 * monitor's alarms of types 76, 1 and 67 become Spark rows stamped with the report day, and these
 * rows are registered as a temp view. SQL over that view counts each monitor's alarms by severity
 * and duration bands, and the result is registered as a second view that is rolled up per
 * organization. Both levels are written as HBase Puts to tables with a year-month suffix through
 * an HBaseSink. open should run first so the namespace is set, and the monitor step must run
 * before the organization step, because the organization query reads the view that the monitor
 * step creates.
 */
package com.zw.service.transform.newapi.sichuan.report

import java.util
import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.DevOpsUtil
import com.zw.ws.common.tablename.SiChuanReport
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Encoder, Encoders, Row, SQLContext, SparkSession}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}
import com.zw.service.entity.{AlarmSourceEntity, PhType}
import com.zw.service.util.PhTypeUtil

import scala.reflect.ClassTag

class SiChuanOverspeedTransform() extends TransformNewAPI[AlarmSourceEntity] {
  override var params: util.Map[String, Object] = _

  /**
   * Start and end task messages are sent around the work in process.
   */
  override var transformChinese: String = "四川缺失报表-日（超速）"
  var namespace: String = ""
  /**
   * Starts empty; open only prefixes it with the namespace, e.g. namespace "abc" turns it into
   * "abc:". process writes to table names built from params instead.
   */
  override var SINK_TABLE_NAME: String = ""
  /**
   * Temp views are scoped to the Spark session, so a later run on the same session replaces these
   * names rather than adding new ones.
   */
  val inputView = "inputView"
  val monitorDayView = "monitorDayView"
  private val log: Logger = LoggerFactory.getLogger(this.getClass)
  /**
   * Supplies a Kryo-backed Encoder for any type wherever this class needs an implicit Encoder.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)
  override def open(params: util.Map[String, AnyRef]): Unit = {
    this.params = params
    namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
    // The namespace is applied only when it is non-null, not blank and not the default namespace
    // (compared ignoring case).
    if (namespace != null && !namespace.trim.equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT) && namespace.trim != "") {
      SINK_TABLE_NAME = s"${namespace}:${SINK_TABLE_NAME}"
    }
  }

  override def close(): Unit = {

  }

  override def process(alarmRDD: RDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))],
               params: util.Map[String, Object]): (RDD[Put], String) = {
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK,
      DevopsConstant.TASK_ID_A04002, namespace)
    // The report day is now minus SOURCE_ADVANCE_DAY days, floored to local midnight; with 1 it is
    // the start of yesterday. A missing key unboxes to 0 through asInstanceOf[Int], which gives
    // today.
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int])
      .dayOfYear().roundFloorCopy()
    val sink = new HBaseSink()
    sink.open(params)
    val session = SparkSession.builder().getOrCreate()
    // The column order here must match the positional Row built below; ORG_ID, DAY and MONITOR_ID
    // are declared non-null.
    val schma: StructType = DataTypes.createStructType(Array[StructField](
      DataTypes.createStructField("ORG_ID", DataTypes.StringType, false),
      DataTypes.createStructField("DAY", DataTypes.LongType, false),
      DataTypes.createStructField("MONITOR_ID", DataTypes.StringType, false),
      DataTypes.createStructField("MONITOR_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("ORG_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("PLATE_COLOR", DataTypes.IntegerType, true),
      DataTypes.createStructField("MONITOR_TYPE", DataTypes.StringType, true),
      DataTypes.createStructField("ALARM_START_TIME", DataTypes.LongType, true),
      DataTypes.createStructField("ALARM_END_TIME", DataTypes.LongType, true),
      DataTypes.createStructField("MAX_SPEED", DataTypes.DoubleType, true),
      DataTypes.createStructField("SPEED_LIMIT", DataTypes.DoubleType, true),
      DataTypes.createStructField("SEVERITY", DataTypes.DoubleType, true),
      DataTypes.createStructField("ALARM_START_LOCATION", DataTypes.StringType, true),
      DataTypes.createStructField("ALARM_END_LOCATION", DataTypes.StringType, true),
      DataTypes.createStructField("SPEED_TIME", DataTypes.IntegerType, true)
    ))

    // Epoch seconds of the report day's midnight; it fills the DAY column and is the suffix of
    // every row key.
    val timeSecond = time.getMillis / 1000

    val rowRDD = alarmRDD.flatMap(p => {
      // Alarms with a null type or any other type are dropped, so monitors without matching alarms
      // produce no rows at any level.
      p._2._1.filter(a => a.getAlarmType != null && (a.getAlarmType == 76 || a.getAlarmType == 1 || a.getAlarmType == 67))
        .map(r => {
          val monitorInfo = p._2._2
          Row(monitorInfo.getGroupId, timeSecond, p._1.toString, monitorInfo.getMonitorName,
            monitorInfo.getGroupName, monitorInfo.getPlateColor, monitorInfo.getVehicleType, r.getAlarmStartTime,
            r.getAlarmEndTime,
            r.getMaxSpeed,
            r.getSpeedLimit,
            r.getSeverity, r.getAlarmStartLocation, r.getAlarmEndLocation,
            if (r.getSpeedTime == null) null else r.getSpeedTime / 1000
          )
        })
    })

    val sqlContext = session.sqlContext
    val overspeedDetailOrg = sqlContext.createDataFrame(rowRDD, schma)

    overspeedDetailOrg.createOrReplaceTempView(inputView)

    // Both output tables are monthly: the report day's yyyyMM is appended to each base name.
    val tableSuffix = time.toString("yyyyMM")
    monitorDayStatistics(sink, timeSecond, sqlContext, SourceUtils.getHbaseTableNameWithNameSpace(params, SiChuanReport.overspeedMonitorDayYyyymm) + tableSuffix)
    orgDayStatistics(sqlContext, timeSecond, sink, SourceUtils.getHbaseTableNameWithNameSpace(params, SiChuanReport.overspeedOrgDayYyyymm) + tableSuffix)

    // Reached only if both writes return without throwing.
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, 0, namespace)
    (session.sparkContext.emptyRDD[Put], SiChuanReport.overspeedMonitorDayYyyymm + tableSuffix)
  }

  private def monitorDayStatistics(sink: HBaseSink, timeSecond: Long, sqlContext: SQLContext, outTable: String) = {
    // Nine banded counts: severity below 0.2 (null included), from 0.2 up to 0.5, or 0.5 and up,
    // crossed with durations under 300, 300 to 599, or 600 and up. A row with null SPEED_TIME
    // fails every band and counts only in CNT_SUM. Example: severity 0.3 with duration 400 counts
    // in CNT_P_50_T_10.
    val overspeedRep =
      sqlContext.sql(s"select day,monitor_id,max(monitor_name) MONITOR_NAME,org_id ORG_ID,max(org_name) ORG_NAME," +
        s"max(PLATE_COLOR) PLATE_COLOR ,max(MONITOR_TYPE) VEHICLE_TYPE, " +
        s"count(*) CNT_SUM , " +
        s"count(case when (SEVERITY <0.2 or SEVERITY IS NULL) and SPEED_TIME <5*60 then 1 else null end) CNT_P_20_T_5 ," +
        s"count(case when (SEVERITY <0.2 or SEVERITY IS NULL) and SPEED_TIME <10*60 and SPEED_TIME >= 5*60 then 1 else null end) CNT_P_20_T_10 ," +
        s"count(case when (SEVERITY <0.2 or SEVERITY IS NULL) and SPEED_TIME >=10*60 then 1 else null end) CNT_P_20_T_MAX ," +
        s"count(case when 0.2 <= SEVERITY and SEVERITY <0.5 and SPEED_TIME <5*60 then 1 else null end) CNT_P_50_T_5 ," +
        s"count(case when 0.2 <= SEVERITY and SEVERITY <0.5 and SPEED_TIME <10*60 and SPEED_TIME >= 5*60 then 1 else null end) CNT_P_50_T_10 ," +
        s"count(case when 0.2 <= SEVERITY and SEVERITY <0.5 and SPEED_TIME >=10*60 then 1 else null end) CNT_P_50_T_MAX ," +
        s"count(case when SEVERITY >=0.5 and SPEED_TIME <5*60 then 1 else null end) CNT_P_MAX_5 ," +
        s"count(case when SEVERITY >=0.5 and SPEED_TIME <10*60 and SPEED_TIME >= 5*60 then 1 else null end) CNT_P_MAX_10 ," +
        s"count(case when SEVERITY >=0.5 and SPEED_TIME >=10*60 then 1 else null end) CNT_P_MAX_T_MAX from $inputView group by day,monitor_id,org_id")
    // Needed by orgDayStatistics, which queries this view by name.
    overspeedRep.createOrReplaceTempView(monitorDayView)

    val timeSecondBytes = PhTypeUtil.toBytes(timeSecond, PhType.BIGINT)

    val out: RDD[Put] = getMonitorDayOutput(overspeedRep, timeSecondBytes)

    sink.output(out, outTable)
    // Returns the encoded day; process ignores it.
    timeSecondBytes
  }

  private def orgDayStatistics(sqlContext: SQLContext, timeSecond: Long, sink: HBaseSink, outputTable: String): Unit = {
    val timeSecondBytes = PhTypeUtil.toBytes(timeSecond, PhType.BIGINT)
    val overspeedRepOrg =
      // Sums the monitor counts per organization; CNT_MONITOR counts the distinct monitors that
      // had at least one matching alarm that day.
      sqlContext.sql(s"SELECT ORG_ID ,MAX(ORG_NAME) ORG_NAME,SUM(CNT_SUM) CNT_SUM, SUM(CNT_P_20_T_5) CNT_P_20_T_5, SUM(CNT_P_20_T_10) CNT_P_20_T_10, SUM(CNT_P_20_T_MAX) CNT_P_20_T_MAX, SUM(CNT_P_50_T_5) CNT_P_50_T_5, SUM(CNT_P_50_T_10) CNT_P_50_T_10, SUM(CNT_P_50_T_MAX) CNT_P_50_T_MAX, SUM(CNT_P_MAX_5) CNT_P_MAX_5, SUM(CNT_P_MAX_10) CNT_P_MAX_10, SUM(CNT_P_MAX_T_MAX) CNT_P_MAX_T_MAX , COUNT(DISTINCT MONITOR_ID) CNT_MONITOR FROM $monitorDayView GROUP BY ORG_ID")

    sink.output(getOrgDayOutput(overspeedRepOrg, timeSecondBytes), outputTable)
  }

  /**
   * Every cell goes into this single column family.
   */
  val fmy = "0".getBytes

  /**
    * 车辆日输出
    */
  private def getMonitorDayOutput(overspeedRep: DataFrame, timeSecondBytes: Array[Byte]): RDD[Put] = overspeedRep.rdd.map(r => {
    // The key is the monitor id's UUID bytes followed by the encoded day, so one row is kept per
    // monitor per day and a rerun for the same day overwrites it.
    val rowId = Bytes.add(UuidUtils.getBytesFromStr(r.getAs[String]("monitor_id")), timeSecondBytes)
    val put = new Put(rowId)
    put.addColumn(fmy, "MONITOR_NAME".getBytes, Bytes.toBytes(r.getAs[String]("MONITOR_NAME")))
    put.addColumn(fmy, "ORG_ID".getBytes, UuidUtils.getBytesFromStr(r.getAs[String]("ORG_ID")))
    put.addColumn(fmy, "ORG_NAME".getBytes, Bytes.toBytes(r.getAs[String]("ORG_NAME")))
    // VARCHAR: the value's string, an empty cell where the monitor has none.
    put.addColumn(fmy, "PLATE_COLOR".getBytes, PhTypeUtil.toBytes(r.getAs[Any]("PLATE_COLOR"), PhType.VARCHAR))
    put.addColumn(fmy, "VEHICLE_TYPE".getBytes, PhTypeUtil.toBytes(r.getAs[Any]("VEHICLE_TYPE"), PhType.VARCHAR))
    // Spark's count returns Long; it is narrowed to Int for the INTEGER column encoding.
    put.addColumn(fmy, "CNT_SUM".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_SUM").toInt,PhType.INTEGER))
    put.addColumn(fmy, "CNT_P_20_T_5".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_P_20_T_5").toInt,PhType.INTEGER))
    put.addColumn(fmy, "CNT_P_20_T_10".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_P_20_T_10").toInt,PhType.INTEGER))
    put.addColumn(fmy, "CNT_P_20_T_MAX".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_P_20_T_MAX").toInt,PhType.INTEGER))
    put.addColumn(fmy, "CNT_P_50_T_5".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_P_50_T_5").toInt,PhType.INTEGER))
    put.addColumn(fmy, "CNT_P_50_T_10".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_P_50_T_10").toInt,PhType.INTEGER))
    put.addColumn(fmy, "CNT_P_50_T_MAX".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_P_50_T_MAX").toInt,PhType.INTEGER))
    put.addColumn(fmy, "CNT_P_MAX_5".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_P_MAX_5").toInt,PhType.INTEGER))
    put.addColumn(fmy, "CNT_P_MAX_10".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_P_MAX_10").toInt,PhType.INTEGER))
    put.addColumn(fmy, "CNT_P_MAX_T_MAX".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_P_MAX_T_MAX").toInt,PhType.INTEGER))
    put
  })

  /**
    * 企业日输出
    */
  private def getOrgDayOutput(overspeedRep: DataFrame, timeSecondBytes: Array[Byte]): RDD[Put] = overspeedRep.rdd.map(r => {
    // The key is the organization's UUID bytes followed by the same encoded day, giving one row
    // per organization per day.
    val rowId = Bytes.add(UuidUtils.getBytesFromStr(r.getAs[String]("ORG_ID")), timeSecondBytes)
    val put = new Put(rowId)
    put.addColumn(fmy, "ORG_NAME".getBytes, Bytes.toBytes(r.getAs[String]("ORG_NAME")))
    // Spark's SUM over Long counts is Long, so each value is narrowed to Int the same way as in
    // the monitor output.
    put.addColumn(fmy, "CNT_SUM".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_SUM").toInt,PhType.INTEGER))
    put.addColumn(fmy, "CNT_P_20_T_5".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_P_20_T_5").toInt,PhType.INTEGER))
    put.addColumn(fmy, "CNT_P_20_T_10".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_P_20_T_10").toInt,PhType.INTEGER))
    put.addColumn(fmy, "CNT_P_20_T_MAX".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_P_20_T_MAX").toInt,PhType.INTEGER))
    put.addColumn(fmy, "CNT_P_50_T_5".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_P_50_T_5").toInt,PhType.INTEGER))
    put.addColumn(fmy, "CNT_P_50_T_10".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_P_50_T_10").toInt,PhType.INTEGER))
    put.addColumn(fmy, "CNT_P_50_T_MAX".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_P_50_T_MAX").toInt,PhType.INTEGER))
    put.addColumn(fmy, "CNT_P_MAX_5".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_P_MAX_5").toInt,PhType.INTEGER))
    put.addColumn(fmy, "CNT_P_MAX_10".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_P_MAX_10").toInt,PhType.INTEGER))
    put.addColumn(fmy, "CNT_P_MAX_T_MAX".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_P_MAX_T_MAX").toInt,PhType.INTEGER))
    put.addColumn(fmy, "CNT_MONITOR".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_MONITOR").toInt,PhType.INTEGER))
    put
  })
}
