/*
 * Gathers per-vehicle report data in batches: each Row gives a day and a vehicle id, and ids are
 * buffered until the batch size is reached or the day changes. Then every configured ReportWorker
 * class is built by reflection and run for each vehicle. open must run first to build the HBase
 * helper, the Redis pool and a Druid MySQL pool; process feeds batches, and close gathers the
 * remainder and releases resources. The companion object holds state shared by all sinks in the
 * JVM: the batch size, a counter for sink names, and one GatherMeta per namespace and day, created
 * only after the status table and each worker's target table are found. After each batch the HBase
 * gather state is written and the Redis keys of successful ids are deleted.
 */
package com.zw.service.sink

import java.sql.{Connection, DriverManager, PreparedStatement, ResultSet}
import java.text.SimpleDateFormat
import java.util
import java.util.Properties
import java.util.concurrent.atomic.AtomicInteger

import com.alibaba.druid.pool.DruidDataSourceFactory
import com.zw.api.Sink
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.control.GatherStateControl
import com.zw.service.entity.{GatherMeta, WorkSensorThresholdInfo}
import com.zw.service.impl._
import com.zw.service.util.{RedisUtil, ReportWorkerUtil}
import com.zw.util.{HbaseHelper, TimeUtil}
import com.zw.ws.common.PublicVariable
import javax.sql.DataSource
import org.apache.commons.lang3.StringUtils
import org.apache.spark.sql.Row
import org.slf4j.{Logger, LoggerFactory}
import scala.collection.JavaConverters._
class ZwkjSink extends Sink {

  private var nameSpace: String = _
  /**
   * Day of the rows now buffered in vcIds; null until the first row, and passed to
   * handleBatchVcIds as the batch start time.
   */
  private var day: Integer = null
  private val vcIds: java.util.List[String] = new util.ArrayList[String]()
  /**
   * Filled with the whole batch before gathering, then reduced to ids for which every worker
   * succeeded; only those get their Redis gather keys deleted.
   */
  private val successVcIds: java.util.Set[String] = new util.HashSet[String]()
  private val log: Logger = LoggerFactory.getLogger(this.getClass)
  /**
   * Worker class names used when the params give none; their order is the order in which workers
   * run for each vehicle.
   */
  private val REPORT_FORMS_DEFAULT = "com.zw.service.impl.MileageReportWorker,com.zw.service.impl.ParkingReportWorker," +
    "com.zw.service.impl.AlarmReportWorker,com.zw.service.impl.HotSpotWorker," +
    "com.zw.service.impl.HbaseDataWorker," +
    "com.zw.service.impl.VehicleMileReportWorker,com.zw.service.impl.VehicleOnlineMonthReportWorker," +
    "com.zw.service.impl.OutAreaTotalTimeReportWorker,com.zw.service.impl.TravelDetailReportWorker," +
    "com.zw.service.impl.MileageStatisticWorker,com.zw.service.impl.WorkingReportWorker"
  private var workerName: String = _
  /**
   * Count of batches this sink has handled, used only in log lines.
   */
  private var batchSizeNum: Int = 0
  private var hbaseHelper: HbaseHelper = _
  /**
   * Handed to every worker constructor and closed in close when it is not null.
   */
  private var conn: Connection = _
  private var reportForms: Array[String] = _
  private var mysqlConn: DataSource = _
  val COLUMN_VEHICLE_ID = "VEHICLE_ID"
  val COLUMN_SENSOR_ID = "SENSOR_ID"
  val COLUMN_BAUD_RATE_CALCULATE_NUMBER = "BAUD_RATE_CALCULATE_NUMBER"
  val COLUMN_BAUD_RATE_THRESHOLD = "BAUD_RATE_THRESHOLD"
  val COLUMN_SPEED_THRESHOLD = "SPEED_THRESHOLD"

  /**
    * 执行数据处理动作之前初始化资源. 比如创建数据库连接等.
    *
    */
  override def open(params: util.Map[String, Object]): Unit = {
    //初始化工作
    workerName = s"worker${ZwkjSink.threadNum.getAndIncrement()}"
    // The name comes from threadNum, which all sinks in the JVM share, so the third sink opened
    // logs as worker2.
    log.info(s"${workerName}开始聚集")
    initWorkingEnv(params)
  }

  /**
   * Order matters: the namespace is read first because the HBase helper is created with it, then
   * the batch size and report names, then the HBase, Redis and MySQL connections.
   */
  private def initWorkingEnv(params: util.Map[String, Object]) = {
    log.info("Begin gathering.")
    nameSpace = params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String]
    if (nameSpace == null) nameSpace = GatherKeys.HBASE_NAME_SPACE_DEFAULT
    log.info(s"hbase 命名空间：${nameSpace}.")
    // The batch size lives in the companion object, so a value set by any sink applies to all; the
    // setting must be a boxed Integer, and zero or less keeps the current size.
    if (params.containsKey(GatherKeys.GATHER_SINK_BATCH_SIZE)
      && params.get(GatherKeys.GATHER_SINK_BATCH_SIZE).asInstanceOf[Int] > 0)
      ZwkjSink.batchSize = params.get(GatherKeys.GATHER_SINK_BATCH_SIZE).asInstanceOf[Int]

    // Names are split on commas and trimmed, so "a, b" yields two class names.
    reportForms = params.getOrDefault(GatherKeys.GATHER_SINK_REPORT_NAMES, REPORT_FORMS_DEFAULT)
      .asInstanceOf[String].split(",").map(_.trim)
    log.info(s"report forms:${reportForms.mkString(",")}")
    log.info(s"gather batch size:${ZwkjSink.batchSize}")
    createHbaseConn(params)
    createRedisConn(params)
    createMysqlConn(params)
  }

  /**
    * 创建hbase连接
    */
  private def createHbaseConn(params: util.Map[String, Object]) = {
    // A missing ZooKeeper quorum fails with IllegalArgumentException; the helper uses the default
    // znode parent and the namespace read earlier.
    val zookeeper: Object = params.get(GatherKeys.HBASE_ZOOKEEPER_QUORUM)
    require(zookeeper != null, s"参数:${GatherKeys.HBASE_ZOOKEEPER_QUORUM}不能为空.")
    log.info(s"start create hbase connection. ${GatherKeys.HBASE_ZOOKEEPER_QUORUM}:${zookeeper}.")
    hbaseHelper = new HbaseHelper(zookeeper.asInstanceOf[String],
      HbaseHelper.ZOOKEEPER_ZNODE_PARENT_DEFAULT, nameSpace)

  }

  /**
    * 初始化redis连接池
    */
  private def createRedisConn(params: util.Map[String, Object]) = {
    // All three Redis settings are required and redis.host must also be non-empty; the pool is
    // initialised only after the configuration is set.
    val redistHost: String = params.get("redis.hosts").asInstanceOf[String]
    val redistPass: String = params.get("redis.password").asInstanceOf[String]
    val host: String = params.get("redis.host").asInstanceOf[String]
    require(redistHost != null, "参数:redis.hosts不能为空.")
    require(redistPass != null, "参数:redis.password不能为空.")
    require(host != null && host != "", "参数:redis.host不能为空")
    log.info(s"start create redis connection pool. redis.hosts:${redistHost},redis.password:******")
    RedisUtil.initConf(redistHost, redistPass, host)
    RedisUtil.poolInit(host)
  }

  /**
   * Namespace mapping is switched on only when the configured namespace differs from the default;
   * the shutdown hook closes conn if it is still set when the JVM exits.
   */
  private def createPhoenixConn(params: util.Map[String, Object]) = {
    val phoenixUrl: String = params.get("phoenix.url").asInstanceOf[String]
    require(phoenixUrl != null, "参数:phoenix.url主机不能为空.")
    log.info(s"start create phoenix connection pool. phoenix.url:${phoenixUrl}")
    Class.forName(GatherKeys.PHOENIX_DRIVER)
    var namePlaceFlag: String = GatherKeys.HBASE_NAME_SPACE_CLOSE
    if (!GatherKeys.HBASE_NAME_SPACE_DEFAULT.equals(params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String]))
      namePlaceFlag = GatherKeys.HBASE_NAME_SPACE_OPEN
    val props: Properties = new Properties
    props.setProperty("phoenix.schema.isNamespaceMappingEnabled", namePlaceFlag)
    props.setProperty("phoenix.schema.mapSystemTablesToNamespace", namePlaceFlag)
    conn = DriverManager.getConnection(phoenixUrl, props)
    Runtime.getRuntime.addShutdownHook(new Thread(new Runnable {
      override def run(): Unit = if (conn != null) {
        conn.close()
        log.info("close phoenix connection.")
      }
    }))
  }

  /**
   * The Druid pool opens 50 connections at start and allows up to 300, and callers wait at most
   * 3000 ms for a free one; getWrokSensorInfo borrows one per batch.
   */
  private def createMysqlConn(params: util.Map[String, Object]) = {
    val jdbcUrl: String = params.get("mysql.url").asInstanceOf[String]
    require(jdbcUrl != null, "参数:mysql.url主机不能为空.")
    log.info(s"start create mysql connection pool. phoenix.url:${jdbcUrl}")
    val jdbcProp: util.Properties = new util.Properties()
    jdbcProp.put("driverClassName", GatherKeys.MYSQL_DRIVER)
    jdbcProp.put("url", params.get("mysql.url").asInstanceOf[String])
    jdbcProp.put("username", params.get("mysql.username").asInstanceOf[String])
    jdbcProp.put("password", params.get("mysql.password").asInstanceOf[String])
    jdbcProp.put("initialSize", "50")
    jdbcProp.put("maxActive", "300")
    jdbcProp.put("maxWait", "3000")
    jdbcProp.put("maxIdle", "6")
    jdbcProp.put("minIdle", "3")
    mysqlConn = DruidDataSourceFactory.createDataSource(jdbcProp)
  }

  /**
    * 处理每条数据
    */
  override def process(row: Row): Unit = {
    val currentDay = row.getAs[Int]("day")
    // A row of another day first gathers the pending batch under its own day.
    if (day != null && day != currentDay && vcIds.size > 0) handleBatchVcIds(nameSpace, day, vcIds, successVcIds)
    // day is updated only after the old batch is handled, because handleBatchVcIds looks up its
    // GatherMeta by the day it is given.
    day = currentDay
    // Runs before the id is buffered, so this day's GatherMeta exists before any of its batches is
    // gathered; it throws if a required HBase table is missing.
    ZwkjSink.initPerRecord(nameSpace, currentDay, hbaseHelper, reportForms)
    vcIds.add(row.getAs[String]("vcId"))
    // With the default size of 50, the 50th buffered id triggers a gather, after which vcIds is
    // empty again.
    if (vcIds.size >= ZwkjSink.batchSize) {
      handleBatchVcIds(nameSpace, day, vcIds, successVcIds)
    }
  }

  /**
    * 关闭资源
    */
  override def close(): Unit = {
    //提交剩余不到batchSize的数据
    if (vcIds.size() > 0) {
      // Handles the partial batch left after the last row, e.g. 20 ids when 120 rows of one day
      // arrive with a batch size of 50.
      handleBatchVcIds(nameSpace, day, vcIds, successVcIds)
    }
    if (conn != null) {
      conn.close()
    }
    // The partition's Druid pool keeps its 50 initial MySQL connections open until it is closed.
    mysqlConn.asInstanceOf[java.io.Closeable].close()
    hbaseHelper.close()
  }

  /**
   * Every id starts as successful and is removed when Redis has no configuration for it or any
   * worker returns false, and any exception in the try block fails the whole batch. Whatever
   * happens, the finally block writes HBase state, deletes Redis keys of the successful ids and
   * empties both collections.
   */
  private def handleBatchVcIds(nameSpace: String, startTime: Int, vcIds: util.List[String], successVcIds: java.util.Set[String]) = {
    batchSizeNum = batchSizeNum + 1
    val begin: Long = System.currentTimeMillis()
    // Sensor thresholds are read once per batch and passed only to WorkingReportWorker.
    val infoes: util.List[WorkSensorThresholdInfo] = getWrokSensorInfo(vcIds)
    successVcIds.addAll(vcIds)
    // Looked up by namespace and day; initPerRecord has already stored it before the batch's ids
    // were buffered.
    val gatherMeta: GatherMeta = ZwkjSink.gatherMetas.get((nameSpace, startTime))
    val vcIdsMap: util.Map[String, Array[Byte]] = ReportWorkerUtil.vcId2Bytes(vcIds)
    log.info(s"${workerName}----->批次${batchSizeNum},开始聚集，共${vcIds.size()}辆车。")
    try {
      //缓存车的信息
      val cachingData: util.Map[String, Any] = new util.HashMap[String, Any]()
      //从redis获取数据
      val redisConfig: util.Map[String, MonitorInfo] = ReportWorker.readConfigFromRedis(vcIdsMap)
      // Fresh workers are built for each batch, so each class needs a public constructor taking
      // (HbaseHelper, Connection, Map, Map, GatherMeta); cachingData is one map shared by all
      // workers of the batch.
      val workers: Array[ReportWorker] = reportForms.map(className => {
        val workerClass: Class[_] = Class.forName(className)
        workerClass.getConstructor(classOf[HbaseHelper], classOf[Connection], classOf[util.Map[_, _]],
          classOf[util.Map[_, _]], classOf[GatherMeta]).newInstance(hbaseHelper, conn,
          redisConfig, cachingData, gatherMeta)
          .asInstanceOf[ReportWorker]
      })
      vcIds.asScala.foreach {
        vcId => {
          //过滤redis不存在车辆配置信息
          if (redisConfig.containsKey(vcId)) {
            //多个数据开发者
            workers.foreach(worker => {
              // 工况信息开发者数据源为工况表和车辆缓存信息，不是直接读取原始数据成数据源
              val isSuccess = worker match {
                case workingReportWorker: WorkingReportWorker => {
                  workingReportWorker.handle(vcId, vcIdsMap.get(vcId), infoes)
                }
                case _ => {
                  worker.handle(vcId, vcIdsMap.get(vcId))
                }
              }
              // A vehicle stays successful only if every worker returns true for it.
              if (!isSuccess) {
                successVcIds.remove(vcId)
              }
            }
            )
          } else {
            // Vehicles without Redis configuration are skipped by all workers and counted as
            // failed.
            successVcIds.remove(vcId)
          }
        }
      }
      // afterAll runs once per worker after all vehicles, inside the try, so a failure there also
      // fails the whole batch.
      workers.foreach(_.afterAll())
    } catch {
      case e: Exception => {
        // Clearing marks every id of the batch as failed for the state flush below.
        successVcIds.clear()
        log.error(s"${workerName}---------->批次${batchSizeNum}聚集失败。", e)
      }
    } finally {
      // Runs even after a failed gather: HBase state is written and flushed before Redis keys are
      // deleted, and an exception here counts the whole batch as failed.
      try {
        //更新和刷新数据
        GatherStateControl.flushVehicleIdsToHbase(vcIds, successVcIds, vcIdsMap, hbaseHelper, gatherMeta)
        hbaseHelper.flush
        clearRedisGatherMeta(startTime, successVcIds, PublicVariable.REDIS_HBASE_DATABASE)
      } catch {
        case ex: Exception => {
          successVcIds.clear()
          log.error(s"${workerName}---------->批次${batchSizeNum}聚集刷写异常。", ex)
        }
      }
      val end: Long = System.currentTimeMillis()
      // Failures are the batch size minus the successes, e.g. 50 ids with 47 successes logs 3
      // failures.
      log.info(s"${workerName}---------->批次${batchSizeNum}聚集结束，共耗时:${TimeUtil.timeMillisToString(end - begin)}" +
        s",成功:${successVcIds.size()}个,失败:${vcIds.size() - successVcIds.size()}个")
      // These are the same collections process fills, so clearing them here starts the next batch
      // empty.
      vcIds.clear()
      successVcIds.clear()
    }
  }

  /**
    * 查询数据库获取当前车辆下的工况等信息
    */
  private def getWrokSensorInfo(vcIds: util.List[String]): util.List[WorkSensorThresholdInfo] = {
    // 每个车辆id绑定一个占位符
    var idList: util.List[String] = if (vcIds.isEmpty) util.Collections.singletonList("") else vcIds
    // One placeholder per id, e.g. three ids give ?,?,?; an empty list is replaced by one element
    // so the IN list is never empty.
    var placeholders = StringUtils.repeat("?", ",", idList.size())
    // The pooled connection goes back to Druid in the finally block even when the query fails.
    var connection = mysqlConn.getConnection
    try {
      // Keeps only rows with flag 1 whose sensor info has sensor_type 4; rows for all vehicles of
      // the batch come back in one list.
      var statement: PreparedStatement = connection.prepareStatement("select a.vehicle_id,a.sensor_id," +
        "a.baud_rate_calculate_number,a.baud_rate_threshold,a.speed_threshold,b.detection_mode," +
        "a.sensor_out_id from zw_m_sensor_vehicle a join zw_m_sensor_info b on a.sensor_id = b.id " +
        "and b.sensor_type = 4 where a.flag = 1 and a.vehicle_id in (" + placeholders + ") ")
      for (i <- 0 until idList.size()) statement.setString(i + 1, idList.get(i))
      var res: ResultSet = statement.executeQuery()
      var workSensorInfoList: util.List[WorkSensorThresholdInfo] = new util.ArrayList[WorkSensorThresholdInfo]()
      while (res.next()) {
        var wsti: WorkSensorThresholdInfo = new WorkSensorThresholdInfo
        wsti.setVcId(res.getString(WorkSensorThresholdInfo.COLUMN_VEHICLE_ID))
        wsti.setSensorId(res.getString(WorkSensorThresholdInfo.COLUMN_SENSOR_ID))
        wsti.setBaudCnt(res.getInt(WorkSensorThresholdInfo.COLUMN_BAUD_RATE_CALCULATE_NUMBER))
        wsti.setBuadThreshold(res.getDouble(WorkSensorThresholdInfo.COLUMN_BAUD_RATE_THRESHOLD))
        wsti.setSpeedThreshold(res.getDouble(WorkSensorThresholdInfo.COLUMN_SPEED_THRESHOLD))
        // The stored detection mode is shifted down by one, so a column value of 1 becomes 0.
        wsti.setDetectionMode(res.getInt(WorkSensorThresholdInfo.COLUMN_DETECTION_MODE) - 1)
        wsti.setSensorOutId(res.getInt(WorkSensorThresholdInfo.COLUMN_SENSOR_OUT_ID))
        workSensorInfoList.add(wsti)
      }
      res.close()
      statement.close()
      workSensorInfoList
    } finally connection.close()
  }

  /**
    * 清除redis中key聚集
    */
  private def clearRedisGatherMeta(startTime: Int, deleteVcIds: util.Set[String], db: Int): Unit = {
    // Each key is the vcId, the delimiter, the day start, the delimiter and p; only ids still in
    // the successful set are deleted.
    val deleteKeys: util.Set[String] = deleteVcIds.asScala
      .map(x => s"${x}${GatherKeys.GATHER_SINK_REDIS_KEY_DELIMITER}${startTime}${GatherKeys.GATHER_SINK_REDIS_KEY_DELIMITER}p").asJava
    RedisUtil.delSet(deleteKeys, db)
  }
}

object ZwkjSink extends Serializable {
  private val log: Logger = LoggerFactory.getLogger(ZwkjSink.getClass)
  // Read by the sinks of every thread while initPerRecord adds to it.
  var gatherMetas: util.Map[(String, Int), GatherMeta] = new util.concurrent.ConcurrentHashMap[(String, Int), GatherMeta]()
  var threadNum: AtomicInteger = new AtomicInteger(0)
  /**
   * Defaults to 50, replaced by any open call that supplies a positive size.
   */
  private var batchSize: Int = 50

  /**
    * 每条记录都会执行一次，该方法是单例的
    */
  private def initPerRecord(nameSpace: String, startTime: Int, hbaseUtil: HbaseHelper, workNames: Array[String]) = {
    // Locks the ZwkjSink object so that concurrent sinks create and store each GatherMeta only
    // once.
    synchronized({
      if (!gatherMetas.containsKey((nameSpace, startTime))) {
        //验证hbase状态表是否存在
        val endTime: Int = startTime + 24 * 3600
        val dateFromat: SimpleDateFormat = new SimpleDateFormat("yyyyMM")
        // Multiplying by 1000 turns seconds into milliseconds; the yyyyMM month picks the monthly
        // status table name.
        val yearAndMonth: String = dateFromat.format(1000L * startTime)
        val gatherStateTable: String = GatherKeys.GATHER_STATUS_TABLE_PREFIX + yearAndMonth
        if (!hbaseUtil.tableExist(gatherStateTable)) {
          throw new Exception(s"hbase table:${gatherStateTable} does not exist.")
        }
        //验证hbase目标表是否存在
        validateTableExist(nameSpace, yearAndMonth, workNames, hbaseUtil)
        val gatherMeta: GatherMeta = new GatherMeta(nameSpace, startTime, endTime, yearAndMonth, gatherStateTable)
        gatherMetas.put((nameSpace, startTime), gatherMeta)
      }
    })
  }

  /**
    * 校验每个报表开发者对应的hbase目标表是否存在
    */
  private def validateTableExist(nameSpace: String, yearAndMonth: String, workerNames: Array[String], hbaseUtil: HbaseHelper): Unit = {
    // Each worker class must have a static SINK_TABLE_NAME; a name ending in an underscore is
    // monthly and gets the yyyyMM month appended.
    workerNames.foreach(workerName => {
      val workerClass: Class[_] = Class.forName(workerName)
      var table = workerClass.getDeclaredField("SINK_TABLE_NAME").get(null).asInstanceOf[String]
      if (table.endsWith("_"))
        table = workerClass.getDeclaredField("SINK_TABLE_NAME").get(null) + yearAndMonth
      log.info(s"hbase sink table ${nameSpace}:${table}")
      // The first missing table throws, and the exception leaves process for the row that
      // triggered the check.
      if (!hbaseUtil.tableExist(nameSpace, table)) {
        throw new Exception(s"hbase table:${table} does not exist.")
      }
    })
  }
}
