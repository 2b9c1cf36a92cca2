/*
 * Counts, per monitored object, the risk events with either of two event IDs that fall in the
 * one-day window starting at the configured time, and upserts one row per counted object into a
 * daily stats table named by that month. The counts are read over a Phoenix JDBC connection into a
 * driver-side map; the monitor RDD is then collected to the driver and looked up in that map to
 * add each object's static details. All work is a side effect of load, which returns an empty RDD
 * or throws.
 */
package com.zw.service.source.newapi

import java.sql.Connection
import java.util
import java.util.UUID
import java.util.UUID.fromString

import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.Positional
import com.zw.service.sink.newapi.HBaseSink
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.joda.time.DateTime

import scala.reflect.ClassTag
import org.slf4j.{Logger, LoggerFactory}

/**
  * 终端失效统计
  */
class TerminalFailureStatsSource extends SourceNewAPI[Positional] {
  /**
   * Supplies a Kryo-based Encoder for any type with a ClassTag, for types Spark has no built-in
   * encoder for.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] =
    Encoders.kryo[A](ct)

  private val log: Logger = LoggerFactory.getLogger(this.getClass)
  final private val DAY_INPUT_TABLE = "RISK_EVENT" //day表输入：hbase风险事件表
  final private val DAY_SINK_TABLE = "TERMINAL_FAILURE_STATS_" //day表输出：hbase终端失效统计表(日表)
  final private val FAMILY: Array[Byte] = "0".getBytes //列簇

  /**
   * Set by load from params and shared by the window bounds, the DAY key and the table suffix.
   */
  var time: DateTime = _

  override val sourceChinese: String = "终端失效统计"

  /**
    * 加载数据源
    *
    * @param ss     sparkSession
    * @param params 参数
    * @return RDD
    */
  override def load(ss: SparkSession, params: util.Map[String, Object]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    import ss.implicits._
    var conn: Connection = null

    /**
      * 日表
      */
    try {
      log.info("开始终端失效统计（日表），TERMINAL_FAILURE_STATS")
      time = initTime(params) //获取时间
      // The DAY key is in epoch seconds, while the query window below uses milliseconds.
      val day = time.getMillis / 1000
      //获取hbase输出对象
      val sink = new HBaseSink
      sink.open(params)
      //后缀——年月（yyyyMM）
      val tableSuffix = time.toString("yyyyMM")
      //车辆静态信息rdd，监控对象ID->监控对象信息
      val monitorRdd: RDD[(UUID, MonitorInfo)] = SourceUtils.getMonitorRDD(params, ss)
      // With no monitor RDD nothing is queried or written, and load still returns an empty RDD.
      if (monitorRdd != null) {
        val startTime = time.getMillis
        // The window runs from time up to, not including, the same instant one day later, so an
        // event at midnight counts for the day it starts.
        val endTime = time.plusDays(1).getMillis
        conn = SourceUtils.createPhoenixConn(
          params.get("phoenix.url").asInstanceOf[String], params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String])
        val statement = conn.createStatement()
        //风险事件表
        val dayInputTable = SourceUtils.getHbaseTableNameDot(params, DAY_INPUT_TABLE)
        val selectSql = "SELECT VEHICLE_ID monitorId,COUNT(1) failureNum FROM %s " +
          "WHERE TIME >= %d AND TIME < %d AND EVENT_ID IN ('296514', '296519') " +
          "GROUP BY VEHICLE_ID"
        // The bounds are boxed as java.lang.Long so that %d can format them.
        val res = statement.executeQuery(selectSql.format(dayInputTable, startTime: java.lang.Long, endTime: java.lang.Long))
        val statMap = new util.HashMap[UUID, Integer]()
        // A monitor ID that is not a valid UUID throws here and fails the whole run through the
        // outer catch.
        while (res.next()) statMap.put(fromString(res.getString("monitorId")), res.getInt("failureNum"))
        statement.close()
        val dayOutputTable = SourceUtils.getHbaseTableNameDot(params, DAY_SINK_TABLE + tableSuffix)
        val upsertSql = "UPSERT INTO %s(DAY,MONITOR_ID,MONITOR_NAME,DEVICE_NUMBER," +
          "TERMINAL_MANUFACTURER,ORG_NAME,DEVICE_TYPE,TERMINAL_TYPE,FAILURE_NUM) VALUES(?,?,?,?,?,?,?,?,?)"
        //预编译sql
        val upsertStatement = conn.prepareStatement(upsertSql.format(dayOutputTable))
        // Objects with no entry in statMap are skipped, so only objects with at least one matching
        // event get a row.
        monitorRdd.collect.foreach(v => {
          try {
            val failureNum = statMap.get(v._1)
            if (failureNum != null) { //风险事件表有分组结果
              val m = v._2
              upsertStatement.setLong(1, day)
              upsertStatement.setObject(2, UuidUtils.getBytesFromUUID(v._1))
              upsertStatement.setString(3, m.getMonitorName)
              upsertStatement.setString(4, m.getDeviceNumber)
              upsertStatement.setString(5, m.getTerminalManufacturer)
              upsertStatement.setString(6, m.getGroupName)
              // A failing conversion here is caught below, so addBatch is never reached and only
              // that object is left out.
              upsertStatement.setInt(7, m.getDeviceType.toInt)
              upsertStatement.setString(8, m.getTerminalType)
              upsertStatement.setInt(9, failureNum)
              upsertStatement.addBatch()
            }
          } catch {
            case e: Exception => log.error("终端失效统计存储异常:ID" + v._1.toString() + ":异常原因：" + e)
          }
        })
        // The whole batch is sent and committed once, after every object has been processed.
        upsertStatement.executeBatch()
        conn.commit()
        upsertStatement.close()
        log.info("结束终端失效统计（日表），TERMINAL_FAILURE_STATS")
      }
    } catch {
      // Any failure is logged and thrown on, so the task fails.
      case e: Exception =>
        log.error("终端失效统计算法异常！", e)
        throw e
    } finally {
      // The connection is closed on both success and failure.
      if (conn != null) conn.close()
    }
    ss.sparkContext.emptyRDD
  }
}
