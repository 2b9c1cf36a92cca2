/*
 * Loads one day of stored vehicle position records from the HBase table POSITIONAL for the batch
 * job, and hands back one sorted track per monitored vehicle together with that vehicle's monitor
 * info. load is the entry point and does the work in order: it resolves the time window and the
 * vehicle IDs, getRowRangeList turns each ID into a row-key range, and getScan builds a scan over
 * those ranges. Spark then reads the table, loadPositionalData decodes each row into a Positional,
 * and the rows are joined to a broadcast monitor map and grouped per vehicle. The result is
 * persisted under a per-day name, so a later call for the same day in the same SparkContext reuses
 * it instead of scanning HBase again.
 */
package com.zw.service.source.newapi

import java.util
import java.util.UUID

import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.GatherKeys
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import com.redislabs.provider.redis.RedisContext
import com.zw.platform.domain.basicinfo.MonitorInfo
import org.apache.commons.lang3.time.DateUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.client.{Result, Scan}
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter.RowRange
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.storage.StorageLevel
import org.joda.time.DateTime
import org.slf4j.LoggerFactory
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{PhType, Positional}
import com.zw.service.util.PhTypeUtil

/**
  * 从新hbase中获取位置相关离线数据
  */
class PositionalHbaseSourceNewAPIBatch extends SourceNewAPI[Positional] {
  /**
   * Supplies a Kryo-based Encoder for any type that has a ClassTag, so Dataset code in this class
   * can encode the Java entity types without hand-written encoders.
   */
  implicit def kryoEncoder[A](implicit ct: scala.reflect.ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  private val log = LoggerFactory.getLogger(this.getClass)
  /**
    * 数据源中文名
    */
  override val sourceChinese: String = "位置相关离线"
  /**
   * Set by initRedisConf on each load that misses the cache; it is null until then.
   */
  var rContext: RedisContext = _
  /**
   * Mutable and shared across calls: load assigns it twice, first from SOURCE_ADVANCE_DAY to name
   * the cache, then from initTime to build the scan window.
   */
  var time: DateTime = _

  def initRedisConf(sparkSession: SparkSession): Unit = {
    // 获得SparkContext
    val sc = sparkSession.sparkContext
    // 利用SparkContext创建RedisContext
    rContext = new RedisContext(sc)
  }

  //设置namespace
  private def getHbaseNameSpacePrefix(params: util.Map[String, Object]): String = {
    // The configured default namespace gives no prefix, so the table is addressed as plain
    // POSITIONAL; any other namespace, such as ns, gives ns:POSITIONAL.
    if (params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String].equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT)) ""
    else params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String] + ":"
  }

  /**
   * Every column below is read from this single column family "0".
   */
  private val FAMILY: Array[Byte] = "0".getBytes()
  private val COL_GPS_MILE: Array[Byte] = "GPS_MILE".getBytes()
  private val COL_ID: Array[Byte] = "ID".getBytes()
  private val COL_ASSIGNMENT_NAME: Array[Byte] = "ASSIGNMENT_NAME".getBytes()
  private val COL_ALARM: Array[Byte] = "ALARM".getBytes()
  private val COL_STATUS: Array[Byte] = "STATUS".getBytes()
  private val COL_LONGTITUDE: Array[Byte] = "LONGTITUDE".getBytes()
  private val COL_LATITUDE: Array[Byte] = "LATITUDE".getBytes()
  private val COL_SPEED: Array[Byte] = "SPEED".getBytes()
  private val COL_RESERVE: Array[Byte] = "RESERVE".getBytes()
  private val COL_TOTAL_OILWEAR_ONE: Array[Byte] = "TOTAL_OILWEAR_ONE".getBytes()
  private val COL_OILTANK_TEMPERATURE_ONE: Array[Byte] = "OILTANK_TEMPERATURE_ONE".getBytes()
  private val COL_PLATE_NUMBER: Array[Byte] = "PLATE_NUMBER".getBytes()
  private val COL_VEHICLE_TYPE: Array[Byte] = "VEHICLE_TYPE".getBytes()
  private val COL_SATELLITE_NUMBER: Array[Byte] = "SATELLITE_NUMBER".getBytes()
  private val COL_FUEL_AMOUNT_ONE: Array[Byte] = "FUEL_AMOUNT_ONE".getBytes()
  private val COL_FUEL_AMOUNT_TWO: Array[Byte] = "FUEL_AMOUNT_TWO".getBytes()
  private val COL_FUEL_SPILL_ONE: Array[Byte] = "FUEL_SPILL_ONE".getBytes()
  private val COL_FUEL_SPILL_TWO: Array[Byte] = "FUEL_SPILL_TWO".getBytes()
  private val COL_OIL_TANK_ONE: Array[Byte] = "OIL_TANK_ONE".getBytes()
  private val COL_OIL_TANK_TWO: Array[Byte] = "OIL_TANK_TWO".getBytes()
  private val COL_MILEAGE_SPEED: Array[Byte] = "MILEAGE_SPEED".getBytes()
  private val COL_MILEAGE_TOTAL: Array[Byte] = "MILEAGE_TOTAL".getBytes()
  private val COL_WORK_INSPECTION_METHOD_ONE: Array[Byte] = "WORK_INSPECTION_METHOD_ONE".getBytes()
  private val COL_WORKING_POSITION_ONE: Array[Byte] = "WORKING_POSITION_ONE".getBytes()
  private val COL_CONTINUE_TIME_ONE: Array[Byte] = "CONTINUE_TIME_ONE".getBytes()
  private val COL_PROVINCE: Array[Byte] = "PROVINCE".getBytes()
  private val COL_WORK_INSPECTION_METHOD_TWO: Array[Byte] = "WORK_INSPECTION_METHOD_TWO".getBytes()
  private val COL_CONTINUE_TIME_TWO: Array[Byte] = "CONTINUE_TIME_TWO".getBytes()
  private val COL_FLUCTUATE_VALUE_ONE: Array[Byte] = "FLUCTUATE_VALUE_ONE".getBytes()
  private val COL_FLUCTUATE_VALUE_TWO: Array[Byte] = "FLUCTUATE_VALUE_TWO".getBytes()
  private val COL_CHECK_DATA_ONE: Array[Byte] = "CHECK_DATA_ONE".getBytes()
  private val COL_CHECK_DATA_TWO: Array[Byte] = "CHECK_DATA_TWO".getBytes()
  private val COL_ADDRESS: Array[Byte] = "ADDRESS".getBytes()
  private val COL_LOCATION_STATUS: Array[Byte] = "LOCATION_STATUS".getBytes()
  private val COL_WORKING_POSITION_TWO: Array[Byte] = "WORKING_POSITION_TWO".getBytes()
  private val COL_INVALID: Array[Byte] = "INVALID".getBytes()
  private val COL_ORIGINAL_LATITUDE: Array[Byte] = "ORIGINAL_LATITUDE".getBytes()
  private val COL_ORIGINAL_LONGTITUDE: Array[Byte] = "ORIGINAL_LONGTITUDE".getBytes()
  private val GROUP_ID: Array[Byte] = "GROUP_ID".getBytes()
  private val OBD_OBJ: Array[Byte] = "OBD_OBJ".getBytes()
  private val INVALID_TYPE: Array[Byte] = "INVALID_TYPE".getBytes()


  /**
   * Table name without a namespace; getHbaseNameSpacePrefix adds the prefix at read time.
   */
  val TABLE_POSITIONAL = "POSITIONAL"
  override def load(ss: SparkSession, params: util.Map[String, Object]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    // 时间处理
    time = new DateTime().plusDays(-1*params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    log.info(s"+++${sourceChinese}数据处理:${time.toString("yyyy-MM-dd HH:mm:ss")}")
    val positionalCacheName = s"positionalData_${time.toString("yyyyMMdd")}"
    // The cache key is the day only, for example positionalData_20240102. A persisted RDD with
    // that name is returned as is, even if startTime, endTime or testId now differ from the call
    // that built it.
    if (ss.sparkContext.getPersistentRDDs.exists(positionalCacheName == _._2.name)) {
      log.info("已读取过当天位置数据。直接返回")
      return ss.sparkContext.getPersistentRDDs
        .filter(positionalCacheName == _._2.name)
        .values.toList(0)
        .asInstanceOf[RDD[(UUID, (Iterable[Positional], MonitorInfo))]]
    }
    log.info("未读取过当天位置数据。查询hbase")
    initRedisConf(ss)
    // Replaces the day computed above. The cache name was already fixed from the earlier value, so
    // the two values can disagree without the name changing.
    time = initTime(params)
    var startTime = time.getMillis
    // Optional overrides in yyyyMMddHHmmss form, parsed in the JVM default time zone. Without them
    // the window is [time, time + 1 day): from midnight to the next midnight when time is a day
    // start.
    if (params.get("startTime") != null) {
      startTime = DateUtils.parseDate(params.get("startTime").asInstanceOf[String], "yyyyMMddHHmmss").getTime
    }

    var endTime = time.plusDays(1).getMillis
    if(params.get("endTime") != null){
      endTime = DateUtils.parseDate(params.get("endTime").asInstanceOf[String], "yyyyMMddHHmmss").getTime
    }
    // 读取需要监控的vids
    var testIds: Seq[String] = null
    // A non-blank testId such as "a,b" restricts the run to those IDs and skips
    // SourceUtils.loadVcid. The IDs go into one partition because getRowRangeList collects them to
    // the driver anyway.
    if (params.containsKey("testId") && params.get("testId").asInstanceOf[String].trim.length > 0) {
      testIds = params.get("testId").asInstanceOf[String].trim.split(",").toSeq
    }
    val vcids = if (testIds == null) SourceUtils.loadVcid(ss, params)
    else ss.sparkContext.makeRDD(testIds, 1)
    // isEmpty and count each launch a Spark job over vcids. The zero-count check after it returns
    // an empty RDD again, and only the log message differs between the two exits.
    if (vcids.isEmpty) {
      log.info("时间:" + time.toString("yyyy-MM-dd") + "未找到要聚集的车辆ID")
      return ss.sparkContext.emptyRDD[(UUID, (Iterable[Positional], MonitorInfo))]
    }
    val vcidsCnt = vcids.count()
    showVcIdCnt(params, vcidsCnt)
    if (vcidsCnt == 0) {
      return ss.sparkContext.emptyRDD[(UUID, (Iterable[Positional], MonitorInfo))]
    }
    //创建rowkey范围
    val rrList: util.ArrayList[RowRange] = getRowRangeList(startTime, endTime, vcids)

    //监控对象信息广播变量
    val monitorRDD = SourceUtils.getMonitorRDD(params, ss)
    // The whole monitor map is collected to the driver and broadcast. Every vehicle's track is
    // joined against it in memory, so the map must fit on the driver and on each executor.
    val monitorBroadCast = ss.sparkContext.broadcast(monitorRDD.collectAsMap())

    //获取hbase配置及scan
    val positionalTableNameHbase = getHbaseNameSpacePrefix(params) + TABLE_POSITIONAL
    // Copies the Hadoop configuration so the table and scan settings below do not leak into the
    // shared SparkContext configuration.
    val conf = new Configuration(ss.sparkContext.hadoopConfiguration)
    SourceUtils.setHbaseCommonParam(conf)
    conf.set(TableInputFormat.INPUT_TABLE, positionalTableNameHbase)
    val scan = getScan(rrList)
    // TableInputFormat takes the scan as a string in the configuration, so the Scan object built
    // by getScan is serialized here.
    val scanStr = SourceUtils.convertScanToString(scan)
    conf.set(TableInputFormat.SCAN, scanStr)

    //获取查询数据及处理
    val positionalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))] = ss.sparkContext.newAPIHadoopRDD(conf, classOf[TableInputFormat], classOf[ImmutableBytesWritable], classOf[Result])
      .map(r => loadPositionalData(r._2))
      .map(p => (UuidUtils.getUUIDFromBytes(p.getVehicleId), p))
      .mapPartitions(p => {
        // Reading the broadcast value once per partition avoids a lookup through the broadcast for
        // every record.
        val map = monitorBroadCast.value
        p.map(f => {
          if (map.contains(f._1)) {
            ((f._1, map(f._1)), f._2)
          } else {
            // Records for vehicles missing from the monitor map become null here and are removed
            // by the filter that follows.
            null
          }
        })
      }).filter(_ != null)
      .groupByKey((vcidsCnt / 50).intValue() + 1)
      .map(r => (r._1._1, (r._2.toStream.sortBy(_.getVtime).toIterable, r._1._2)))
      .persist(StorageLevel.DISK_ONLY_2).setName(positionalCacheName)

    //打印日志信息及返回查询数据
    if (!positionalRDD.isEmpty()) {
      // The first action on the persisted RDD materializes it. The count of records and the count
      // of vehicles each run a job over the cached data.
      val allCount = positionalRDD
        .flatMapValues(_._1)
        .map(f => 1L)
        .reduce(_ + _)
      val vehicleCount = positionalRDD.map(f => 1L).reduce(_ + _)
      log.info(s"----已配置车辆信息的${sourceChinese}数据量：${allCount},监控对象数量:${vehicleCount}")
      positionalRDD
    } else {
      log.info(s"----已配置车辆信息的${sourceChinese}数据量：0,监控对象数量:0")
      ss.sparkContext.emptyRDD[(UUID, (Iterable[Positional], MonitorInfo))]
    }
  }

  /**
    * 创建rowkey范围
    *
    * @param startTime 开始时间
    * @param endTime   结束时间
    * @param vcids     监控对象ID
    * @return rowkey范围
    */
  private def getRowRangeList(startTime: Long, endTime: Long, vcids: RDD[String]): util.ArrayList[RowRange] = {
    // Each row key is 16 UUID bytes followed by 8 bytes of epoch seconds encoded by PhTypeUtil as
    // BIGINT. Each range therefore covers one vehicle between the start and end times, with the
    // start included and the end excluded.
    val rrList = new util.ArrayList[RowRange]
    // Collects every ID to the driver, so one RowRange is built per vehicle ID.
    vcids.collect().foreach(row => {
      val bytes = UuidUtils.getBytesFromStr(row)
      // Milliseconds are truncated to seconds to match the key encoding, for example 1700000000999
      // ms becomes 1700000000 s.
      val bytesStart = Bytes.add(bytes, PhTypeUtil.toBytes(startTime / 1000, PhType.BIGINT))
      val bytesEnd = Bytes.add(bytes, PhTypeUtil.toBytes(endTime / 1000, PhType.BIGINT))

      val rr = new RowRange(bytesStart, true, bytesEnd, false)
      rrList.add(rr)
    })
    rrList
  }

  /**
    * 获取监控对象数量信息
    *
    * @param params    配置文件信息
    * @param vcidsCnt  监控对象数量
    */
  private def showVcIdCnt(params: util.Map[String, Object], vcidsCnt: Long): Unit = {
    // READ_VCID_FROM_HBASE defaults to false when the key is absent. The flag only changes the log
    // text, not the count.
    if (params
      .getOrDefault(GatherKeys.READ_VCID_FROM_HBASE, java.lang.Boolean.FALSE)
      .asInstanceOf[Boolean]) {
      log.info("*****redis+hbase监控vcid数量:" + vcidsCnt)
    } else {
      log.info("*****redis监控vcid数量:" + vcidsCnt)
    }
  }

  /**
    * 获取scan
    *
    * @param rrList rowkey范围
    * @return
    */
  private def getScan(rrList: util.ArrayList[RowRange]): Scan = {
    // Configures the scan that load serializes into the TableInputFormat configuration.
    val scan = new Scan
    // A one-off full scan does not benefit from the region server block cache, so block caching is
    // turned off.
    scan.setCacheBlocks(false)
    // The 41 matches the 41 columns added below. A whole row fits in one Result, so each Result
    // passed to loadPositionalData holds one complete row.
    scan.setBatch(41)
    // Fetches up to 2000 rows per RPC, with each response capped at 10485760 bytes (10 MiB).
    scan.setCaching(2000)
    scan.setMaxResultSize(10485760)

    scan.addColumn(FAMILY, COL_GPS_MILE)
    scan.addColumn(FAMILY, COL_ID)
    scan.addColumn(FAMILY, COL_ASSIGNMENT_NAME)
    scan.addColumn(FAMILY, COL_ALARM)
    scan.addColumn(FAMILY, COL_STATUS)
    scan.addColumn(FAMILY, COL_LONGTITUDE)
    scan.addColumn(FAMILY, COL_LATITUDE)
    scan.addColumn(FAMILY, COL_SPEED)
    scan.addColumn(FAMILY, COL_RESERVE)
    scan.addColumn(FAMILY, COL_TOTAL_OILWEAR_ONE)
    scan.addColumn(FAMILY, COL_OILTANK_TEMPERATURE_ONE)
    scan.addColumn(FAMILY, COL_PLATE_NUMBER)
    scan.addColumn(FAMILY, COL_VEHICLE_TYPE)
    scan.addColumn(FAMILY, COL_SATELLITE_NUMBER)
    scan.addColumn(FAMILY, COL_FUEL_AMOUNT_ONE)
    scan.addColumn(FAMILY, COL_FUEL_AMOUNT_TWO)
    scan.addColumn(FAMILY, COL_FUEL_SPILL_ONE)
    scan.addColumn(FAMILY, COL_FUEL_SPILL_TWO)
    scan.addColumn(FAMILY, COL_OIL_TANK_ONE)
    scan.addColumn(FAMILY, COL_OIL_TANK_TWO)
    scan.addColumn(FAMILY, COL_MILEAGE_SPEED)
    scan.addColumn(FAMILY, COL_MILEAGE_TOTAL)
    scan.addColumn(FAMILY, COL_WORK_INSPECTION_METHOD_ONE)
    scan.addColumn(FAMILY, COL_WORKING_POSITION_ONE)
    scan.addColumn(FAMILY, COL_CONTINUE_TIME_ONE)
    scan.addColumn(FAMILY, COL_PROVINCE)
    scan.addColumn(FAMILY, COL_WORK_INSPECTION_METHOD_TWO)
    scan.addColumn(FAMILY, COL_CONTINUE_TIME_TWO)
    scan.addColumn(FAMILY, COL_FLUCTUATE_VALUE_ONE)
    scan.addColumn(FAMILY, COL_FLUCTUATE_VALUE_TWO)
    scan.addColumn(FAMILY, COL_CHECK_DATA_ONE)
    scan.addColumn(FAMILY, COL_CHECK_DATA_TWO)
    scan.addColumn(FAMILY, COL_ADDRESS)
    scan.addColumn(FAMILY, COL_LOCATION_STATUS)
    scan.addColumn(FAMILY, COL_WORKING_POSITION_TWO)
    scan.addColumn(FAMILY, COL_INVALID)
    scan.addColumn(FAMILY, COL_ORIGINAL_LATITUDE)
    scan.addColumn(FAMILY, COL_ORIGINAL_LONGTITUDE)
    scan.addColumn(FAMILY, GROUP_ID)
    scan.addColumn(FAMILY, OBD_OBJ)
    scan.addColumn(FAMILY, INVALID_TYPE)

    // Restricts the read to the per-vehicle key ranges, so rows of vehicles outside the list are
    // never returned.
    scan.setFilter(new MultiRowRangeFilter(rrList))
    scan
  }

  /**
    * 对查询出来的数据进行处理
    * @param result 查询出来的数据
    * @return
    */
  def loadPositionalData(result: Result): Positional = {
    // Decodes the row key into the vehicle ID and time, then copies each listed column into its
    // setter through setAttribute, using the encoding given for that column.
    val p = new Positional
    p.setVehicleId(result.getRow.slice(0, 16))
    // Bytes 16 to 24 of the key are the BIGINT epoch seconds written by getRowRangeList's key
    // layout, the same value load later sorts each track by.
    val vtime = PhTypeUtil.toObject(result.getRow.slice(16, 24), PhType.BIGINT).asInstanceOf[Long]
    p.setVtime(vtime)
    // Seconds are multiplied back to milliseconds for DateTime, and the text is formatted in the
    // JVM default time zone.
    p.setVtimeStr(new DateTime(p.getVtime * 1000).toString("yyyy-MM-dd HH:mm:ss"))

    setAttribute(result, p.setGpsMile, COL_GPS_MILE, PhType.VARCHAR)
    setAttribute(result, p.setId, COL_ID, PhType.VARCHAR)
    setAttribute(result, p.setAssignmentName, COL_ASSIGNMENT_NAME, PhType.VARCHAR)
    setAttribute(result, p.setAlarm, COL_ALARM, PhType.VARCHAR)
    setAttribute(result, p.setStatus, COL_STATUS, PhType.VARCHAR)
    setAttribute(result, p.setLongtitude, COL_LONGTITUDE, PhType.VARCHAR)
    setAttribute(result, p.setLatitude, COL_LATITUDE, PhType.VARCHAR)
    setAttribute(result, p.setSpeed, COL_SPEED, PhType.VARCHAR)
    setAttribute(result, p.setReserve, COL_RESERVE, PhType.VARCHAR)
    setAttribute(result, p.setTotalOilwearOne, COL_TOTAL_OILWEAR_ONE, PhType.VARCHAR)
    setAttribute(result, p.setPlateNumber, COL_PLATE_NUMBER, PhType.VARCHAR)
    setAttribute(result, p.setVehicleType, COL_VEHICLE_TYPE, PhType.VARCHAR)
    setAttribute(result, p.setFuelAmountOne, COL_FUEL_AMOUNT_ONE, PhType.VARCHAR)
    setAttribute(result, p.setFuelAmountTwo, COL_FUEL_AMOUNT_TWO, PhType.VARCHAR)
    setAttribute(result, p.setFuelSpillOne, COL_FUEL_SPILL_ONE, PhType.VARCHAR)
    setAttribute(result, p.setFuelSpillTwo, COL_FUEL_SPILL_TWO, PhType.VARCHAR)
    setAttribute(result, p.setOilTankOne, COL_OIL_TANK_ONE, PhType.VARCHAR)
    setAttribute(result, p.setOilTankTwo, COL_OIL_TANK_TWO, PhType.VARCHAR)
    // The mileage, fluctuation and check-data columns are decoded as DOUBLE, inspection methods
    // and positions as INTEGER, continue times as BIGINT, and location status as TINYINT. These
    // must match how each column was written, or the decoded values will be wrong.
    setAttribute(result, p.setMileageSpeed, COL_MILEAGE_SPEED, PhType.DOUBLE)
    setAttribute(result, p.setMileageTotal, COL_MILEAGE_TOTAL, PhType.DOUBLE)
    setAttribute(result, p.setWorkInspectionMethodOne, COL_WORK_INSPECTION_METHOD_ONE, PhType.INTEGER)
    setAttribute(result, p.setWorkingPositionOne, COL_WORKING_POSITION_ONE, PhType.INTEGER)
    setAttribute(result, p.setContinueTimeOne, COL_CONTINUE_TIME_ONE, PhType.BIGINT)
    setAttribute(result, p.setProvince, COL_PROVINCE, PhType.VARCHAR)
    setAttribute(result, p.setWorkInspectionMethodTwo, COL_WORK_INSPECTION_METHOD_TWO, PhType.INTEGER)
    setAttribute(result, p.setWorkingPositionTwo, COL_WORKING_POSITION_TWO, PhType.INTEGER)
    setAttribute(result, p.setContinueTimeTwo, COL_CONTINUE_TIME_TWO, PhType.BIGINT)
    setAttribute(result, p.setFluctuateValueOne, COL_FLUCTUATE_VALUE_ONE, PhType.DOUBLE)
    setAttribute(result, p.setFluctuateValueTwo, COL_FLUCTUATE_VALUE_TWO, PhType.DOUBLE)
    setAttribute(result, p.setCheckDataOne, COL_CHECK_DATA_ONE, PhType.DOUBLE)
    setAttribute(result, p.setCheckDataTwo, COL_CHECK_DATA_TWO, PhType.DOUBLE)
    setAttribute(result, p.setFormattedAddress, COL_ADDRESS, PhType.VARCHAR)
    setAttribute(result, p.setSatelliteNumber, COL_SATELLITE_NUMBER, PhType.VARCHAR)
    setAttribute(result, p.setLocationStatus, COL_LOCATION_STATUS, PhType.TINYINT)
    setAttribute(result, p.setInvalid, COL_INVALID, PhType.INTEGER)
    setAttribute(result, p.setOriginalLatitude, COL_ORIGINAL_LATITUDE, PhType.VARCHAR)
    setAttribute(result, p.setOriginalLongtitude, COL_ORIGINAL_LONGTITUDE, PhType.VARCHAR)
    setAttribute(result, p.setGroupId, GROUP_ID, PhType.VARCHAR)
    setAttribute(result, p.setObdObj, OBD_OBJ, PhType.VARCHAR)
    setAttribute(result, p.setInvalidType, INVALID_TYPE, PhType.INTEGER)
    p
  }
}
