/*
 * Checks whether any vehicle's GPS points fell inside one administrative region and aggregates
 * per-vehicle alarm counts into MySQL. load reads the region's polygon vertices from MySQL and
 * reads the GPS data through PositionalHbaseSourceNewAPIBatch. It then logs the plate number of
 * each vehicle with a point inside the region; both of its return paths give an empty RDD.
 * handleDynamicMonitorData turns joined GPS and alarm data into one row per vehicle and appends
 * them over JDBC. It reads the shared time field, so load must run first.
 */
package com.zw.service.source.newapi

import java.util
import java.util.{Properties, UUID}

import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{AdminiStrationQuery, Administration, AlarmSourceEntity, DynamicMonitorInfo, Positional, WorkSensorThresholdInfo}
import com.zw.sql.SqlSchema
import com.zw.util.OtherUtil
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoders, Row, SaveMode, SparkSession}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory
import scala.collection.JavaConversions._
import scala.reflect.ClassTag
import scala.util.control.Breaks._

/**
  * 加载GPS数据
  * 通过判断车辆GPS点 是否存在行政区域上，确定该车辆的是否存在于该行政区域
  */
class AreaSource extends SourceNewAPI[Positional] {

  /**
   * Kryo encoder for any type with a ClassTag, which lets the Dataset maps below build plain Java
   * beans such as AdminiStrationQuery as opaque binary values.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]) =
    Encoders.kryo[A](ct)

  private val log = LoggerFactory.getLogger(this.getClass)
  private val COL_FAMLILY: Array[Byte] = "0".getBytes()
  override val sourceChinese = "从mysql读取行政区划信息"
  /**
   * Set by load and read by handleDynamicMonitorData; it stays null until load has run.
   */
  var time: DateTime = _

  /**
    * 设置hbase命名空间
    */
  private def getHbaseNameSpacePrefix(params: util.Map[String, Object]): String = {
    // The namespace value must be present, since equalsIgnoreCase is called on it; a value equal
    // to the default in any case gives an empty prefix.
    if (params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String].equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT))
      ""
    else
      // Any other namespace gets a trailing colon, so "abc" becomes "abc:".
      params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String] + ":"
  }

  /**
   * Same as the three-argument load with beforeDay 0, i.e. today.
   */
  override def load(sparkSession: SparkSession, params: util.Map[String, Object]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    load(0, sparkSession, params)
  }

  /**
    * 加载GPS数据
    * 通过判断车辆GPS点 是否存在行政区域上，确定该车辆的是否存在于该行政区域
    * @param beforeDay 读取n天之前的数据，0：代表今天，1：代表昨天，2：代表前天
    */
  def load(beforeDay: Int, ss: SparkSession, params: util.Map[String, Object]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    log.info("开始统计区域聚集车辆数据")

    time = initTime(params)

    // Shifts the base time back, so beforeDay 2 subtracts two days.
    time = time.plusDays(-1 * beforeDay)
    log.info(s"+++${sourceChinese}离线数据处理:${time.toString("yyyy-MM-dd HH:mm:ss")}")
    val jdbcProp: Properties = SourceUtils.initMysqlProp(params)
    val mysqlUrl = params.get("mysql.url").asInstanceOf[String]
    // Only this one region id is queried.
    val administrationId = params.get("administration.id").asInstanceOf[String]

    //读取行政区域
    val administrationQuery: util.List[AdminiStrationQuery] = getAreaInfo(mysqlUrl, administrationId, jdbcProp)

    // Only the first element of this list is checked later, so any other regions are ignored.
    val administrationData: util.List[Administration] = OtherUtil.getAdministration(administrationQuery)

    //如果没有该行政区域，则退出
    if (administrationData == null || administrationData.size() < 1) {
      log.info("没有该行政区划数据，请检查配置行政区划id")
      return ss.sparkContext.emptyRDD[(UUID, (Iterable[Positional], MonitorInfo))]
    }

    // Yields one entry per vehicle UUID holding its GPS points and monitor info.
    val positionalLoad: PositionalHbaseSourceNewAPIBatch = new PositionalHbaseSourceNewAPIBatch
    //读取gps定位数据
    val positionalRdd = positionalLoad.load(ss, params)

    // The polygons are captured in the foreach closure and shipped to the executors.
    val pg = administrationData.get(0).getPolygons()
    log.info("检测区域:" + administrationData.get(0).getName + " 是否有车到达")
    // foreach runs on the executors, so the "reached region" lines appear in executor logs, not
    // the driver log.
    positionalRdd
      .foreach(value => {
        // Each vehicle record gets its own breakable block. A break stops scanning that vehicle's
        // remaining points and moves on to the next vehicle, so each vehicle is logged at most
        // once. Points without a longitude or latitude are skipped.
        breakable{
          value._2._1.foreach(positional=>{
            if(positional.getLongtitude != null && positional.getLatitude != null){
              val longitude = positional.getLongtitude.toDouble
              val latitude = positional.getLatitude.toDouble
              pg.foreach(p => {
                // A vehicle is logged on the first of its points that lies in any polygon of the
                // region.
                if(OtherUtil.checkPolygonAlarm(p, longitude, latitude)){//在区域内
                  log.info("曾到达该区域车辆：" + positional.getPlateNumber)
                  break()
                }
              })
            }
          })
        }
      })
    log.info("结束统计区域聚集车辆数据")
    // Results exist only as log lines; callers get an empty RDD.
    ss.sparkContext.emptyRDD[(UUID, (Iterable[Positional], MonitorInfo))]
  }

  /**
    * 统计各个企业的车辆监控数据
    */
  def handleDynamicMonitorData(mysqlUrl: String, jdbcProp: Properties, unionRdd: RDD[(UUID, ((Iterable[Positional], MonitorInfo), Option[(Iterable[AlarmSourceEntity], MonitorInfo)]))]): Unit = {
    import com.zw.util.AlarmTypeUtil._
    // Builds one DynamicMonitorInfo per vehicle from its GPS points and its optional alarms.
    val saveRows = unionRdd.map(v => {
      val info: DynamicMonitorInfo = new DynamicMonitorInfo
      // Stored in epoch seconds, using the time that load set.
      info.setTime(time.getMillis / 1000L)
      // vid and posFirst come from the first point in iteration order; posLast and oid are
      // overwritten by each point, so they end as the last point's values.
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
      // A vehicle with no alarm data has None here, which gives an empty list and leaves all
      // counters at their initial values.
      v._2._2.toList.foreach(e => {
        e._1.foreach(a => {
          var flag = true
          // A listed type raises its category counter and keeps flag true. For example, 164 adds
          // one to alarmSpeed and one to alarmAll, while an unlisted type counts toward neither.
          a.getAlarmType() match {
            case 1 | 164 => info.setAlarmSpeed(info.getAlarmSpeed + 1)
            case 2 => info.setAlarmTired(info.getAlarmTired + 1)

            case 23 => info.setAlarmLine(info.getAlarmLine + 1)
            case 77 | 7702 | 7703 => info.setAlarmDawn(info.getAlarmDawn + 1)
            case 12611 | 12612 | 12613 | 12614 | 12615 | 12616 | 12617 | 12618 |
                 12619 | 12620 | 12621 | 12622 | 12623 | 12624 | 12625 | 12626 |
                 12627 | 12628 | 12629 | 12630 | 12631 | 12632 | 12633 | 12634 |
                 12635 | 12636 | 12637 | 12638 | 12639 | 12640 | 12641 | 12642 => info.setAlarmCamera(info.getAlarmCamera + 1)
            case 0 | 18 | 19 | 20 | 21 | 22 | 24 | 25 | 26 | 27 | 28 | 31 |
                 2011 | 2012 | 2111 | 2112 | 2211 | 2212 => info.setAlarmOther(info.getAlarmOther + 1)
            case _ => flag = false
          }
          // Checked apart from flag, so an unlisted alarm type can still mark the device status as
          // 1.
          if (deviceException.contains(a.getAlarmType())) {
            info.setDeviceStatus(1)
          }
          if (flag) {
            info.setAlarmAll(info.getAlarmAll + 1)
            // Only counted alarms with status 1 count as handled; of those, the ones whose handle
            // type is "下发短信" also add to msgNum.
            if (a.getStatus == 1) {
              info.setAlarmHandled(info.getAlarmHandled + 1)
              if (a.getHandleType == "下发短信") {
                info.setMsgNum(info.getMsgNum + 1)
              }
            }
          }
        })
      })
      // Rows whose column 2 (oid) is null are dropped, e.g. a vehicle with no points or no group
      // id.
      createRow(info)
    }).filter(_.getAs[AnyRef](2) != null)

    try {
      // Appends into zw_s_orgnization_alarms; the schema must list the same columns in the order
      // createRow writes them.
      SparkSession.builder().getOrCreate().createDataFrame(saveRows, SqlSchema.dynamicMonitorSchema)
        .write.mode(SaveMode.Append).jdbc(mysqlUrl, "zw_s_orgnization_alarms", jdbcProp)
    } catch {
      // Rows of the day already stored are skipped; any other write failure is thrown on.
      case e: Exception if SourceUtils.isDuplicateKey(e) => log.info("数据已存在，跳过存储", e)
    }

  }

  /**
   * Column order: vid, time, oid, first and last position time, device status, message count,
   * handled, total, then the speed, tired, line, dawn, camera and other counts.
   */
  def createRow(info: DynamicMonitorInfo) = Row.apply(info.getVid, info.getTime, info.getOid, info.getPosFirst, info.getPosLast, info.getDeviceStatus, info.getMsgNum, info.getAlarmHandled, info.getAlarmAll, info.getAlarmSpeed, info.getAlarmTired, info.getAlarmLine, info.getAlarmDawn, info.getAlarmCamera, info.getAlarmOther)

  /**
    * 获取车辆传感器信息
    */
  private def getSensorData(mysqlUrl: String, jdbcProp: Properties): RDD[(UUID, Iterable[WorkSensorThresholdInfo])] = {
    // Adds the driver class to the caller's Properties object itself, so the change stays for
    // later reads.
    jdbcProp.put("driver", "com.mysql.jdbc.Driver")
    val sql = s"(select id ENTERPRISE_ID,organization_zone area_id from organization_info where organization_zone is not null)t"
    val mysqlDF = SparkSession.builder().getOrCreate().sqlContext.read.jdbc(mysqlUrl, sql, jdbcProp)
    mysqlDF.map { res =>
      val wsti = new WorkSensorThresholdInfo
      wsti.setVcId(res.getAs[String]("vehicle_id"))
      wsti.setSensorId(res.getAs[String]("sensor_id"))
      wsti.setBaudCnt(res.getAs[Int]("baud_rate_calculate_number"))
      wsti.setBuadThreshold(res.getAs[Double]("baud_rate_threshold"))
      wsti.setSpeedThreshold(res.getAs[Double]("speed_threshold"))
      // detection_mode is shifted down by one, so a stored 1 becomes 0.
      wsti.setDetectionMode(res.getAs[Int]("detection_mode") - 1)
      wsti.setSensorOutId(res.getAs[String]("sensor_out_id").toInt)
      wsti
    }.rdd.groupBy(w => UuidUtils.getUUIDFromBytes(UuidUtils.getBytesFromStr(w.getVcId)))
  }

  /**
    * 获取行政区划的区域信息
    */
  private def getAreaInfo(mysqlUrl: String, administrationId: String, jdbcProp: Properties): util.List[AdminiStrationQuery] = {
    jdbcProp.put("driver", "com.mysql.jdbc.Driver")
    // 转义后再拼入SQL
    val safeId = if (administrationId == null) null else administrationId.replace("\\", "\\\\").replace("'", "''")
    // Wrapped in parentheses with alias t because read.jdbc takes a table expression. The ordering
    // keeps each polygon's vertices together and in sort order.
    val sql = s"(SELECT pc.polygon_id id,pc.region_count regionCount," +
      " pc.sort_order sortOrder,pc.longitude longitude,pc.latitude latitude,a.name name" +
      " FROM zw_m_fence_info fi" +
      " INNER JOIN zw_m_administration a ON fi.shape=a.id AND a.flag=1" +
      " INNER JOIN zw_m_polygon_content pc ON a.id=pc.polygon_id AND pc.flag=1" +
      " WHERE a.id = '" + safeId + "' AND fi.type='zw_m_administration' ORDER BY name,regionCount,sortOrder)t"
    val mysqlDF = SparkSession.builder().getOrCreate().sqlContext.read.jdbc(mysqlUrl, sql, jdbcProp)
    mysqlDF.map { res =>
      val data = new AdminiStrationQuery
      data.setId(res.getAs[String]("id"))
      data.setRegionCount(res.getAs[Int]("regionCount"))
      data.setSortOrder(res.getAs[Int]("sortOrder"))
      data.setLongitude(res.getAs[Double]("longitude"))
      data.setLatitude(res.getAs[Double]("latitude"))
      data.setName(res.getAs[String]("name"))
      data
    }.collectAsList()
  }

}
