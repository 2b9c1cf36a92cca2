/*
 * Builds daily fatigue-alarm statistics for Sichuan reports and writes them to HBase. process
 * keeps only alarms of the three fatigue type codes, turns each into a Row with its monitor
 * details and the report day, and registers the rows as a temp view. monitorDayStatistics
 * aggregates that view per monitor and day into a second view, which orgDayStatistics then rolls
 * up per organization, so the two must run in that order. Each aggregate row becomes a Put keyed
 * by an id plus the encoded day seconds and is written through one shared HBaseSink.
 */
package com.zw.service.transform.newapi.sichuan.report

import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{AlarmSourceEntity, PhType}
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.{AlarmReportWorkerUtil, DevOpsUtil, PhTypeUtil}
import com.zw.ws.common.tablename.SiChuanReport
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.DataTypes
import org.apache.spark.sql.{DataFrame, Encoder, Encoders, Row, SparkSession}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag
/**
  *四川终端疲劳报表（TiredTransform）
  */
class SiChuanTiredTransform extends TransformNewAPI[AlarmSourceEntity] {

  /**
   * Supplies a Kryo-based Encoder for any type with a ClassTag, so Dataset operations that need an
   * implicit Encoder can serialise arbitrary classes.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  /**
    * 参数
    */
  override var params: java.util.Map[String, Object] = _

  /**
    * 中文名
    */
  override var transformChinese: String = "四川缺失报表-日（疲劳）"

  /**
   * Set in open and passed with every DevOps start and end task message.
   */
  var namespace = ""

  /**
    * HBase表名
    */
  override var SINK_TABLE_NAME = ""
  /**
   * Both names are registered with createOrReplaceTempView, so a rerun in the same session
   * replaces the earlier view; monitorDayView is written by monitorDayStatistics and read by
   * orgDayStatistics.
   */
  val inputView: String = "inputView"
  val monitorDayView: String = "monitorDayView"

  private val log = LoggerFactory.getLogger(this.getClass)
  /**
   * These type codes are matched both in the RDD filter and in the SQL; accTireType alarms are
   * counted as CNT_ACC, while the other two are split into day and night counts.
   */
  val tireTypePlatform: Int = 79
  val accTireType: Int = 203
  val tireTypeTerminal: Int = 2
  /**
   * Column family used for every Put written here.
   */
  val fmy: Array[Byte] = "0".getBytes

  /**
    * 初始化参数和命名空间
    *
    */
  override def open(params: java.util.Map[String, Object]): Unit = {
    // getOrDefault yields "" when the key is absent; the prefix is added only for a non-null,
    // non-blank namespace that is not the default one.
    this.params = params
    namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
    if (null != namespace && !namespace.trim.equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT)
      && !namespace.trim.equals("")) SINK_TABLE_NAME = s"$namespace:$SINK_TABLE_NAME"
  }

  override def close(): Unit = {

  }

  /**
   * Writes its Puts directly through the sink, then returns an empty RDD with the monthly monitor
   * table name.
   */
  override def process(alarmRDD: RDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))], params: java.util.Map[String, Object]): (RDD[Put], String) = {

    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A04001, namespace)

    // 时间
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()

    // hBaseSink
    val sink = new HBaseSink()
    sink.open(params)

    val session = SparkSession.builder().getOrCreate()

    val schema = DataTypes.createStructType(AlarmReportWorkerUtil.getAlarmReportSchema)

    // time is now minus SOURCE_ADVANCE_DAY days, floored to the start of that day, so an advance
    // of 1 gives the start of yesterday; its epoch seconds tag every row and every row key.
    val timeSecond = time.getMillis / 1000
    // createDataFrame binds fields by position, so the Row order here must match
    // getAlarmReportSchema.
    val rowRDD = alarmRDD.flatMap(p => p._2._1.filter(a => a.getAlarmType == tireTypePlatform || a.getAlarmType == accTireType || a.getAlarmType == tireTypeTerminal).map(
      r => {
        val monitorInfo = p._2._2
        val startTime = new DateTime(r.getAlarmStartTime)

        // The final field uses a literal 9 before hour and minute, e.g. 05:07 becomes 90507 and
        // 21:59 becomes 92159, so the leading zero of early hours survives toInt and the values
        // compare as clock times.
        Row(monitorInfo.getGroupId, timeSecond, p._1.toString,
          monitorInfo.getMonitorName, monitorInfo.getGroupName, monitorInfo.getPlateColor, monitorInfo.getVehicleType,
          r.getAlarmStartTime, r.getAlarmEndTime,
          r.getMaxSpeed, r.getSpeedLimit, r.getSeverity,
          r.getAlarmStartLocation, r.getAlarmEndLocation,
          r.getSpeedTime, r.getAlarmType, startTime.toString("9HHmm").toInt)
      }))

    val sqlContext = session.sqlContext

    val overspeedDetailOrg = sqlContext.createDataFrame(rowRDD, schema)

    overspeedDetailOrg.createOrReplaceTempView(inputView)

    // Output tables are split by the report day's month, so all days of one month share a table.
    val tableSuffix = time.toString("yyyyMM")

    // Must run before orgDayStatistics, which reads the view this call registers.
    monitorDayStatistics(sink, timeSecond, sqlContext, SourceUtils.getHbaseTableNameWithNameSpace(params, SiChuanReport.tireMonitorDayYyyymm) + tableSuffix)
    orgDayStatistics(sqlContext, timeSecond, sink, SourceUtils.getHbaseTableNameWithNameSpace(params, SiChuanReport.tireOrgDayYyyymm) + tableSuffix)

    // Status 0 is sent once both sinks have returned.
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, 0, namespace)
    (session.sparkContext.emptyRDD[Put], SiChuanReport.tireMonitorDayYyyymm + tableSuffix)
  }

  private def monitorDayStatistics(sink: HBaseSink, timeSecond: Long, sqlContext: org.apache.spark.sql.SQLContext, outTable: String) = {
    // CNT_SUM counts all three fatigue types, and a null speed_time adds 0 to TIRE_TIME; e.g. two
    // platform alarms at 90507 and 91435 give CNT_NIGHT 1 and CNT_DAY 1.
    val overspeedRep = sqlContext.sql("select day,monitor_id,max(monitor_name) MONITOR_NAME,org_id ORG_ID,max(org_name) ORG_NAME,"
      + "max(PLATE_COLOR) PLATE_COLOR ,max(MONITOR_TYPE) VEHICLE_TYPE, "
      + "count(*) CNT_SUM , " //全部
      + s"count(case when alarm_type = $accTireType then 1 else null end) CNT_ACC ,"

      + s"count(case when alarm_type in ($tireTypePlatform , $tireTypeTerminal) " + " and alarm_start_hhmm between 90600 and 92159 then 1 else null end) CNT_DAY ," // 06:00-21:59

      + s"count(case when alarm_type in ($tireTypePlatform , $tireTypeTerminal) " + "and (alarm_start_hhmm < 90600 or alarm_start_hhmm >92159) then 1 else null end) CNT_NIGHT, " // 06:00-21:59 以外

      + "cast(sum((case when speed_time is null then 0 else speed_time end)) AS bigint) TIRE_TIME "
      + s"from $inputView " +
      "group by day,monitor_id,org_id")

    overspeedRep.createOrReplaceTempView(monitorDayView)

    // Encoded once and reused as the suffix of every row key.
    val timeSecondBytes = PhTypeUtil.toBytes(timeSecond, PhType.BIGINT)

    sink.output(getMonitorDayOutput(overspeedRep, timeSecondBytes), outTable)

    timeSecondBytes
  }

  private def orgDayStatistics(sqlContext: org.apache.spark.sql.SQLContext, timeSecond: Long, sink: HBaseSink, outputTable: String) = {
    val timeSecondBytes = PhTypeUtil.toBytes(timeSecond, PhType.BIGINT)

    // Rolls the per-monitor rows up per organization; CNT_MONITOR counts distinct monitors that
    // had at least one matching alarm that day.
    val overspeedRepOrg = sqlContext.sql(
      s"SELECT ORG_ID ,MAX(ORG_NAME) ORG_NAME,COUNT(DISTINCT MONITOR_ID) CNT_MONITOR, SUM(CNT_SUM) CNT_SUM, SUM(CNT_ACC) " +
        "CNT_ACC, SUM(CNT_DAY) CNT_DAY, SUM(CNT_NIGHT) CNT_NIGHT, SUM(TIRE_TIME) TIRE_TIME " +
        s"FROM $monitorDayView GROUP BY ORG_ID")

    sink.output(getOrgDayOutput(overspeedRepOrg, timeSecondBytes), outputTable)

  }

  private def getMonitorDayOutput(overspeedRep: DataFrame, timeSecondBytes: Array[Byte]): RDD[Put] = {

    overspeedRep.rdd.map(r => {
      // The monitor UUID bytes followed by the day seconds, so each monitor has one row per day
      // and a rerun for that day writes to the same key.
      val rowId = Bytes.add(UuidUtils.getBytesFromStr(r.getAs[String]("monitor_id")), timeSecondBytes)
      val put = new Put(rowId)

      put.addColumn(fmy, "MONITOR_NAME".getBytes, Bytes.toBytes(r.getAs[String]("MONITOR_NAME")))
      put.addColumn(fmy, "ORG_ID".getBytes, UuidUtils.getBytesFromStr(r.getAs[String]("ORG_ID")))
      put.addColumn(fmy, "ORG_NAME".getBytes, Bytes.toBytes(r.getAs[String]("ORG_NAME")))
      // VARCHAR: the value's string, an empty cell where the monitor has none.
      put.addColumn(fmy, "PLATE_COLOR".getBytes, PhTypeUtil.toBytes(r.getAs[Any]("PLATE_COLOR"), PhType.VARCHAR))
      put.addColumn(fmy, "VEHICLE_TYPE".getBytes, PhTypeUtil.toBytes(r.getAs[Any]("VEHICLE_TYPE"), PhType.VARCHAR))

      // SQL count yields Long; each value is narrowed to Int to fit an INTEGER cell.
      put.addColumn(fmy, "CNT_SUM".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_SUM").toInt, PhType.INTEGER))
      put.addColumn(fmy, "CNT_ACC".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_ACC").toInt, PhType.INTEGER))
      put.addColumn(fmy, "CNT_DAY".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_DAY").toInt, PhType.INTEGER))
      put.addColumn(fmy, "CNT_NIGHT".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_NIGHT").toInt, PhType.INTEGER))

      put.addColumn(fmy, "TIRE_TIME".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("TIRE_TIME").toInt, PhType.BIGINT))
      put
    })
  }

  private def getOrgDayOutput(overspeedRep: DataFrame, timeSecondBytes: Array[Byte]): RDD[Put] = {

    overspeedRep.rdd.map(r => {
      // Same key layout as the monitor rows, with the organization UUID in front.
      val rowId = Bytes.add(UuidUtils.getBytesFromStr(r.getAs[String]("ORG_ID")), timeSecondBytes)
      val put = new Put(rowId)

      put.addColumn(fmy, "ORG_NAME".getBytes, Bytes.toBytes(r.getAs[String]("ORG_NAME")))

      put.addColumn(fmy, "CNT_SUM".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_SUM").toInt, PhType.INTEGER))

      put.addColumn(fmy, "CNT_ACC".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_ACC").toInt, PhType.INTEGER))

      put.addColumn(fmy, "CNT_DAY".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_DAY").toInt, PhType.INTEGER))

      put.addColumn(fmy, "CNT_NIGHT".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_NIGHT").toInt, PhType.INTEGER))

      put.addColumn(fmy, "CNT_MONITOR".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("CNT_MONITOR").toInt, PhType.INTEGER))

      put.addColumn(fmy, "TIRE_TIME".getBytes, PhTypeUtil.toBytes(r.getAs[Long]("TIRE_TIME").toInt, PhType.BIGINT))
      put
    })
  }
}
