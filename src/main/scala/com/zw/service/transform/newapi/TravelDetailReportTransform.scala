/*
 * Builds a one-day travel-detail report for each vehicle from its positional records and turns it
 * into HBase Puts for a monthly table. process picks the target day as midnight SOURCE_ADVANCE_DAY
 * days back. It first deletes that day's existing rows for the incoming vehicles through a
 * row-range scan, then derives travel segments per vehicle and makes one Put per segment. Each
 * vehicle yields a sensor-mode set (flag 1) and a GPS-mode set (flag 0), and the row key is
 * vehicle id bytes, then flag, then start time, so the delete ranges line up with the written
 * rows. open must run first, since it stores params and prefixes the sink table with the
 * namespace. Failing vehicles or segments are counted in an accumulator and dropped instead of
 * failing the job.
 */
package com.zw.service.transform.newapi

import java.sql.{Connection, DriverManager, PreparedStatement}
import java.util
import java.util.{Properties, UUID}

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.conf.ConfKeys
import com.zw.service.entity.{PhType, Positional, TravelDetail}
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util._
import org.apache.commons.collections.CollectionUtils
import org.apache.commons.lang.StringUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.client.{Delete, Put, Result, Scan}
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.collection.JavaConversions._
import scala.collection.JavaConverters._
import scala.collection.mutable
import scala.reflect.ClassTag

/**
  * 行驶明细报表
  *
  */
class TravelDetailReportTransform extends TransformNewAPI[Positional] {

  /**
   * Job parameters saved by open and read later by the delete helpers and createPhoenixConn, so
   * those must not run before open.
   */
  override var params: util.Map[String, AnyRef] = _

  override var transformChinese = "行驶明细报表"
  /**
   * Configured HBase namespace; stays empty when the parameter is absent, and a null value is
   * tolerated by the check in open.
   */
  var namespace = ""

  /**
   * Base name of the sink table: open may prefix it with "namespace:", and every use appends the
   * target day's year and month (yyyyMM), giving one table per month.
   */
  override var SINK_TABLE_NAME: String = "TRAVEL_DETAIL_REPORT_"
  // 结束时间
  private val END_TIME = "END_TIME".getBytes
  /** 车牌号 */
  private val PLATE_NUMBER = "PLATE_NUMBER".getBytes
  /** 累计驾驶里程 */
  private val ACCUMULATED_GPS_MILE = "ACCUMULATED_GPS_MILE".getBytes
  /** 行驶开始时间 */
  private val START_DATE_TIME = "START_DATE_TIME".getBytes
  /** 行驶结束时间 */
  private val END_DATE_TIME = "END_DATE_TIME".getBytes
  /** 行驶时长（秒） */
  private val TRAVEL_NUM = "TRAVEL_NUM".getBytes
  /** 行驶时长（小时分钟） */
  private val TRAVEL_TIME_STR = "TRAVEL_TIME_STR".getBytes
  /** 行驶里程(公里) */
  private val TOTAL_GPS_MILE = "TOTAL_GPS_MILE".getBytes
  /** 本次油耗(升) */
  private val TOTAL_OIL_WEAR_ONE = "TOTAL_OIL_WEAR_ONE".getBytes
  /** 开始位置 */
  private val START_LOCATION = "START_LOCATION".getBytes
  /** 终点位置 */
  private val END_LOCATION = "END_LOCATION".getBytes
  /** 计算标识 */
  private val SENSOR_FLAG = "SENSOR_FLAG".getBytes

  private val log = LoggerFactory.getLogger(getClass)

  /**
   * Lets any Dataset operation in scope that needs an implicit Encoder get a Kryo-based one for
   * any type with a ClassTag.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  override def open(params: java.util.Map[String, Object]): Unit = {
    this.params = params
    // getOrDefault yields "" only when the key is missing; a key present with a null value gives
    // null, which the next check guards against.
    namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
    // The prefix is skipped for a null, blank or default namespace, so in those cases the table
    // name stays unqualified.
    if (namespace != null && !namespace.trim.equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT) && namespace.trim != "") {
      SINK_TABLE_NAME = namespace + ":" + SINK_TABLE_NAME
    }

  }

  override def close(): Unit = {

  }

  /** 创建redis连接
    *
    * @param params 配置参数
    */
  def createRedisConn(params: java.util.Map[String, Object]): Unit = {
    // All three Redis settings are required; host must also be non-empty, and RedisUtil is
    // configured and its pool initialised for that host.
    val redistHost = params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String]
    val redistPass = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    require(redistHost != null, "参数:redis.hosts不能为空.")
    require(redistPass != null, "参数:redis.password不能为空.")
    require(host != null && !host.equals(""), "参数:redis.host不能为空")
    RedisUtil.initConf(redistHost, redistPass, host)
    RedisUtil.poolInit(host)
  }

  /** 创建phoenix连接
    *
    * @param params 配置参数
    */
  private def createPhoenixConn(params: java.util.Map[String, Object]): Connection = {
    val phoenixUrl = params.get("phoenix.url").asInstanceOf[String]
    require(phoenixUrl != null, "参数:phoenix.url主机不能为空.")
    // Loads the Phoenix JDBC driver class so DriverManager can resolve the URL.
    Class.forName(GatherKeys.PHOENIX_DRIVER)
    var namePlaceFlag = GatherKeys.HBASE_NAME_SPACE_CLOSE
    // Namespace mapping is turned on unless the configured namespace equals the default; a missing
    // key gives null, which is not equal to the default, so mapping is turned on then too.
    if (!GatherKeys.HBASE_NAME_SPACE_DEFAULT.equals(params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String])) {
      namePlaceFlag = GatherKeys.HBASE_NAME_SPACE_OPEN
    }
    val props = new Properties
    props.setProperty("phoenix.schema.isNamespaceMappingEnabled", namePlaceFlag)
    props.setProperty("phoenix.schema.mapSystemTablesToNamespace", namePlaceFlag)
    DriverManager.getConnection(phoenixUrl, props)
  }

  /**
    * 从hbase中删除数据
    *
    * @param vcidRDD       车辆id集合
    * @param startDateTime 开始时间
    * @param endDateTime   结束时间
    */
  private def deleteTravelDetailByVcIdFromHbase(vcidRDD: RDD[UUID], startDateTime: Long, endDateTime: Long): Unit = {

    // Midnight of the day SOURCE_ADVANCE_DAY days ago; for example, a value of 1 on a run at 03:00
    // gives 00:00 of the previous day, and its yyyyMM picks the month table.
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    val sc: SparkContext = SparkContext.getOrCreate()
    val conf = new Configuration(sc.hadoopConfiguration)
    SourceUtils.setHbaseCommonParam(conf)
    conf.set(TableInputFormat.INPUT_TABLE, SINK_TABLE_NAME + time.toString("yyyyMM"))

    // 起始行，结束行，起始行，结束行集合
    val rrList = getRowRangeList(startDateTime, endDateTime, vcidRDD)

    // The row-range list is built on the driver; process returns before this point for empty
    // input, so the filter is never built from an empty list here.
    val scan: Scan = getScan(rrList)

    val scanStr = SourceUtils.convertScanToString(scan)
    conf.set(TableInputFormat.SCAN, scanStr)
    // Reads only row keys inside the ranges and turns each Result into a Delete of that row. A row
    // wider than the scan batch arrives as several Results, which only repeats the same Delete.
    val deleteRDD = sc.newAPIHadoopRDD(
      conf,
      classOf[TableInputFormat],
      classOf[ImmutableBytesWritable],
      classOf[Result]).map(r => new Delete(r._2.getRow)
    )
    new HBaseSink().delete(deleteRDD, SINK_TABLE_NAME + time.toString("yyyyMM"))

    log.info("清除行驶明细" + new DateTime(startDateTime).toString() + "完成，使用HBASE接口!!!!!!!!!!")

  }

  private def getScan(rrList: util.ArrayList[MultiRowRangeFilter.RowRange]): Scan = {
    val scan = new Scan
    // Block caching is off because this is a one-pass scan. setBatch(35) caps the cells per
    // Result, setCaching(2000) sets the rows fetched per RPC, and setMaxResultSize(10485760L) caps
    // each response at 10 MiB.
    scan.setCacheBlocks(false)
    scan.setBatch(35)
    scan.setCaching(2000)
    scan.setMaxResultSize(10485760L)
    scan.setFilter(new MultiRowRangeFilter(rrList))
    scan
  }

  /**
   * Collects every vehicle id to the driver and gives each two ranges, one per sensor flag (0 and
   * 1). Each range runs from id+flag+startTime inclusive to id+flag+endTime exclusive, matching
   * the row key layout written by travelDetailPut.
   */
  private def getRowRangeList(startTime: Long, endTime: Long, vcids: RDD[UUID]): util.ArrayList[MultiRowRangeFilter.RowRange] = {
    val rrList = new util.ArrayList[MultiRowRangeFilter.RowRange]
    for (row <- vcids.collect()) {
      val bytes = UuidUtils.getBytesFromUUID(row)
      val bytesStart = Bytes.add(bytes, PhTypeUtil.toBytes(0, PhType.INTEGER), PhTypeUtil.toBytes(startTime, PhType.BIGINT))
      val bytesEnd = Bytes.add(bytes, PhTypeUtil.toBytes(0, PhType.INTEGER), PhTypeUtil.toBytes(endTime, PhType.BIGINT))
      val rr = new MultiRowRangeFilter.RowRange(bytesStart, true, bytesEnd, false)
      val bytesStart2 = Bytes.add(bytes, PhTypeUtil.toBytes(1, PhType.INTEGER), PhTypeUtil.toBytes(startTime, PhType.BIGINT))
      val bytesEnd2 = Bytes.add(bytes, PhTypeUtil.toBytes(1, PhType.INTEGER), PhTypeUtil.toBytes(endTime, PhType.BIGINT))
      val rr2 = new MultiRowRangeFilter.RowRange(bytesStart2, true, bytesEnd2, false)
      rrList.add(rr)
      rrList.add(rr2)
    }
    rrList
  }

  /** 根据vcid删除行驶明细
    *
    * @param vcidRDD       车辆id集合
    * @param startDateTime time
    * @param endDateTime   time
    */
  private def deleteTravelDetailByVcId(vcidRDD: RDD[UUID], startDateTime: Long, endDateTime: Long): Unit = {
    // Opens one Phoenix connection per partition and deletes, for each vehicle, rows whose
    // START_TIME lies in [startDateTime, endDateTime); all deletes are committed together once the
    // partition is done.
    vcidRDD.foreachPartition((partition: Iterator[UUID]) => {
      val conn: Connection = createPhoenixConn(params)
      var preparedStatement: PreparedStatement = null
      val time: DateTime = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
      // Phoenix names a schema-qualified table with a dot, so the HBase "namespace:table" form is
      // rewritten.
      val tableName = SINK_TABLE_NAME.replaceAll(":", ".")
      val sql = s"delete from $tableName${time.toString("yyyyMM")} where " +
        s"MONITOR_ID = ? and START_TIME >= ? and START_TIME < ?"
      partition.foreach((uuid: UUID) => {
        preparedStatement = conn.prepareStatement(sql)
        preparedStatement.setBytes(1, UuidUtils.getBytesFromUUID(uuid))
        preparedStatement.setLong(2, startDateTime)
        preparedStatement.setLong(3, endDateTime)
        preparedStatement.execute()
      })
      conn.commit()
      if (preparedStatement != null) preparedStatement.close()
      conn.close()
    })
    log.info("清除行驶明细" + new DateTime(startDateTime).toString() + "完成")
  }


  /**
   * Returns the Put RDD together with the month table it belongs in; the table name uses the same
   * target day as the delete and the row keys.
   */
  override def process(positonalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))], params: util.Map[String, AnyRef]): (RDD[Put], String) = {

    // Reports the task start to the monitoring channel; the returned entity is handed back with
    // the error count when the end message is pushed.
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A01007, namespace);
    // Counts vehicles and segments whose processing threw; because the maps below are lazy, it
    // only grows when outRDD is actually computed.
    val errorNum = positonalRDD.sparkContext.longAccumulator

    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()

    // isEmpty runs a small Spark job. With no input nothing is deleted, and an empty RDD is
    // returned with the month table name.
    if (positonalRDD.isEmpty()) return (SparkSession.builder().getOrCreate().sparkContext.emptyRDD[Put], SINK_TABLE_NAME + time.toString("yyyyMM"))

    // Same midnight as time; endDateTime is the next midnight, so the delete window covers exactly
    // one day, [00:00, next 00:00).
    val startDatetime = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    val endDateTime = startDatetime.plusDays(1)

    //先清除数据
    deleteTravelDetailByVcIdFromHbase(positonalRDD.map(_._1), startDatetime.getMillis, endDateTime.getMillis)

    // Running mileage total per vehicle id string. The map travels inside the closure, so totals
    // build up within the copy each task holds, in the order that task meets the segments.
    val accumulatedGpsMileMap: util.Map[String, Double] = new util.HashMap[String, Double]()

    // Keeps the vehicle id as a String key so flatMapValues below can pair it with each segment
    // and its MonitorInfo.
    val outRDD: RDD[Put] = positonalRDD.map(vcIdData => {
      try {
        // Runs on the executor for every vehicle, so Redis is configured there before the
        // per-vehicle work.
        createRedisConn(params)
        val vcId: UUID = vcIdData._1
        val travelDetailList = travelDetails(vcId, vcIdData._2._1.toList.asJava)
        (vcId.toString, (travelDetailList, vcIdData._2._2))
      } catch {
        // Records the failure and returns null, which the following filter removes; vehicles with
        // no segments are dropped by the second filter.
        case e: Exception =>
          errorNum.add(1)
          log.error(vcIdData._1.toString + " 数据异常", e)
          null
      }
    }).filter(_ != null)
      .filter(x => CollectionUtils.isNotEmpty(x._2._1))
      .flatMapValues(l => {
        // Pairs each travel segment with the vehicle's MonitorInfo, producing one element per
        // segment.
        l._1.map(x => (x, l._2))
      }).map(r => {
      try {
        // Builds the Put for one segment; a throw counts as an error and leaves null, which is
        // then filtered out.
        travelDetailPut(r._2._1, r._2._2, accumulatedGpsMileMap)
      } catch {
        case e: Exception => {
          errorNum.add(1)
          log.error(transformChinese + "异常:" + "ID" + UuidUtils.getUUIDFromBytes(r._2._1.getVehicleIdHbase), e)
          null
        }
      }

    }).filter(_ != null)
    // Receives the accumulator and the still-unevaluated outRDD together with the task entity from
    // the start message.
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace, outRDD)
    (outRDD, SINK_TABLE_NAME + time.toString("yyyyMM"))
  }


  /**
    * 一辆车当天的行驶明细，传感器与GPS各一组
    */
  def travelDetails(vcId: UUID, positionals: util.List[Positional]): util.List[TravelDetail] = {
        // Result list holds the sensor-mode segments first, then the GPS-mode ones; it stays empty
        // when filtering leaves no positions.
        var mileageSensorFlag = false
        val travelDetailList = new util.ArrayList[TravelDetail]()
        //有里程传感器
        if (CommonUtil.checkHaveMileSensor(vcId.toString)) {
          mileageSensorFlag = true;
        }
        //数据异常过滤
        val positionalList: util.List[Positional] = CommonUtil.positionalInfoAbnormalFilter(positionals)

        if (CollectionUtils.isNotEmpty(positionalList)) {
          //计算行驶明细

          val sensorTravelDetailList: mutable.Buffer[TravelDetail] = TravelStopUtil.getDetailList(positionalList, true).filter(_.isTravelState)
          // 里程来源 是否有里程传感器
          if (CollectionUtils.isNotEmpty(sensorTravelDetailList)) {
            for (t <- sensorTravelDetailList) {
              t.setVehicleId(vcId.toString)
              t.setVehicleIdHbase(UuidUtils.getBytesFromUUID(vcId))
              t.setSensorFlag(1)
            }
          }
          // The same positions computed the second way, tagged with sensor flag 0, so a vehicle
          // can produce two rows for the same start time that differ only in the flag.
          val gpsTravelDetailList: mutable.Buffer[TravelDetail] = TravelStopUtil.getDetailList(positionalList, false).filter(_.isTravelState)
          // 里程来源 是否有里程传感器
          if (CollectionUtils.isNotEmpty(gpsTravelDetailList)) {
            for (t <- gpsTravelDetailList) {
              t.setVehicleId(vcId.toString)
              t.setVehicleIdHbase(UuidUtils.getBytesFromUUID(vcId))
              t.setSensorFlag(0)
            }
          }
          if (sensorTravelDetailList != null) travelDetailList.addAll(sensorTravelDetailList)
          if (gpsTravelDetailList != null) travelDetailList.addAll(gpsTravelDetailList)
        }
        travelDetailList
  }

  /**
    * 一段行驶的hbase行，行键为车辆id+传感器标识+开始时间；累计里程按车辆记在accumulatedGpsMileMap中
    */
  def travelDetailPut(t: TravelDetail, monitorInfo: MonitorInfo, accumulatedGpsMileMap: util.Map[String, Double]): Put = {
        val vcIdBytes: Array[Byte] = t.getVehicleIdHbase
        val vcId: String = t.getVehicleId
        val startTime = t.getStartTime
        val endTime = t.getEndTime
        // Row key is vehicle id bytes, then the sensor flag as a Phoenix INTEGER, then the start
        // time as a BIGINT, so the day's delete ranges cover every row written here.
        val row: Array[Byte] = Bytes.add(vcIdBytes, PhTypeUtil.toBytes(t.getSensorFlag, PhType.INTEGER), PhTypeUtil.toBytes(startTime, PhType.BIGINT))

        val put = new Put(row)
        val plateNumber: String = monitorInfo.getMonitorName
        // The plate number column is written only when the monitor name is non-empty; the other
        // columns are always set.
        if (StringUtils.isNotEmpty(plateNumber))
          put.addColumn(ConfKeys.COLUMN_FAMILY, PLATE_NUMBER, Bytes.toBytes(plateNumber))

        // Adds this segment's mileage to the vehicle's running total; for example, segments of 3.5
        // and then 2.0 km give stored totals of 3.5 and 5.5.
        var accumulatedGpsMile = accumulatedGpsMileMap.getOrDefault(vcId, 0d)
        accumulatedGpsMile += t.getTotalGpsMile;
        accumulatedGpsMileMap.put(vcId, accumulatedGpsMile)
        put.addColumn(ConfKeys.COLUMN_FAMILY, ACCUMULATED_GPS_MILE, PhTypeUtil.toBytes(accumulatedGpsMile, PhType.DOUBLE))

        put.addColumn(ConfKeys.COLUMN_FAMILY, START_DATE_TIME, Bytes.toBytes(t.getStartDateTime))

        put.addColumn(ConfKeys.COLUMN_FAMILY, END_DATE_TIME, Bytes.toBytes(t.getEndDateTime))

        put.addColumn(ConfKeys.COLUMN_FAMILY, TRAVEL_TIME_STR, Bytes.toBytes(t.getTravelTimeStr))

        put.addColumn(ConfKeys.COLUMN_FAMILY, TRAVEL_NUM, PhTypeUtil.toBytes(t.getTravelNum, PhType.BIGINT))

        put.addColumn(ConfKeys.COLUMN_FAMILY, TOTAL_GPS_MILE, PhTypeUtil.toBytes(t.getTotalGpsMile, PhType.DOUBLE))

        put.addColumn(ConfKeys.COLUMN_FAMILY, TOTAL_OIL_WEAR_ONE, PhTypeUtil.toBytes(t.getTotalOilWearOne, PhType.DOUBLE))

        put.addColumn(ConfKeys.COLUMN_FAMILY, START_LOCATION, Bytes.toBytes(t.getStartLocation))

        put.addColumn(ConfKeys.COLUMN_FAMILY, END_LOCATION, Bytes.toBytes(t.getEndLocation))
        // Numeric columns use PhTypeUtil with the named PhType, while text-like values use
        // Bytes.toBytes; the flag is stored both here and in the row key.
        put.addColumn(ConfKeys.COLUMN_FAMILY, SENSOR_FLAG, PhTypeUtil.toBytes(t.getSensorFlag, PhType.INTEGER))
        // endTime
        put.addColumn(ConfKeys.COLUMN_FAMILY, END_TIME, PhTypeUtil.toBytes(t.getEndTime, PhType.BIGINT))
        put
  }
}
