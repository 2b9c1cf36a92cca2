/*
 * Builds a daily per-vehicle report of time spent outside the registered province. It reads
 * time-sorted track points from Spark and writes HBase Puts into a monthly table. `open` must run
 * before `process`, because `open` sets the namespace that both the sink table name and the task
 * messages use. `process` sends each vehicle through `outAreaReport`, which filters points and
 * decides the result, and then through `outAreaPut`, which encodes the row. Failures in either
 * stage are counted in a shared accumulator and dropped rather than failing the job.
 */
package com.zw.service.transform.newapi

import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.DevopsConstant
import com.zw.conf.GatherKeys.{HBASE_NAME_SPACE, HBASE_NAME_SPACE_DEFAULT, REDIS_HOST, REDIS_HOSTS, REDIS_PWD, SOURCE_ADVANCE_DAY}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.domain.reportManagement.OutAreaReport
import com.zw.platform.util.common.UuidUtils
import com.zw.service.conf.ConfKeys.COLUMN_FAMILY
import com.zw.service.entity.PhType.{BIGINT, INTEGER}
import com.zw.service.util.DevOpsUtil.{pushEndTaskMessage, pushStartTaskMessage}
import com.zw.service.util.PhTypeUtil.toBytes
import com.zw.service.util.RedisUtil.{initConf, poolInit}
import com.zw.service.entity.Positional
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders}
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}
import java.util.ArrayList
import java.util.{List => jList}
import java.util.{Map => jMap}

import org.apache.commons.lang3.StringUtils

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

/**
  * 轨迹-区域统计中出区划累计时长
  */
class OutAreaTotalTimeReportTransform extends TransformNewAPI[Positional] {

  override var params: java.util.Map[String, Object] = _
  override var transformChinese = "出区划累计时长"
  /**
    * 默认时间周期为月
    */
  override var SINK_TABLE_NAME: String = "LEAVE_AREA_TIME_REPORT_"
  /**
   * Holds the HBase namespace read in `open`; it stays empty until then and is also passed to the
   * start and end task messages.
   */
  var namespace: String = ""

  private val COLUMN_LEAVE_AREA_TIME = "LEAVE_AREA_TIME".getBytes
  private val COLUMN_IS_OUT = "IS_OUT".getBytes

  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  /**
   * Supplies a Kryo-based Spark `Encoder` for any type that has a `ClassTag`, so Dataset
   * operations need no case-class encoders.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  override def open(params: jMap[String, Object]): Unit = {

    this.params = params
    namespace = params.getOrDefault(HBASE_NAME_SPACE, "").asInstanceOf[String]
    // The table name gets the "namespace:" prefix only when the namespace is non-null, not blank
    // and not the default namespace. Because `SINK_TABLE_NAME` is mutated in place, every call to
    // `open` adds a prefix.
    if (null != namespace && !namespace.trim().equalsIgnoreCase(HBASE_NAME_SPACE_DEFAULT) && "" != namespace.trim()) {
      SINK_TABLE_NAME = namespace + ":" + SINK_TABLE_NAME
    }
  }

  override def close(): Unit = {}

  /**
    * 创建到redis的连接
    *
    * @param params 相关参数
    */
  def createRedisConn(params: jMap[String, Object]) {
    val redistHost = params.get(REDIS_HOSTS).asInstanceOf[String]
    val redistPass = params.get(REDIS_PWD).asInstanceOf[String]
    val host = params.get(REDIS_HOST).asInstanceOf[String]
    // Each of the three Redis settings must be present before the connection config and pool are
    // built; `require` throws `IllegalArgumentException` otherwise.
    require(redistHost != null, "参数:redis.hosts不能为空.")
    require(redistPass != null, "参数:redis.password不能为空.")
    require(host != null && host != "", "参数:redis.host不能为空")
    initConf(redistHost, redistPass, host)
    poolInit(host)
  }

  override def process(positonalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))], params: jMap[String, Object]): (RDD[Put], String) = {

    // 开始执行统计时间
    val taskEntity = pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A01009, namespace)
    // Counts failed vehicles across both stages on the executors. The count only fills once an
    // action runs on `outRDD`.
    val errorNum = positonalRDD.sparkContext.longAccumulator

    // Shifts to the statistics day by going back `SOURCE_ADVANCE_DAY` days and flooring to
    // midnight. For example, a run on the first of a month with an advance of 1 lands on the last
    // day of the previous month, so that month's table suffix is chosen.
    val time = new DateTime()
      .plusDays(-1 * params.get(SOURCE_ADVANCE_DAY).asInstanceOf[Int])
      .dayOfYear().roundFloorCopy()

    val outRDD = positonalRDD
      .map(vcIdData => {
        try {
          // Points are sorted by `vtime` ascending, which lets `outAreaReport` take the last
          // out-of-province point as the latest one.
          outAreaReport(vcIdData._1, vcIdData._2._1.toList.sortBy(_.getVtime).asJava, vcIdData._2._2)
        } catch {
          case e: Exception =>
            errorNum.add(1)
            log.error(vcIdData._1 + " 数据异常", e)
            // Returning null drops the vehicle in the filter that follows. Null is also what
            // `outAreaReport` returns for vehicles it does not count.
            null
        }
      })
      .filter(_ != null)
      .map(out => {
        try {
          outAreaPut(out, time)
        } catch {
          case e: Exception =>
            errorNum.add(1)
            log.error(transformChinese + "异常:ID" + UuidUtils.getUUIDFromBytes(out.getMonitorId) + ":异常原因：" + e)
            null
        }
      }).filter(_ != null)

    log.info("+++完成" + transformChinese + "统计")
    // 结束统计
    pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace, outRDD)
    (outRDD, SINK_TABLE_NAME + time.toString("yyyyMM"))
  }

  /**
    * 一辆车当天是否到过注册省份及最后一次在省外的时间(位置数据按时间排序)，不统计时返回null
    */
  def outAreaReport(vcId: UUID, pList: jList[Positional], monitorInfo: MonitorInfo): OutAreaReport = {
          // Only monitor type "0" with a non-blank registered province is counted; any other
          // vehicle yields null.
          val monitorType = monitorInfo.getMonitorType.toString
          val monitorProvince = monitorInfo.getProvince
          //判断车辆注册区域是行政区划
          if (!"0".equals(monitorType) || StringUtils.isBlank(monitorProvince)) {
            null
          } else {
            val validData = new ArrayList[Positional]()

            //过滤经纬度和时间为0的点,并且轨迹点省份不能为空
            pList.asScala.foreach(positional => {
              val longtitude = positional.getLongtitude
              val latitude = positional.getLatitude
              val vTime = positional.getVtime
              val locationProvince = positional.getProvince
              // A point is kept only if longitude and latitude are non-blank and not "0" or "0.0",
              // `vtime` is non-zero, and its province is non-blank.
              if (StringUtils.isNotBlank(longtitude) && StringUtils.isNotBlank(latitude) && !"0".equals(longtitude)
                && !"0".equals(latitude) && !"0.0".equals(longtitude) && !"0.0".equals(latitude) && vTime != 0
                && StringUtils.isNotBlank(locationProvince)) {
                positional.setVtime(vTime)
                positional.setProvince(locationProvince)
                validData.add(positional)
              }
            })

            // 转换成新式省份
            validData.asScala.foreach(p => {
              var prov = p.getProvince
              // Maps the two traditional-script province names to their simplified forms so they
              // compare equal to the registered province.
              if ("香港特別行政區" == prov){
                prov = "香港特别行政区"
              }else if("澳門特別行政區" == prov){
                prov = "澳门特别行政区"
              }
              p.setProvince(prov)
            })

            if (validData.size() == 0) {
              null
            } else {
              val outAreaReport = new OutAreaReport()
              outAreaReport.setMonitorId(UuidUtils.getBytesFromUUID(vcId))
              // `IsOut` is 1 when at least one valid point lies inside the registered province,
              // and 0 when none do.
              if (validData.asScala.exists(p => monitorProvince == p.getProvince)) {
                outAreaReport.setIsOut(1)
              } else {
                outAreaReport.setIsOut(0)
              }
              val outList = validData.asScala.filter(p => monitorProvince != p.getProvince)
              // `OutTime` is the `vtime` of the latest point outside the registered province, or 0
              // when every valid point is inside it.
              outAreaReport.setOutTime(if (outList.size == 0) {
                0L
              } else {
                outList.last.getVtime
              })
              outAreaReport
            }
          }
  }

  /**
    * 出区划统计的hbase行，行键为车辆id+统计日
    */
  def outAreaPut(out: OutAreaReport, time: DateTime): Put = {
          val monitorId = out.getMonitorId
          // The row key is the monitor ID bytes followed by the statistics day's midnight in epoch
          // seconds as a BIGINT. A vehicle therefore gets one row per day, and a rerun for the
          // same day overwrites that row.
          val row = Bytes.add(monitorId, toBytes(time.getMillis / 1000, BIGINT))
          val put = new Put(row)
          put.addColumn(COLUMN_FAMILY, COLUMN_LEAVE_AREA_TIME, toBytes(out.getOutTime, BIGINT))
          put.addColumn(COLUMN_FAMILY, COLUMN_IS_OUT, toBytes(out.getIsOut, INTEGER))

          put
  }
}
