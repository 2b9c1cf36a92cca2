/*
 * Builds daily route-deviation statistics from alarm records and writes them to HBase at two
 * levels: one row per monitored object and one row per org. `process` keeps only the three alarm
 * types named by the constants below and turns each alarm into a Spark Row. It registers those
 * rows as `inputView`, then aggregates per monitor into `monitorDayView` and re-aggregates that
 * view per org. Both result sets go out as HBase puts through one HBaseSink, into tables whose
 * names end in the month of the day being counted. `open` must run first so that `params` and the
 * table prefix are set.
 */
package com.zw.service.transform.newapi.sichuan.report

import java.util
import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{AlarmSourceEntity, PhType}
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.{AlarmReportWorkerUtil, PhTypeUtil}
import com.zw.ws.common.tablename.SiChuanReport
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql._
import org.apache.spark.sql.types._
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.reflect.ClassTag
/**
  * Description:
  * 路线偏离统计日表
  *  @source ALARM
  */
class LineDeviateTransform extends TransformNewAPI[AlarmSourceEntity] {

  override var params: util.Map[String, AnyRef] = _

  override var transformChinese: String = "路线偏离统计日表"

  var namespace = ""

  override var SINK_TABLE_NAME: String = ""

  val inputView = "inputView"

  val monitorDayView = "monitorDayView"

  private val log: Logger = LoggerFactory.getLogger(this.getClass)
  /**
   * Alarm type codes kept by `process`; the SQL in `monitorDayStatistics` uses them to split the
   * counts.
   */
  val lineDeviate = 23
  val notFollowPlatform = 147
  val lineDeviatePlatform = 75
  /**
   * Column family used by every put this class builds.
   */
  val fmy = "0".getBytes()

  /**
   * Lets any implicit Encoder lookup in this class resolve to a Kryo-serialized encoder.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] =
    Encoders.kryo[A](ct)

  override def open(params: util.Map[String, AnyRef]): Unit = {
    this.params = params
    // A namespace that is null, blank or the default adds no prefix; any other value is joined to
    // `SINK_TABLE_NAME` with a colon.
    namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
    if (namespace != null && !namespace.trim.equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT) && !namespace.trim.equals("")) {
      SINK_TABLE_NAME = namespace + ":" + SINK_TABLE_NAME
    }
  }

  /**
    * 统计路线偏离相关报警，按监控对象和企业分别写入日统计表
    */
  override def process(alarmRDD: RDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))],
              params: util.Map[String, AnyRef]):(RDD[Put],String) = {
    log.info(s"开始${transformChinese}统计")
    val session: SparkSession = SparkSession.builder().getOrCreate()
    try {
      val schema: StructType = DataTypes.createStructType(AlarmReportWorkerUtil.getAlarmReportSchema)
      // The statistics day is today minus `SOURCE_ADVANCE_DAY` days, floored to midnight, so a
      // value of 1 gives yesterday 00:00. If the key is missing, the cast of null gives 0, which
      // means today.
      val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
      val timeSecond = time.getMillis / 1000
      val rowRDD = alarmRDD.flatMap(p => {
        // Alarms of any other type are dropped, so a monitor with none of the three types produces
        // no rows.
        p._2._1.filter(a => a.getAlarmType == lineDeviate || a.getAlarmType == notFollowPlatform || a.getAlarmType==lineDeviatePlatform)
          .map(r => {
            getMonitorRow(p._2._2, r, p._1.toString, timeSecond)
          })
      })
      val sqlContext: SQLContext = session.sqlContext

      // `createDataFrame` matches Row fields to the schema by position, so `getMonitorRow` must
      // emit values in the schema's column order.
      sqlContext.createDataFrame(rowRDD, schema).createOrReplaceTempView(inputView)
      val sink = new HBaseSink
      sink.open(params)
      val tableSuffix: String = time.toString("yyyyMM")
      // This call must come before `orgDayStatistics`, because it registers `monitorDayView`,
      // which the org query reads.
      monitorDayStatistics(sink, timeSecond, sqlContext,
        SourceUtils.getHbaseTableNameWithNameSpace(params,SiChuanReport.lineMonitorDayYyyymm)+tableSuffix )
      orgDayStatistics(sqlContext, timeSecond, sink,
        SourceUtils.getHbaseTableNameWithNameSpace(params,SiChuanReport.lineOrgDayYyyymm)+tableSuffix )
    } catch {
      // Failures are logged and thrown on; any puts already written stay.
      case e: Exception =>
        log.error("路线偏离统计（日表）算法异常！", e)
        // Rethrowing after logging lets the caller see the failure. Any puts already sent by the
        // sink are not rolled back.
        throw e
    }
    log.info(s"完成${transformChinese}统计")
    (session.sparkContext.emptyRDD[Put],SiChuanReport.lineMonitorDayYyyymm)
  }

  /**
    * 获取对应的row
    *
    * @param monitorInfo 监控对象组装信息
    * @param r           报警数据
    * @param monitorId   监控对象id
    * @param timeSecond  时间对应秒数
    * @return 返回row
    */
  private def getMonitorRow(monitorInfo: MonitorInfo, r: AlarmSourceEntity, monitorId: String, timeSecond: Long) = {
    // The alarm start time is encoded as "9HHmm" parsed to an int: 08:05 becomes 90805. The
    // leading 9 keeps the leading zero of the hour, which `toInt` would otherwise drop.
    val startTime = new DateTime(r.getAlarmStartTime)
    Row(monitorInfo.getGroupId, timeSecond, monitorId, monitorInfo.getMonitorName, monitorInfo.getGroupName, monitorInfo.getPlateColor,
      monitorInfo.getVehicleType, r.getAlarmStartTime, r.getAlarmEndTime, r.getMaxSpeed, r.getSpeedLimit, r.getSeverity, r.getAlarmStartLocation,
      r.getAlarmEndLocation, r.getSpeedTime, r.getAlarmType, startTime.toString("9HHmm").toInt)
  }

  /**
    * 维度到车的统计
    *
    * @param sink       hBaseSink
    * @param timeSecond 当前计算的时间
    * @param sqlContext sql上下文
    * @param outTable   输出表名
    */
  private def monitorDayStatistics(sink: HBaseSink, timeSecond: Long, sqlContext: SQLContext,outTable:String): Array[Byte] = {
    // `CNT_SUM` counts every kept alarm. `CNT_FOLLOW` counts `notFollowPlatform` alarms and
    // `CNT_DEVIATE` counts the other two types. Because of the filter in `process`, `CNT_SUM`
    // equals `CNT_FOLLOW` plus `CNT_DEVIATE`. Example: alarms of types 23, 75 and 147 give
    // `CNT_SUM` 3, `CNT_DEVIATE` 2 and `CNT_FOLLOW` 1. The `max()` calls pick one value for
    // attributes that the group key does not fix.
    val monitorDaySql =
      s"select day,monitor_id,max(monitor_name) MONITOR_NAME,max(org_id) ORG_ID,max(org_name) ORG_NAME," +
        s"max(PLATE_COLOR) PLATE_COLOR ,max(MONITOR_TYPE) VEHICLE_TYPE, " +
        s"count(*) CNT_SUM, " +
        s"count(case when alarm_type = $notFollowPlatform then 1 else null end) CNT_FOLLOW," +
        s"count(case when alarm_type in ($lineDeviate, $lineDeviatePlatform) then 1 else null end) CNT_DEVIATE " +
        s"from $inputView " +
        "group by day,monitor_id"
    val monitorData = sqlContext.sql(monitorDaySql)
    monitorData.createOrReplaceTempView(monitorDayView)
    val timeSecondBytes = PhTypeUtil.toBytes(timeSecond, PhType.BIGINT)
    val out = getMonitorDayOutput(monitorData, timeSecondBytes)
    sink.output(out, outTable)
    timeSecondBytes
  }

  /**
    * 按时间每个企业插入一条统计数据
    *
    * @param sqlContext  sql上下文
    * @param timeSecond  统计日零时对应秒数
    * @param sink        hBaseSink
    * @param outputTable 输出表名
    */
  private def orgDayStatistics(sqlContext: SQLContext, timeSecond: Long, sink: HBaseSink,outputTable:String): Unit = {
    val timeSecondBytes: Array[Byte] = PhTypeUtil.toBytes(timeSecond, PhType.BIGINT)
    // Sums the per-monitor counts for each org. `CNT_MONITOR` counts distinct monitors that had at
    // least one kept alarm that day.
    val orgSql =
      "SELECT ORG_ID ,MAX(ORG_NAME) ORG_NAME,COUNT(DISTINCT MONITOR_ID) CNT_MONITOR, SUM(CNT_SUM) CNT_SUM, SUM(CNT_DEVIATE) CNT_DEVIATE, SUM(CNT_FOLLOW) CNT_FOLLOW " +
        s"FROM $monitorDayView " +
        "GROUP BY ORG_ID"
    val orgData: DataFrame = sqlContext.sql(orgSql)
    sink.output(getOrgDayOutput(orgData, timeSecondBytes), outputTable)
  }

  /**
    * 获取分组插入的put数据
    *
    * @param orgData         分组数据
    * @param timeSecondBytes 对应时间字节
    * @return put数据
    */
  private def getOrgDayOutput(orgData: DataFrame, timeSecondBytes: Array[Byte]): RDD[Put] = {
    orgData.rdd.map(r => {
      // The row key is the org id's UUID bytes followed by the encoded day seconds. This gives one
      // row per org per day, and a rerun for the same day targets the same row.
      val rowId: Array[Byte] = Bytes.add(UuidUtils.getBytesFromStr(r.getAs[String]("ORG_ID")), timeSecondBytes)
      val put = new Put(rowId)
      put.addColumn(fmy, "ORG_NAME".getBytes, Bytes.toBytes(r.getAs[String]("ORG_NAME")))
      put.addColumn(fmy, "CNT_SUM".getBytes, PhTypeUtil.toBytes(r.getAs("CNT_SUM"), PhType.INTEGER))
      put.addColumn(fmy, "CNT_DEVIATE".getBytes, PhTypeUtil.toBytes(r.getAs("CNT_DEVIATE"), PhType.INTEGER))
      put.addColumn(fmy, "CNT_FOLLOW".getBytes, PhTypeUtil.toBytes(r.getAs("CNT_FOLLOW"), PhType.INTEGER))
      put.addColumn(fmy, "CNT_MONITOR".getBytes, PhTypeUtil.toBytes(r.getAs("CNT_MONITOR"), PhType.INTEGER))
      put
    })
  }

  /**
    * 获取按车分组的put
    *
    * @param monitorData     车分组后数据
    * @param timeSecondBytes 对应时间字节
    * @return put数据
    */
  private def getMonitorDayOutput(monitorData: DataFrame, timeSecondBytes: Array[Byte]): RDD[Put] = {
    monitorData.rdd.map(r => {
      // Same key layout as the org rows, but built from the monitor id, so each monitor gets one
      // row per day.
      val rowId = Bytes.add(UuidUtils.getBytesFromStr(r.getAs[String]("monitor_id")), timeSecondBytes)
      val put = new Put(rowId)
      put.addColumn(fmy, "MONITOR_NAME".getBytes, PhTypeUtil.toBytes(r.getAs("MONITOR_NAME"), PhType.VARCHAR))
      put.addColumn(fmy, "ORG_ID".getBytes, PhTypeUtil.toBytes(r.getAs("ORG_ID"), PhType.VARCHAR))
      put.addColumn(fmy, "ORG_NAME".getBytes, PhTypeUtil.toBytes(r.getAs("ORG_NAME"), PhType.VARCHAR))
      // The plate colour is encoded as INTEGER and the other descriptive fields as VARCHAR. The
      // count columns use INTEGER even though the SQL counts are longs.
      put.addColumn(fmy, "PLATE_COLOR".getBytes, PhTypeUtil.toBytes(r.getAs("PLATE_COLOR"), PhType.INTEGER))
      put.addColumn(fmy, "VEHICLE_TYPE".getBytes, PhTypeUtil.toBytes(r.getAs("VEHICLE_TYPE"), PhType.VARCHAR))
      put.addColumn(fmy, "CNT_SUM".getBytes, PhTypeUtil.toBytes(r.getAs("CNT_SUM"), PhType.INTEGER))
      put.addColumn(fmy, "CNT_DEVIATE".getBytes, PhTypeUtil.toBytes(r.getAs("CNT_DEVIATE"), PhType.INTEGER))
      put.addColumn(fmy, "CNT_FOLLOW".getBytes, PhTypeUtil.toBytes(r.getAs("CNT_FOLLOW"), PhType.INTEGER))
      put
    })
  }

  /**
   * This class keeps no open resources of its own, so there is nothing to release.
   */
  override def close(): Unit = {

  }

}
