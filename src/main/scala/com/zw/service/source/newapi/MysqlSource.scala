/*
 * Builds one daily summary row per monitored vehicle from unioned position and alarm data and
 * appends the rows to the MySQL table zw_s_orgnization_alarms. load fixes the shared time field
 * from the parameters, moved back by beforeDay days, and optionally deletes rows already stored
 * for that time. It then passes the union RDD to handleDynamicMonitorData, which folds each
 * vehicle's positions and alarms into a DynamicMonitorInfo, turns it into a Row via createRow and
 * writes over JDBC. The returned RDD is empty; the table write is the real output.
 */
package com.zw.service.source.newapi

import java.util.{Objects, UUID}

import com.zw.api.newapi.{SourceNewAPI}
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.{MonitorInfo, VehicleInfo}
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity._
import com.zw.service.util.DevOpsUtil
import com.zw.sql.SqlSchema
import com.zw.util.AlarmTypeUtil
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, Row, SaveMode, SparkSession}
import org.joda.time.DateTime
import org.slf4j.Logger
import org.slf4j.LoggerFactory

import scala.reflect._

class MysqlSource extends SourceNewAPI[Positional] {
  /**
   * Kryo encoder for any type with a ClassTag, so Dataset.map calls below can return Java beans or
   * tuples of them without a bean encoder.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  private val log: Logger = LoggerFactory.getLogger(this.getClass)
  private val COL_FAMLILY: Array[Byte] = "0".getBytes

  /**
    * 源数据的中文名
    */
  override val sourceChinese: String = "从mysql读数据"

  /**
    * 统计时间
    */
  var time: DateTime = _

  /**
    * 根据参数得到HBase命名空间前缀，默认命名空间时为空
    *
    */
  private def getHbaseNameSpacePrefix(params: java.util.Map[String, Object]): String = {
    // The namespace parameter must be present, since equalsIgnoreCase is called on it; the default
    // namespace gives "", while a name such as ns gives "ns:".
    if (params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String].equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT)) {
      ""
    } else {
      params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String] + ":"
    }
  }

  /**
   * beforeDay 0 keeps the time from initTime unshifted.
   */
  override def load(sparkSession: SparkSession,
                    params: java.util.Map[String, Object]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    load(0, sparkSession, params)
  }

  /**
    * 统计动态报表信息并写入mysql
    *
    * @param ss sparkSession的对象
    */
  def load(beforeDay: Int,
           ss: SparkSession,
           params: java.util.Map[String, Object]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    log.info("开始统计动态报表信息，zw_s_orgnization_alarms")
    try {
      val namespace = params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String]

      // 推送开始任务消息到监控
      val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A05001, namespace)

      time = initTime(params)
      // With beforeDay 2, the statistics time moves back two days.
      time = time.plusDays(-1 * beforeDay)
      log.info(s"+++${sourceChinese}离线数据处理:${time.toString("yyyy-MM-dd HH:mm:ss")}")
      val jdbcProp = SourceUtils.initMysqlProp(params)
      val mysqlUrl = params.get("mysql.url").asInstanceOf[String]
      val unionRdd = SourceUtils.getUnionData(ss, params)
      // The stored value must be a Boolean for the cast; an absent key means existing rows are
      // kept.
      val deleteFlag = params.getOrDefault("delete.history.data", java.lang.Boolean.FALSE).asInstanceOf[Boolean]
      if (deleteFlag) {
        val connection = SourceUtils.getMysqlConn(params).getConnection
        val statement = connection.createStatement()
        // Seconds, the same unit handleDynamicMonitorData writes into the time column, so the
        // delete hits exactly the rows this run produces; 1700000000000 ms becomes 1700000000.
        val handleTime = time.getMillis / 1000
        statement.execute(s"delete from zw_s_orgnization_alarms where time = '${handleTime}' ")
        statement.close()
        connection.close()
      }
      // Must run after time is set, because the map closure inside reads the time field.
      handleDynamicMonitorData(mysqlUrl, jdbcProp, unionRdd)
      // 推送结束任务消息到监控
      DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, 0, namespace)
    }
    catch {
      // Failures are logged and thrown on; the end-task message is then never pushed.
      case e: Exception =>
        log.error("统计动态报表信息异常", e)
        throw e
    }
    log.info("结束统计动态报表信息，zw_s_orgnization_alarms")
    // Callers always get an empty RDD from this source.
    ss.sparkContext.emptyRDD
  }

  /**
    * 统计并保存分组的动态监控信息
    */
  def handleDynamicMonitorData(mysqlUrl: String,
                               jdbcProp: java.util.Properties,
                               unionRdd: RDD[(UUID, ((Iterable[Positional], MonitorInfo), Option[(Iterable[AlarmSourceEntity], MonitorInfo)]))]): Unit = {
    // Per vehicle key, v._2._1._1 holds the positions and v._2._2 the optional alarms with their
    // monitor info.
    val saveRows = unionRdd.map(v => {
      val info = new DynamicMonitorInfo()
      info.setTime(time.getMillis / 1000)
      // vid and posFirst come from the first position in iteration order, while posLast and oid
      // are overwritten by each position, so the last one wins.
      v._2._1._1.toList.foreach(p => {
        if (info.getVid == null) {
          info.setVid(UuidUtils.getUUIDFromBytes(p.getVehicleId).toString)
        }
        if (info.getPosFirst == null) {
          info.setPosFirst(p.getVtime)
        }
        info.setPosLast(p.getVtime)
        info.setOid(p.getGroupId)
      })
      // The Option yields zero or one element; with no alarms, every counter keeps the value
      // DynamicMonitorInfo starts with.
      v._2._2.toList.foreach(e => {
        e._1.foreach(a => {
          var flag = true
          // Types outside the listed groups set flag to false, so they add to no category and not
          // to alarmAll.
          a.getAlarmType match {
            // 综合报警
            case 0 | 18 | 19 | 20 | 21 | 22 | 24 | 25 | 26 | 27 | 28 | 31 | 2011 | 2012 | 2111 | 2112 | 2211 | 2212 =>
              info.setAlarmOther(info.getAlarmOther + 1)
            // 超速
            case 1 | 164 => info.setAlarmSpeed(info.getAlarmSpeed + 1)
            // 疲劳
            case 2 => info.setAlarmTired(info.getAlarmTired + 1)
            // 偏离，预警
            case 23 => info.setAlarmLine(info.getAlarmLine + 1)
            case 77 | 7702 | 7703 => info.setAlarmDawn(info.getAlarmDawn + 1)
            case 12611 | 12612 | 12613 | 12614 | 12615 | 12616 | 12617 | 12618 | 12619 | 12620 | 12621 | 12622 | 12623 | 12624 | 12625 | 12626 | 12627 | 12628 | 12629 | 12630 | 12631 | 12632 | 12633 | 12634 | 12635 | 12636 | 12637 | 12638 | 12639 | 12640 | 12641 | 12642 => info.setAlarmCamera(info.getAlarmCamera + 1)
            case _ => flag = false
          }
          // Checked apart from flag, so an unlisted alarm type can still mark the device status as
          // 1.
          if (AlarmTypeUtil.deviceException.contains(a.getAlarmType)) {
            info.setDeviceStatus(1)
          }
          //报警总数、报警已处理，下发短信
          if (flag) {
            info.setAlarmAll(info.getAlarmAll + 1)
            // Only status 1 counts as handled, and SMS counts only among handled alarms; three
            // counted alarms, two with status 1 and one of those sent by SMS, give alarmAll 3,
            // alarmHandled 2, msgNum 1.
            if (Objects.equals(a.getStatus, 1)) {
              info.setAlarmHandled(info.getAlarmHandled + 1)
              if (Objects.equals(a.getHandleType, "下发短信")) {
                info.setMsgNum(info.getMsgNum + 1)
              }
            }
          }
        })
      })
      // createRow puts oid at index 2, so the following filter drops rows whose oid is null, as
      // for a vehicle without positions.
      createRow(info)
    }).filter(row => row.getAs[AnyRef](2) != null)
    try {
      // Appends only; rows of the day already stored (a rerun without delete.history.data) are
      // skipped, and any other write failure is thrown on.
      SparkSession.builder().getOrCreate().createDataFrame(saveRows, SqlSchema.dynamicMonitorSchema)
        .write
        .mode(SaveMode.Append)
        .jdbc(mysqlUrl, "zw_s_orgnization_alarms", jdbcProp)
    } catch {
      case e: Exception if SourceUtils.isDuplicateKey(e) => log.info("数据已存在，跳过存储", e)
    }

  }

  /**
    * 将封装好的实体数据变为新创建的row
    *
    * @param info 要处理的数据的实体
    * @return 返回一个新创建的row
    */
  def createRow(info: DynamicMonitorInfo): Row = {
    // createDataFrame matches columns by position, so this order must follow
    // SqlSchema.dynamicMonitorSchema.
    Row(
      info.getVid,
      info.getTime,
      info.getOid,
      info.getPosFirst,
      info.getPosLast,
      info.getDeviceStatus,
      info.getMsgNum,
      info.getAlarmHandled,
      info.getAlarmAll,
      info.getAlarmSpeed,
      info.getAlarmTired,
      info.getAlarmLine,
      info.getAlarmDawn,
      info.getAlarmCamera,
      info.getAlarmOther
    )
  }

  /**
    * 获取传感器阈值配置
    *
    * @param mysqlUrl 数据库
    * @param jdbcProp 数据库的配置文件
    * @return 按车辆id分组的传感器阈值配置
    */
  private def getSensorData(mysqlUrl: String, jdbcProp: java.util.Properties): RDD[(UUID, Iterable[WorkSensorThresholdInfo])] = {
    jdbcProp.put("driver", "com.mysql.jdbc.Driver")
    val sql =
      s"(select id ENTERPRISE_ID,organization_zone area_id from organization_info where organization_zone is not null)t"

    val mysqlDF = SparkSession.builder().getOrCreate().sqlContext.read.jdbc(mysqlUrl, sql, jdbcProp)

    mysqlDF.map(
      res => {
        val wsti: WorkSensorThresholdInfo = new WorkSensorThresholdInfo
        wsti.setVcId(res.getAs[String]("vehicle_id"))
        wsti.setSensorId(res.getAs[String]("sensor_id"))
        wsti.setBaudCnt(res.getAs[Int]("baud_rate_calculate_number"))
        wsti.setBuadThreshold(res.getAs[Double]("baud_rate_threshold"))
        wsti.setSpeedThreshold(res.getAs[Double]("speed_threshold"))
        wsti.setDetectionMode(res.getAs[Int]("detection_mode") - 1)
        wsti.setSensorOutId(res.getAs[String]("sensor_out_id").toInt) // 外部编号
        wsti
      }).rdd.groupBy(w => UuidUtils.getUUIDFromBytes(UuidUtils.getBytesFromStr(w.getVcId)))
  }

  /**
   * Reads each configured vehicle whose config, vehicle and vehicle type rows all have flag 1,
   * keyed by the UUID parsed from its string id.
   */
  private def getConfigVehicleInfo(mysqlUrl: String, jdbcProp: java.util.Properties): RDD[(UUID, VehicleInfo)] = {
    val sql = new StringBuilder
    // The parenthesised query aliased as t is passed as the JDBC table argument, so MySQL runs the
    // join itself.
    sql ++= s"(SELECT vi.id,vi.brand,vt.vehicle_category vehicleCategoryId,vi.is_start isStart FROM zw_m_config c"
    sql ++= " INNER JOIN zw_m_vehicle_info vi ON vi.id = c.vehicle_id AND vi.flag = 1"
    sql ++= " INNER JOIN zw_m_vehicle_type vt ON vt.id = vi.vehicle_type AND vt.flag = 1"
    sql ++= s" WHERE c.flag = 1)t"
    val mysqlDF = SparkSession.builder().getOrCreate().sqlContext.read.jdbc(mysqlUrl, sql.toString, jdbcProp)

    mysqlDF.map(
      res => {
        val vehicleInfo: VehicleInfo = new VehicleInfo
        vehicleInfo.setId(res.getAs[String]("id"))
        vehicleInfo.setBrand(res.getAs[String]("brand"))
        vehicleInfo.setVehicleCategoryId(res.getAs[String]("vehicleCategoryId"))
        // isStart is read as an Int, so a null in that column cannot be represented here.
        vehicleInfo.setIsStart(res.getAs[Int]("isStart"))
        (UuidUtils.getUUIDFromBytes(UuidUtils.getBytesFromStr(vehicleInfo.getId)), vehicleInfo)
      }).rdd
  }


}
