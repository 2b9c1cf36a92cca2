/*
 * Counts, for one day, the RISK rows that each handler marked with RESULT 2, split by alarm
 * category, and writes the totals to a table for that month. The load method opens a Phoenix JDBC
 * connection, reads the day's rows and adds up the counts per handler id in a HashMap. It then
 * upserts one row per handler in a single batch and commits. The Spark session is used only to
 * return an empty RDD, and the start of the day is kept in the mutable field time.
 */
package com.zw.service.source.newapi

/**
  * 报警误报统计
  * 输入：RISK
  * 输出：FALSE_ALARM_STATS_YYYYMM
  */

import java.sql.{Connection, ResultSet}
import java.util
import java.util.UUID

import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{FalseAlarmData, Positional}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession
import org.joda.time.DateTime
import org.slf4j.LoggerFactory
import com.zw.service.sink.newapi.HBaseSink
import org.apache.commons.lang3.StringUtils

class FalseAlarmStatsSource extends SourceNewAPI[Positional] {

  /**
   * Gives a Kryo-based Spark Encoder for any type that has a ClassTag, so Dataset code can encode
   * classes that have no built-in encoder.
   */
  implicit def kryoEncoder[A](implicit ct: reflect.ClassTag[A]): org.apache.spark.sql.Encoder[A] =
    org.apache.spark.sql.Encoders.kryo[A](ct)
  override val sourceChinese: String = "报警误报统计"
  private val log = LoggerFactory.getLogger(this.getClass)

  // 输入日表
  final private val DAY_INPUT_TABLE = "RISK"

  // 输出表名 前缀
  final private val DAY_SINK_TABLE = "FALSE_ALARM_STATS_"

  // 时间，年-月-日 时：分：秒
  var time: DateTime = _

  /**
    * 加载数据源
    *
    * @param ss     sparkSession
    * @param params 配置
    * @return 空RDD
    */
  override def load(ss: SparkSession,
                    params: util.Map[String, Object]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    var conn: Connection = null
    try {

      log.info("开始报警误报统计（日表），FALSE_ALARM_STATS")
      time = initTime(params)
      // The stored day is the start time in whole seconds, so a start of 1700000000000 ms is
      // written as 1700000000.
      val day = time.getMillis / 1000

      val sink = new HBaseSink
      sink.open(params)
      // The yyyyMM suffix chooses the monthly output table, so every day in a month writes to the
      // same table.
      val tableSuffix: String = time.toString("yyyyMM")

      val startTime = time.getMillis
      // BETWEEN includes both ends, so a row stamped exactly at endTime falls in this day and also
      // in the next one.
      val endTime = time.plusDays(1).getMillis
      val statement1 = {
        conn = SourceUtils.createPhoenixConn(params.get("phoenix.url").asInstanceOf[String], params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String])
        conn.createStatement
      }
      val dayInputTable = SourceUtils.getHbaseTableNameDot(params, DAY_INPUT_TABLE)
      // After format, each %% becomes a literal %, which gives LIKE patterns that pass a row if
      // TYPE contains 1, 2, 3, 4 or 6 anywhere.
      val sql1: String = "SELECT DEAL_PEOPLE_ID,DEAL_ID,DEAL_ORG_NAME,TYPE FROM %s WHERE WARNING_TIME BETWEEN %d AND %d AND RESULT = 2 " +
        "AND (TYPE LIKE '%%1%%' OR TYPE LIKE '%%2%%' OR TYPE LIKE '%%3%%' OR TYPE LIKE '%%4%%' OR TYPE LIKE '%%6%%') "

      val res1: ResultSet = statement1.executeQuery(sql1.format(dayInputTable, startTime, endTime))
      val statMap: util.HashMap[String, FalseAlarmData] = new util.HashMap[String, FalseAlarmData]
      while (res1.next) {
        val dealId = res1.getString("DEAL_PEOPLE_ID")

        // Rows with a blank handler id are skipped.
        if (StringUtils.isNotBlank(dealId)) {
          val dealName = res1.getString("DEAL_ID")
          val dealOrgName = res1.getString("DEAL_ORG_NAME")
          val alarmType = res1.getString("TYPE")

          // The first row for a handler creates its entry with the day and id; every later row
          // overwrites the name and organisation, so the last row read sets them.
          var data = statMap.get(dealId)

          if (data == null) {
            data = new FalseAlarmData
            data.setDay(day)
            data.setDealId(dealId)
            statMap.put(dealId, data)
          }

          data.setDealName(dealName)
          data.setDealOrgName(dealOrgName)

          if (StringUtils.isNotBlank(alarmType)) {
            // For example, TYPE "1,6,5" adds one to tired and one to intense driving and ignores
            // 5, while "12" passes the LIKE filter but splits into the token "12", which matches
            // no case.
            val typeArr: Array[String] = StringUtils.split(alarmType, ",")

            typeArr.foreach {
              case "1" => data.setTired(data.getTired + 1)
              case "2" => data.setDistraction(data.getDistraction + 1)
              case "3" => data.setException(data.getException + 1)
              case "4" => data.setCrash(data.getCrash + 1)
              case "6" => data.setIntenseDriving(data.getIntenseDriving + 1)
              case _ => // 不做任何处理
            }
          }
        }
      }

      statement1.close()

      val dayOutputTable = SourceUtils.getHbaseTableNameDot(params, DAY_SINK_TABLE + tableSuffix)
      // 写入报警误报统计数据

      val sql2: String =
        "UPSERT INTO %s(DAY,DEAL_ID,DEAL_NAME,DEAL_ORG_NAME,TIRED,DISTRACTION,EXCEPTION,CRASH,INTENSE_DRIVING) " +
          "VALUES(?,?,?,?,?,?,?,?,?)"

      val statement2 = conn.prepareStatement(sql2.format(dayOutputTable))

      // Each handler becomes one batched row, and if setting one handler's parameters fails, that
      // handler is logged and left out while the others are still written.
      statMap.values().toArray.foreach { data => {
        val v = data.asInstanceOf[FalseAlarmData]
        try {
          statement2.setLong(1, v.getDay)
          statement2.setBytes(2, UuidUtils.getBytesFromStr(v.getDealId))
          statement2.setString(3, v.getDealName)
          statement2.setString(4, v.getDealOrgName)
          statement2.setInt(5, v.getTired)
          statement2.setInt(6, v.getDistraction)
          statement2.setInt(7, v.getException)
          statement2.setInt(8, v.getCrash)
          statement2.setInt(9, v.getIntenseDriving)
          statement2.addBatch()
        }
        catch {
          case e: Exception =>
            log.error("报警误报统计存储异常:ID" + v.getDealId + ":异常原因：" + e)
        }
      }
      }
      // Rows reach the table only here and at the commit, and a failure at either point goes to
      // the outer catch.
      statement2.executeBatch()
      conn.commit()
      statement2.close()
      log.info("结束报警误报统计（日表），FALSE_ALARM_STATS")
    } catch {
      // Any failure is logged and thrown on, so the task fails. On success the method returns an
      // empty RDD, because the results go straight to the table rather than through the RDD.
      case e: Exception =>
        log.error("报警误报统计算法异常！", e)
        throw e
    } finally {
      if (conn != null) conn.close()
    }
    ss.sparkContext.emptyRDD
  }

}
