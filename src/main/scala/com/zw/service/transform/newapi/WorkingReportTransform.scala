/*
 * Computes each vehicle's daily working-hours statistics from its time-sorted position records and
 * writes them to two monthly HBase tables: one row of per-status totals per vehicle, and one row
 * per status segment. process loads each vehicle's working-condition sensor bindings from MySQL
 * and broadcasts them. For every vehicle, vehicleWorking splits the positions into two channels by
 * sensor output id. math then lets setBodongWorkStatus re-derive statuses for fluctuation-mode
 * channels and has mathDuration add up time per status while collecting detail segments.
 * workingReportPut and workingDetailPut turn totals and segments into Puts that HBaseSink writes;
 * open must run first so the namespace is set.
 */
package com.zw.service.transform.newapi

import java.util
import java.util.{Properties, UUID}
import javax.sql.DataSource

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.conf.ConfKeys
import com.zw.service.entity._
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.DevOpsUtil
import com.zw.service.util.{PhTypeUtil, RedisUtil}
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.collection.JavaConversions._
import scala.reflect.ClassTag
import scala.collection.mutable.ListBuffer

/**
 * Mutable state is limited to params, namespace and the sink table name, all set by open; the
 * other fields are constants used by the computation methods.
 */
class WorkingReportTransform extends TransformNewAPI[Positional] {
  override var params: util.Map[String, Object] = _

  override var transformChinese: String = "工时报表"
  var namespace: String = ""

  /**
   * A missing namespace becomes the empty string. Only a non-blank namespace that differs,
   * ignoring case, from the configured default is prepended to SINK_TABLE_NAME with a colon;
   * namespace is also passed to both DevOps task messages in process.
   */
  override def open(params: util.Map[String, Object]): Unit = {
    this.params = params
    namespace= params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
    if(null != namespace && !namespace.trim.equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT) && namespace.trim() != ""){
      SINK_TABLE_NAME= namespace+":"+ SINK_TABLE_NAME
    }
  }

  override def close(): Unit = {
  }

  //工时报表统计列
  private val COLUMN_MONITOR_NAME = "MONITOR_NAME".getBytes // 监控对象简称
  private val COLUMN_ORG_NAME = "ORG_NAME".getBytes // 组织名称
  /**
   * The *_ONE and *_TWO qualifiers hold channel one and channel two totals in report rows,
   * END_TIME and DURATION belong to detail rows, and MONITOR_NAME is written to both.
   */
  private val COLUMN_WORK_TIME_ONE = "WORK_TIME_ONE".getBytes
  private val COLUMN_STOP_TIME_ONE = "STOP_TIME_ONE".getBytes
  private val COLUMN_AWAIT_TIME_ONE = "AWAIT_TIME_ONE".getBytes
  private val COLUMN_STOP_MOVE_TIME_ONE = "STOP_MOVE_TIME_ONE".getBytes
  private val COLUMN_WORK_TIME_TWO = "WORK_TIME_TWO".getBytes
  private val COLUMN_STOP_TIME_TWO = "STOP_TIME_TWO".getBytes
  private val COLUMN_AWAIT_TIME_TWO = "AWAIT_TIME_TWO".getBytes
  private val COLUMN_STOP_MOVE_TIME_TWO = "STOP_MOVE_TIME_TWO".getBytes
  private val COLUMN_END_TIME = "END_TIME".getBytes
  private val COLUMN_DURATION = "DURATION".getBytes
  override var SINK_TABLE_NAME: String = _
  /**
   * process appends the statistics month as yyyyMM to these prefixes and resolves the namespace
   * through SourceUtils.
   */
  var WORKING_DETAIL_TABLE_NAME = "WORKING_DETAIL_"
  var WORKING_REPORT_TABLE_NAME = "WORKING_REPORT_"
  /**
   * Status codes held in WorkStatusData. mathDuration matches on these names, and because they
   * start with an uppercase letter Scala compares against their values instead of binding new
   * variables.
   */
  private val WORKSTATUS_STOP = 0 //熄火状态
  private val WORKSTATUS_WORK = 1 //工作状态
  private val WORKSTATUS_AWAIT = 2 //怠速状态
  private val WORKSTATUS_AWAIT_MOVE = 3 //熄火移动状态
  /**
   * Detection modes after getSensorData subtracts one from the database value; in math,
   * MODE_YOUHAO_BODONG is the mode that switches a channel to setBodongWorkStatus.
   */
  private val MODE_DIANYA = 0
  private val MODE_YOUHAO_YUZHI = 1
  private val MODE_YOUHAO_BODONG = 2
  // 5分钟不回传数据认为车停了
  private val DURANTION_TO_SPLIT = 300
  // 传感器顺序
  private val SENSOR_SEQ_ONE = 1
  /**
   * Channel numbers go into detail row keys and tell mathDuration which set of totals to fill;
   * channel one is output id 80 and channel two is 81.
   */
  private val SENSOR_SEQ_TWO = 2

  private val log = LoggerFactory.getLogger(this.getClass)
  private var mysqlConn: DataSource = _
  /**
   * getOrCreate returns the running session when there is one, and the lazy val defers that call
   * until first use.
   */
  private lazy val session: SparkSession = SparkSession.builder().getOrCreate()

  /**
   * The subquery is wrapped in parentheses and aliased t so the JDBC reader can use it as a table
   * name. It yields one row per active (flag = 1) binding whose sensor has sensor_type 4.
   */
  val sql: String = "(select a.vehicle_id,a.sensor_id,a.baud_rate_calculate_number,a.baud_rate_threshold," +
    "a.speed_threshold,b.detection_mode,a.sensor_out_id from zw_m_sensor_vehicle a join zw_m_sensor_info b " +
    "on a.sensor_id = b.id and b.sensor_type = 4 where a.flag = 1) t "

  /**
   * Gives Dataset.map in getSensorData an encoder for the WorkSensorThresholdInfo bean by
   * serialising it with Kryo.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A] (ct)
  /**
   * require throws IllegalArgumentException when any Redis setting is null, and also when host is
   * empty. process calls this inside the per-vehicle closure, so it runs once per vehicle record,
   * and a failure there is counted as that vehicle's error.
   */
  def createRedisConn(params: util.Map[String, Object]): Unit = {
    // 获取redis.hosts
    val redistHost: String = params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String]
    // 获取redi.password
    val redistPass: String = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    // 获取redis.host
    val host: String = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]

    require(redistHost != null, "参数:redis.hosts不能为空.")
    require(redistPass != null, "参数:redis.password不能为空.")
    require(host != null && host != "", "参数:redis.host不能为空")
    RedisUtil.initConf(redistHost, redistPass, host)
    RedisUtil.poolInit(host)
  }

  /**
   * Driver-side order: send the start message, build the sensor broadcast, compute per-vehicle
   * results, write detail rows and then report rows, and finally send the end message with the
   * error count. It returns (null, null) because the rows have already been written here.
   */
  override def process(positonalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))],params: util.Map[String, Object]): (RDD[Put], String) = {

    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A01006, namespace)
    // Counts vehicles whose processing threw; the count travels with the end-of-task message.
    val errorNum = positonalRDD.sparkContext.longAccumulator

    val mysqlUrl = params.get("mysql.url").asInstanceOf[String]
    val jdbcProp = new Properties()
    jdbcProp.put("user", params.get("mysql.username").asInstanceOf[String])
    jdbcProp.put("password", params.get("mysql.password").asInstanceOf[String])

    // Statistics day is the current time minus SOURCE_ADVANCE_DAY days, floored to midnight; with
    // 1 it is the start of yesterday, and a null parameter casts to 0, giving today. Report row
    // keys use it as epoch seconds, and both table names take its yyyyMM.
    val time = new DateTime().plusDays(-1*params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy() // 日期

    // Collecting the whole sensor table into a driver map and broadcasting it lets each executor
    // look vehicles up without a join.
    val sensorBroadcast = session.sparkContext.broadcast(
      getSensorData(mysqlUrl, jdbcProp)
        .collectAsMap())

    //工时统计
    val outRDD = positonalRDD.map(vcIdData => {
      try {
        createRedisConn(params)
        val vcId = vcIdData._1
        // A vehicle with no sensor binding yields null, which the filter below removes.
        val sensorList = sensorBroadcast.value.getOrElse(vcId, null)
        if (sensorList == null)
          null
        else {
          // 某一天一台车的位置数据, 并排序
          val pList = vcIdData._2._1.toList.sortBy(_.getVtime)
          vehicleWorking(vcId, pList, sensorList, vcIdData._2._2)
        }
      } catch {
        // An exception from any step for one vehicle is counted and logged, and the vehicle is
        // dropped instead of failing the job.
        case e: Exception => {
          errorNum.add(1)
          log.error(s"${vcIdData._1.toString} 数据异常", e)
          null
        }
      }
    // Cached: both the statistics and the details below read it, and each vehicle counts once.
    }).filter(x => x != null).cache()

    // Builds one report Put per vehicle. Empty rows and failed conversions both become null and
    // are filtered out.
    val workStatsRDD = outRDD.map(v => {
      try {
        workingReportPut(v._1, time)
      } catch {
        case e: Exception => {
          log.error(s"${transformChinese}统计异常:ID${UuidUtils.getUUIDFromBytes(v._1.getMonitorIdInHbase)}:异常原因：${e}")
          null
        }
      }
    }).filter(_ != null)

    // 明细表
    val workDetailRDD = outRDD.map(_._2).reduce((x1, x2) => x1.union(x2)).map(wd => {
      // reduce is an action: it brings every vehicle's detail list to the driver, concatenates
      // them, and throws if outRDD has no elements. This map therefore runs over a local
      // collection, and makeRDD below distributes the resulting Puts again.
      try {
        workingDetailPut(wd)
      } catch {
        case e: Exception => {
          log.error(s"${transformChinese}明细异常:ID${UuidUtils.getUUIDFromBytes(wd.getMonitorIdInHbase)}:异常原因：${e}")
          null
        }
      }
    }).filter(_ != null)

    // The sink is opened with the same params, so both tables use the same connection settings.
    val sink = new HBaseSink()
    sink.open(params)
    sink.output(session.sparkContext.makeRDD(workDetailRDD),
      SourceUtils.getHbaseTableNameWithNameSpace(params, WORKING_DETAIL_TABLE_NAME + time.toString("yyyyMM")))
    sink.output(workStatsRDD,
      SourceUtils.getHbaseTableNameWithNameSpace(params, WORKING_REPORT_TABLE_NAME + time.toString("yyyyMM")))
    log.info("+++完成" + transformChinese + "统计")
    DevOpsUtil.pushEndTaskMessage(taskEntity,DevopsConstant.MESSAGE_TYPE_TASK,errorNum, namespace)

    (null, null)
  }

  /**
   * Reads the sensor subquery over JDBC and groups rows by vehicle. The key goes through the same
   * UuidUtils conversion as the lookup key in process. sensor_out_id is parsed with toInt, so a
   * non-numeric value makes the read fail on the driver.
   */
  private def getSensorData(mysqlUrl: String, jdbcProp: Properties): RDD[(UUID, Iterable[WorkSensorThresholdInfo])] = {
    // Names the MySQL driver class so the JDBC reader can load it.
    jdbcProp.put("driver", "com.mysql.jdbc.Driver") //防止找不到driver

    val mysqlDF = session.sqlContext.read.jdbc(mysqlUrl, sql, jdbcProp)
    mysqlDF.map(res => {
      val wsti = new WorkSensorThresholdInfo
      wsti.setVcId(res.getAs[String]("vehicle_id"))
      wsti.setSensorId(res.getAs[String]("sensor_id"))
      wsti.setBaudCnt(res.getAs[Int]("baud_rate_calculate_number"))
      wsti.setBuadThreshold(res.getAs[Double]("baud_rate_threshold"))
      wsti.setSpeedThreshold(res.getAs[Double]("speed_threshold"))
      // The stored mode is one higher than the MODE constants and the inspection-method values in
      // position records; subtracting one lets vehicleWorking compare them directly.
      wsti.setDetectionMode(res.getAs[Int]("detection_mode") - 1)
      wsti.setSensorOutId(res.getAs[String]("sensor_out_id").toInt)
      wsti
    }).rdd.groupBy(w => UuidUtils.getUUIDFromBytes(UuidUtils.getBytesFromStr(w.getVcId)))
  }

  /**
    * 一辆车当天两路工况传感器(输出id 80/81)的工时统计及明细(位置数据按时间排序)
    */
  def vehicleWorking(vcId: UUID, pList: util.List[Positional], sensorList: util.Collection[WorkSensorThresholdInfo],
                     monitorInfo: MonitorInfo): (WorkingInfo, ListBuffer[WorkingDetail]) = {
          //待统计数据
          var listOne = ListBuffer[WorkStatusData]()
          var listTwo = ListBuffer[WorkStatusData]()
          var sensorOne: WorkSensorThresholdInfo = null
          var sensorTwo: WorkSensorThresholdInfo = null
          // If several bindings share an output id, the last one iterated wins; ids other than 80
          // and 81 are ignored.
          sensorList.foreach(wsti => {
            if (wsti.getSensorOutId == 80) { //80为sensor_out_id
              sensorOne = wsti
            } else if (wsti.getSensorOutId == 81) {
              sensorTwo = wsti
            }
          })
          val vcIdStr = vcId.toString
          val vcIdBytes = UuidUtils.getBytesFromUUID(vcId)
          try {
            // A position adds a record to a channel only when that channel has a sensor and the
            // position's inspection method equals the sensor's detection mode; otherwise that
            // channel skips it.
            for (p <- pList) {
              //统计数据
              val wdOne = new WorkStatusData
              val wdTwo = new WorkStatusData
              wdOne.setVcId(vcIdStr)
              wdOne.setVcIdBytes(vcIdBytes)
              wdTwo.setVcId(vcIdStr)
              wdTwo.setVcIdBytes(vcIdBytes)
              val vTime = p.getVtime
              val speed = p.getSpeed
              // 第一路
              if (sensorOne != null) {
                val workTypeOne = p.getWorkInspectionMethodOne
                if (null != workTypeOne && sensorOne.getDetectionMode == workTypeOne) { // 检测方式(0:电压采集，1:油耗阈值, 2:油耗波动)
                  wdOne.setWorkType(workTypeOne.longValue())
                  // With no working position the status is left unset here; for fluctuation-mode
                  // channels setBodongWorkStatus overwrites it anyway.
                  if (p.getWorkingPositionOne != null) wdOne.setWorkStatus(p.getWorkingPositionOne.toInt)
                  wdOne.setContinueTime(p.getContinueTimeOne)
                  wdOne.setFluctuateValue(p.getFluctuateValueOne)
                  wdOne.setCheckData(p.getCheckDataOne)
                  if (speed != null) wdOne.setSpeed(p.getSpeed.toDouble)
                  wdOne.setVtime(vTime)
                  listOne += wdOne
                }
              }
              //第二路
              if (sensorTwo != null) {
                val workTypeValueTwo = p.getWorkInspectionMethodTwo
                if (null != workTypeValueTwo && sensorTwo.getDetectionMode == workTypeValueTwo) { // 检测方式(0:电压采集，1:油耗阈值, 2:油耗波动)
                  wdTwo.setWorkType(workTypeValueTwo.longValue())
                  if (p.getWorkingPositionTwo != null) wdTwo.setWorkStatus(p.getWorkingPositionTwo.toInt)
                  wdTwo.setContinueTime(p.getContinueTimeTwo)
                  wdTwo.setFluctuateValue(p.getFluctuateValueTwo)
                  wdTwo.setCheckData(p.getCheckDataTwo)
                  if (speed != null) wdTwo.setSpeed(p.getSpeed.toDouble)
                  wdTwo.setVtime(vTime)
                  listTwo += wdTwo
                }
              }
            }
          } catch {
            // A failure partway through is logged and the records gathered so far are still
            // summarised, so the vehicle keeps a partial result.
            case e: Exception =>
              log.error("+++" + vcIdStr + "异常！！！！！！", e)
          }
          // Both later steps compare each record with its time predecessor, so order by vtime is
          // required.
          listOne = listOne.sortBy(_.getVtime)
          listTwo = listTwo.sortBy(_.getVtime)
          val detailData = ListBuffer[WorkingDetail]()
          // math appends segments to detailData as a side effect; they are returned together with
          // the totals.
          val workingInfo = math(listOne, listTwo, sensorOne, sensorTwo, vcId, detailData, monitorInfo)
          (workingInfo, detailData)
  }

  /**
    * 工时统计的hbase行，行键为车辆id+统计日，没有统计值时返回null
    */
  def workingReportPut(wi: WorkingInfo, time: DateTime): Put = {
        // The key is the vehicle id bytes followed by the day start as a BIGINT in epoch seconds,
        // so each vehicle has one row per day and a rerun for the same day writes to the same
        // cells.
        val vcIdBytes = wi.getMonitorIdInHbase
        val row = Bytes.add(vcIdBytes, PhTypeUtil.toBytes(time.getMillis / 1000, PhType.BIGINT))
        val put = new Put(row)
        if (wi.getMonitorName != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_MONITOR_NAME, PhTypeUtil.toBytes(wi.getMonitorName, PhType.VARCHAR))
        }
        if (wi.getOrgName != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_ORG_NAME, PhTypeUtil.toBytes(wi.getOrgName, PhType.VARCHAR))
        }
        if (wi.getWorkTimeOne != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_WORK_TIME_ONE, PhTypeUtil.toBytes(wi.getWorkTimeOne, PhType.BIGINT))
        }
        if (wi.getAwaitTimeOne != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_AWAIT_TIME_ONE, PhTypeUtil.toBytes(wi.getAwaitTimeOne, PhType.BIGINT))
        }
        if (wi.getStopTimeOne != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_STOP_TIME_ONE, PhTypeUtil.toBytes(wi.getStopTimeOne, PhType.BIGINT))
        }
        if (wi.getStopMoveTimeOne != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_STOP_MOVE_TIME_ONE, PhTypeUtil.toBytes(wi.getStopMoveTimeOne, PhType.BIGINT))
        }
        if (wi.getWorkTimeTwo != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_WORK_TIME_TWO, PhTypeUtil.toBytes(wi.getWorkTimeTwo, PhType.BIGINT))
        }
        if (wi.getAwaitTimeTwo != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_AWAIT_TIME_TWO, PhTypeUtil.toBytes(wi.getAwaitTimeTwo, PhType.BIGINT))
        }
        if (wi.getStopTimeTwo != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_STOP_TIME_TWO, PhTypeUtil.toBytes(wi.getStopTimeTwo, PhType.BIGINT))
        }
        if (wi.getStopMoveTimeTwo != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_STOP_MOVE_TIME_TWO, PhTypeUtil.toBytes(wi.getStopMoveTimeTwo, PhType.BIGINT))
        }
        // A vehicle with no name, organisation or totals yields no cells, and null tells process
        // to drop it.
        if (put.isEmpty) {
          null
        } else {
          put
        }
  }

  /**
    * 工时明细的hbase行，行键为车辆id+开始时间+传感器顺序+工作状态，没有值时返回null
    */
  def workingDetailPut(wd: WorkingDetail): Put = {
        // Segments that share vehicle, start time, channel and status map to the same row key.
        val vcIdBytes = wd.getMonitorIdInHbase
        var row = Bytes.add(vcIdBytes, PhTypeUtil.toBytes(wd.getStartTime, PhType.BIGINT))
        row = Bytes.add(row, PhTypeUtil.toBytes(wd.getSensorSeq, PhType.INTEGER))
        row = Bytes.add(row, PhTypeUtil.toBytes(wd.getWorkStatus, PhType.INTEGER))
        val put = new Put(row)
        if (wd.getMonitorName != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_MONITOR_NAME, PhTypeUtil.toBytes(wd.getMonitorName, PhType.VARCHAR))
        }
        if (wd.getEndTime != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_END_TIME, PhTypeUtil.toBytes(wd.getEndTime, PhType.BIGINT))
        }
        if (wd.getDuration != null) {
          put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_DURATION, PhTypeUtil.toBytes(wd.getDuration, PhType.BIGINT))
        }
        if (put.isEmpty) {
          null
        } else {
          put
        }
  }

  /**
    * 计算两路数据的工时统计,并生成明细数据
    *
    * @param listOne    第一路数据
    * @param listTwo    第二路数据
    * @param sensorOne  第一路阈值数据
    * @param sensorTwo  第二路阈值数据
    */
  private def math(listOne: util.List[WorkStatusData], listTwo: util.List[WorkStatusData], sensorOne: WorkSensorThresholdInfo, sensorTwo: WorkSensorThresholdInfo, vcid: UUID, detailData: ListBuffer[WorkingDetail], monitorInfo: MonitorInfo): WorkingInfo = {
    // setBodongWorkStatus updates the list in place. Other detection modes keep the statuses
    // copied from position data.
    var listOneRes = listOne
    var listTwoRes = listTwo
    if (sensorOne != null && sensorOne.getDetectionMode == MODE_YOUHAO_BODONG) {
      listOneRes = setBodongWorkStatus(listOne, sensorOne)
    }
    if (sensorTwo != null && sensorTwo.getDetectionMode == MODE_YOUHAO_BODONG) {
      listTwoRes = setBodongWorkStatus(listTwo, sensorTwo)
    }

    // One WorkingInfo receives both channels: channel one fills the *One totals and channel two
    // the *Two totals.
    val workingInfo = new WorkingInfo
    //通过新的状态比对计算各状态的时间
    mathDuration(listOneRes, workingInfo, detailData, monitorInfo, SENSOR_SEQ_ONE)
    mathDuration(listTwoRes, workingInfo, detailData, monitorInfo, SENSOR_SEQ_TWO)
    workingInfo.setMonitorId(vcid.toString)
    workingInfo.setMonitorIdInHbase(UuidUtils.getBytesFromUUID(vcid))
    workingInfo.setMonitorName(monitorInfo.getMonitorName)
    workingInfo.setOrgName(monitorInfo.getGroupName)
    workingInfo
  }

  /**
    * 处理波动工作状态
    */

  private def setBodongWorkStatus(data: util.List[WorkStatusData], sensorInfo: WorkSensorThresholdInfo): util.List[WorkStatusData] = {
    // Walks from newest to oldest. A fluctuation below the threshold sets awaitCnt to -1, which
    // marks that record and the next baudCnt older records as idle. Example with baudCnt 2 and a
    // low value at index 5: indexes 5 (count 0), 4 (1) and 3 (2) become idle, and index 2 stays
    // working, unless the gap, speed or counter rules below intervene.
    var awaitCnt = sensorInfo.getBaudCnt()
    data.foreach(_.setWorkStatus(WORKSTATUS_WORK)) //将工作状态全设为工作（解决预处理得到的数据）
    var i = data.size() - 1
    while (i >= 0) {
      val cp: WorkStatusData = data.get(i)
      if (cp.getFluctuateValue() < sensorInfo.getBuadThreshold()) {
        awaitCnt = -1
      }
      if (awaitCnt < sensorInfo.getBaudCnt()) {
        awaitCnt += 1
        data.get(i).setWorkStatus(WORKSTATUS_AWAIT)
      }
      //如果传输数据的时间跨度大于5分钟，则意味着缺少5分钟以上的数据，这些数据时间的状态全部认为是不工作状态
      if (i != 0 && data.get(i).getVtime - data.get(i - 1).getVtime > DURANTION_TO_SPLIT) {
        // Resetting the count stops an idle run from crossing a gap of more than
        // DURANTION_TO_SPLIT into older records; the current record keeps its status.
        awaitCnt = sensorInfo.getBaudCnt()
      }
      //当速度大于怠速阈值时，工作状态设为工作状态
      if (data.get(i).getSpeed() > sensorInfo.getSpeedThreshold()) {
        // Overrides idle for this record only; awaitCnt is unchanged, so the idle run still
        // reaches older records.
        data.get(i).setWorkStatus(WORKSTATUS_WORK)
      }
      //如果累计值为0，则工作状态设为熄火状态
      if (data.get(i).getCheckData() == 0) {
        // This status is final for the record, because the next rule needs a counter above 5; the
        // reset also ends any idle run.
        data.get(i).setWorkStatus(WORKSTATUS_STOP)
        awaitCnt = sensorInfo.getBaudCnt()
      }
      //如果波动值为0而且累计值大于5，则比对前一条数据（时间上的前一条），如果累计值和前一条数据不一致则为工作。
      if (data.get(i).getFluctuateValue() == 0 && data.get(i).getCheckData > 5) {
        // The oldest record, or one whose counter differs from its older neighbour, is marked
        // working; an unchanged counter keeps the status from the earlier rules. In both cases the
        // idle run ends here.
        if (i == 0) {
          data.get(i).setWorkStatus(WORKSTATUS_WORK)
        } else if (data.get(i).getCheckData != data.get(i - 1).getCheckData) {
          data.get(i).setWorkStatus(WORKSTATUS_WORK)
        }
        awaitCnt = sensorInfo.getBaudCnt()
      }
      i -= 1
    }
    data
  }

  /**
    * 计算统计信息,包括总体统计时间,生成明细数据
    *
    * @param list         数据集合
    * @param workingInfo  统计数据
    * @param detailData   明细数据
    * @param sensorSeq    第几路sensor
    */
  private def mathDuration(list: util.List[WorkStatusData], workingInfo: WorkingInfo, detailData: ListBuffer[WorkingDetail], monitorInfo: MonitorInfo, sensorSeq: Int): Unit = {
    // An empty channel returns before any totals are set on workingInfo for that channel.
    if (list.size == 0) {
      return
    }
    var workTime: Long = 0
    var stopTime: Long = 0
    var awaitTime: Long = 0
    var stopMoveTime: Long = 0
    var vtimeStart: Long = 0
    var vtimeBefore: Long = 0
    var vtimeNow: Long = 0
    var workStatus = -1
    var first = true
    val lastNum = list.size - 1
    // A segment is a run of equal status with no gap over DURANTION_TO_SPLIT. Example: working at
    // 0 and 60, idle at 120, 500 and 560 (last). At 120 the change closes [0,120] with 120 work;
    // at 500 the 380 gap closes [120,120] with 0 idle; at 560 the last record closes [500,560]
    // with 60 idle. Result: work 120, idle 60, three detail rows.
    for (i <- 0 until list.size) {
      val wsd = list.get(i)
      if (first) {
        first = false
        workStatus = wsd.getWorkStatus()
        vtimeStart = wsd.getVtime()
        vtimeBefore = wsd.getVtime()
        vtimeNow = wsd.getVtime()
      } else {
        vtimeNow = wsd.getVtime()
        // The segment ends at the previous record, so the gap counts toward no status; a new
        // segment starts at this record.
        if (vtimeNow - vtimeBefore > DURANTION_TO_SPLIT) { //如果相隔5分钟以上,以前一个时间点作为结束时间
          val duration: Long = vtimeBefore - vtimeStart
          workStatus match {
            case WORKSTATUS_STOP => {
              stopTime += duration
            } //满足条件修改停止时间
            case WORKSTATUS_WORK => {
              workTime += duration
            } //满足条件修改工作时间
            case WORKSTATUS_AWAIT => {
              awaitTime += duration
            } //满足条件修改怠速时间
            case WORKSTATUS_AWAIT_MOVE => {
              stopMoveTime += duration
            } //满足条件修改停止移动时间
            // A status outside 0 to 3 adds to no total but still produces a detail row.
            case _ =>
          }
          detailData.add(getWorkingDetail(monitorInfo, sensorSeq, vtimeStart, vtimeBefore, duration, workStatus))
          vtimeStart = wsd.getVtime() //重置开始时间
          workStatus = wsd.getWorkStatus
        } else if (workStatus != wsd.getWorkStatus) { //工时状态发生变化时
          // In this branch the gap never exceeds the limit, so timeEnd is vtimeNow. The change
          // interval is charged to the old status, and the new segment starts at the same instant.
          val timeEnd = if (vtimeNow - vtimeBefore <= DURANTION_TO_SPLIT) vtimeNow
          else vtimeBefore
          val duration: Long = timeEnd - vtimeStart
          workStatus match {
            case WORKSTATUS_STOP => {
              stopTime += duration
            } //满足条件修改停止时间
            case WORKSTATUS_WORK => {
              workTime += duration
            } //满足条件修改工作时间
            case WORKSTATUS_AWAIT => {
              awaitTime += duration
            } //满足条件修改怠速时间
            case WORKSTATUS_AWAIT_MOVE => {
              stopMoveTime += duration
            } //满足条件修改停止移动时间
            case _ =>
          }
          detailData.add(getWorkingDetail(monitorInfo, sensorSeq, vtimeStart, timeEnd, duration, workStatus))
          vtimeStart = wsd.getVtime() //重置开始时间
          workStatus = wsd.getWorkStatus
        } else if (i == lastNum) { //到了最后一个,要多加一段明细
          val duration = vtimeNow - vtimeStart
          workStatus match {
            case WORKSTATUS_STOP => {
              stopTime += duration
            } //满足条件修改停止时间
            case WORKSTATUS_WORK => {
              workTime += duration
            } //满足条件修改工作时间
            case WORKSTATUS_AWAIT => {
              awaitTime += duration
            } //满足条件修改怠速时间
            case WORKSTATUS_AWAIT_MOVE => {
              stopMoveTime += duration
            } //满足条件修改停止移动时间
            case _ =>
          }
          detailData.add(getWorkingDetail(monitorInfo, sensorSeq, vtimeStart, vtimeNow, duration, workStatus))
        }
      }
      // Updated after the branches so that every comparison above sees the predecessor's time.
      vtimeBefore = wsd.getVtime()
    }
    // Writes this channel's four totals, replacing any values already set for it.
    if (sensorSeq == SENSOR_SEQ_ONE) {
      workingInfo.setAwaitTimeOne(awaitTime)
      workingInfo.setStopTimeOne(stopTime)
      workingInfo.setWorkTimeOne(workTime)
      workingInfo.setStopMoveTimeOne(stopMoveTime)
    } else if (sensorSeq == SENSOR_SEQ_TWO) {
      workingInfo.setAwaitTimeTwo(awaitTime)
      workingInfo.setStopTimeTwo(stopTime)
      workingInfo.setWorkTimeTwo(workTime)
      workingInfo.setStopMoveTimeTwo(stopMoveTime)
    }
  }

  /**
   * UUID.fromString throws on a malformed monitor id. The exception escapes math, and process
   * counts it as that vehicle's error.
   */
  private def getWorkingDetail(monitorInfo: MonitorInfo, sensorSeq: Int, startTime: Long, endTime: Long, duration: Long, workStatus: Int): WorkingDetail = {
    val detail = new WorkingDetail
    detail.setSensorSeq(sensorSeq)
    detail.setStartTime(startTime)
    detail.setEndTime(endTime)
    detail.setDuration(duration)
    detail.setMonitorIdInHbase(UuidUtils.getBytesFromUUID(UUID.fromString(monitorInfo.getMonitorId)))
    detail.setMonitorName(monitorInfo.getMonitorName)
    detail.setWorkStatus(workStatus)
    detail
  }

}
