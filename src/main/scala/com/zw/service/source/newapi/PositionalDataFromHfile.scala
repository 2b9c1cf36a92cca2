/*
 * Loads one day of vehicle position records from the HBase POSITIONAL table into a Spark RDD keyed
 * by monitor UUID. It builds one row-key range per vehicle id, then reads either from a fresh
 * table snapshot or straight from the table, depending on whether the snapshot step succeeds. Each
 * row is decoded into a Positional and joined with a broadcast map of MonitorInfo. Rows are then
 * grouped per monitor, sorted by time, and persisted under a per-day cache name. A later call on
 * the same SparkContext finds that persisted RDD by name and returns it without rescanning.
 */
package com.zw.service.source.newapi

import java.util
import java.util.UUID

import com.redislabs.provider.redis._
import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.PhType._
import com.zw.service.entity.Positional
import com.zw.service.util.PhTypeUtil
import org.apache.hadoop.fs.Path
import org.apache.hadoop.hbase.{HBaseConfiguration, HConstants}
import org.apache.hadoop.hbase.client.{Result, Scan}
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter.RowRange
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.mapreduce.Job
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.apache.spark.storage.StorageLevel
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag

/**
  *
  * 从hbase的Hfile中直接读取数据
  */
class PositionalDataFromHfile extends SourceNewAPI[Positional] {

  /**
   * Supplies a Kryo-based Spark Encoder for any type that has a ClassTag, so Dataset operations in
   * scope need no hand-written encoders.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  private val log = LoggerFactory.getLogger(this.getClass)

  override val sourceChinese: String = "扫描hfile方式读取位置数据"

  /**
   * Assigned only by initRedisConf, which load calls only on the uncached path, so it stays null
   * when the cached RDD is returned.
   */
  var rContext: RedisContext = _

  /**
   * Set at the start of every load from initTime(params). It is the start of the one-day window
   * that is scanned and the date part of the cache name.
   */
  var time: DateTime = _

  def initRedisConf(sparkSession: SparkSession): Unit = {
    rContext = new RedisContext(sparkSession.sparkContext)
  }

  /**
    * 设置hbase NAME_SPACE
    */
  private def getHbaseNameSpacePrefix(params: util.Map[String, AnyRef]): String = {
    // The namespace parameter must be present, because a null value would throw on this
    // comparison. The default namespace, compared ignoring case, gives an empty prefix; for
    // example "biz" gives the table name "biz:POSITIONAL".
    if (params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String].equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT))
      ""
    else
      params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String] + ":"
  }

  //加载位置数据
  private val FAMILY = "0".getBytes
  /**
   * Column qualifiers in family "0". A column is fetched only if getScan adds it, and decoded only
   * if loadPositionalData reads it.
   */
  private val COL_GPS_MILE = "GPS_MILE".getBytes
  private val COL_ID = "ID".getBytes
  private val COL_ASSIGNMENT_NAME = "ASSIGNMENT_NAME".getBytes
  private val COL_ALARM = "ALARM".getBytes
  private val COL_STATUS = "STATUS".getBytes
  private val COL_LONGTITUDE = "LONGTITUDE".getBytes
  private val COL_LATITUDE = "LATITUDE".getBytes
  private val COL_SPEED = "SPEED".getBytes
  private val COL_RESERVE = "RESERVE".getBytes
  private val COL_TOTAL_OILWEAR_ONE = "TOTAL_OILWEAR_ONE".getBytes
  private val COL_OILTANK_TEMPERATURE_ONE = "OILTANK_TEMPERATURE_ONE".getBytes
  private val COL_PLATE_NUMBER = "PLATE_NUMBER".getBytes
  private val COL_VEHICLE_TYPE = "VEHICLE_TYPE".getBytes
  private val COL_SATELLITE_NUMBER = "SATELLITE_NUMBER".getBytes
  private val COL_FUEL_AMOUNT_ONE = "FUEL_AMOUNT_ONE".getBytes
  private val COL_FUEL_AMOUNT_TWO = "FUEL_AMOUNT_TWO".getBytes
  private val COL_FUEL_SPILL_ONE = "FUEL_SPILL_ONE".getBytes
  private val COL_FUEL_SPILL_TWO = "FUEL_SPILL_TWO".getBytes
  private val COL_OIL_TANK_ONE = "OIL_TANK_ONE".getBytes
  private val COL_OIL_TANK_TWO = "OIL_TANK_TWO".getBytes
  private val COL_MILEAGE_SPEED = "MILEAGE_SPEED".getBytes
  private val COL_MILEAGE_TOTAL = "MILEAGE_TOTAL".getBytes
  private val COL_WORK_INSPECTION_METHOD_ONE = "WORK_INSPECTION_METHOD_ONE".getBytes

  private val COL_WORKING_POSITION_ONE = "WORKING_POSITION_ONE".getBytes
  private val COL_CONTINUE_TIME_ONE = "CONTINUE_TIME_ONE".getBytes
  private val COL_PROVINCE = "PROVINCE".getBytes
  private val COL_WORK_INSPECTION_METHOD_TWO = "WORK_INSPECTION_METHOD_TWO".getBytes
  private val COL_CONTINUE_TIME_TWO = "CONTINUE_TIME_TWO".getBytes
  private val COL_FLUCTUATE_VALUE_ONE = "FLUCTUATE_VALUE_ONE".getBytes
  private val COL_FLUCTUATE_VALUE_TWO = "FLUCTUATE_VALUE_TWO".getBytes
  private val COL_CHECK_DATA_ONE = "CHECK_DATA_ONE".getBytes
  private val COL_CHECK_DATA_TWO = "CHECK_DATA_TWO".getBytes
  private val COL_ADDRESS = "ADDRESS".getBytes
  private val COL_LOCATION_STATUS = "LOCATION_STATUS".getBytes
  private val COL_WORKING_POSITION_TWO = "WORKING_POSITION_TWO".getBytes
  private val COL_INVALID = "INVALID".getBytes
  private val COL_ORIGINAL_LATITUDE = "ORIGINAL_LATITUDE".getBytes
  private val COL_ORIGINAL_LONGTITUDE = "ORIGINAL_LONGTITUDE".getBytes
  private val GROUP_ID = "GROUP_ID".getBytes
  private val OBD_OBJ = "OBD_OBJ".getBytes

  val TABLE_POSITIONAL: String = "POSITIONAL"

  /**
    * 读取hfile文件中的位置数据
    *
    * @return key：monitorId , value:(位置数据, MonitorInfo)
    */
  override def load(ss: SparkSession, params: util.Map[String, AnyRef]):
  // Returns, per monitor UUID, that monitor's positions for the day in ascending vtime order,
  // paired with its MonitorInfo.
  RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    time = initTime(params)
    val positionalTableNameHbase: String = getHbaseNameSpacePrefix(params) + TABLE_POSITIONAL

    // get cache name
    val positionalCacheName = SourceUtils.getCacheName(positionalTableNameHbase, time)
    import scala.collection.JavaConversions._
    // Maps RDD id to RDD for everything persisted in this SparkContext; the name set by setName
    // further down is what identifies the day's result.
    val ds = ss.sparkContext.getPersistentRDDs
    if (ds.exists(f => positionalCacheName.equals(f._2.name))) {
      log.info("已读取过当天位置数据。直接返回")
      // Writes every persisted RDD's id and name to stdout, not to the logger.
      ds.foreach(f => println(s" key:${f._1},value:${f._2.name}"))
      val map = ds.filter(f => positionalCacheName.equals(f._2.name))
      // Takes the first RDD carrying the cache name and casts it without checking its element
      // type.
      map.values.head.asInstanceOf[RDD[(UUID, (Iterable[Positional], MonitorInfo))]]
    }
    else {
      log.info(s"未读取过当天位置数据。查询hbase:缓存名:${positionalCacheName}")
      initRedisConf(ss)
      log.info(s"+++${sourceChinese}数据处理:${time.toString("yyyy-MM-dd HH:mm:ss")}")
      val hconf = HBaseConfiguration.create()
      // The quorum, znode parent and HBase root dir must all be in params, since toString on a
      // missing value throws.
      hconf.set(HConstants.ZOOKEEPER_QUORUM, params.get(HConstants.ZOOKEEPER_QUORUM).toString)
      hconf.set(HConstants.ZOOKEEPER_ZNODE_PARENT, params.get(HConstants.ZOOKEEPER_ZNODE_PARENT).toString)
      hconf.set(HConstants.HBASE_DIR, params.get(HConstants.HBASE_DIR).toString)
      // Used only on the snapshot path, as the restore directory passed to
      // TableSnapshotInputFormat.setInput.
      val path = new Path(params.get("temp.path").toString)

      val positionalSnapName = SourceUtils.getSnapname(positionalTableNameHbase)
      // The Boolean result picks the read path below: true reads the snapshot, false scans the
      // live table.
      val addSanpshotRes = SourceUtils.addSnapshot(positionalSnapName, positionalTableNameHbase, hconf)

      // The window is [day start, next day start) in milliseconds; getRowRangeList turns both ends
      // into seconds.
      val startTime = time.getMillis
      val endTime = time.plusDays(1).getMillis
      // A non-blank comma-separated testId replaces the normal vehicle id source; for example
      // "a,b" yields two ids in a single partition.
      val testIds =
        if (params.containsKey("testId") && params.get("testId").asInstanceOf[String].trim.length > 0)
          params.get("testId").asInstanceOf[String].trim.split(",").seq
        else
          null
      val vcids =
        if (testIds == null) {
          SourceUtils.loadVcid(ss, params)
        } else {
          ss.sparkContext.makeRDD(testIds, 1)
        }
      // An empty id set returns early, before any snapshot read or broadcast is made.
      if (vcids.isEmpty()) {
        log.info("时间:" + time.toString("yyyy-MM-dd") + "未找到要聚集的车辆ID")
        return ss.sparkContext.emptyRDD[(UUID, (Iterable[Positional], MonitorInfo))]
      }
      val vcidsCnt = vcids.count()
      showVcIdCnt(params, vcidsCnt)

      if (vcidsCnt == 0) {
        return ss.sparkContext.emptyRDD[(UUID, (Iterable[Positional], MonitorInfo))]
      }
      // All ids are collected to the driver, so the filter holds one row range per vehicle.
      val rrList = getRowRangeList(startTime, endTime, vcids)
      val monitorRDD = SourceUtils.getMonitorRDD(params, ss)
      // The monitor map is collected to the driver and broadcast, so each partition can look up
      // MonitorInfo by UUID without a shuffle.
      val monitorBroadCast = ss.sparkContext.broadcast(monitorRDD.collectAsMap())

      val scan = getScan(rrList)
      // Both input formats read the scan from the configuration string set here, so the column
      // list and row-range filter apply on either path.
      val scanStr = SourceUtils.convertScanToString(scan)
      hconf.set(org.apache.hadoop.hbase.mapreduce.TableInputFormat.SCAN, scanStr)
      SourceUtils.setHbaseCommonParam(hconf)

      val rdd = if (addSanpshotRes) {
        /*
      *  使用 scanSnapShot API 读取数据
      */
        val job: Job = Job.getInstance(hconf)
        org.apache.hadoop.hbase.mapreduce.TableSnapshotInputFormat
          .setInput(job, positionalSnapName, path)
        // Load an RDD of (ImmutableBytesWritable, Result) tuples from the snapshot
        ss.sparkContext.newAPIHadoopRDD(
          job.getConfiguration,
          classOf[org.apache.hadoop.hbase.mapreduce.TableSnapshotInputFormat],
          classOf[ImmutableBytesWritable],
          classOf[org.apache.hadoop.hbase.client.Result])
      } else {
        /*
         *  使用 scan API 读取数据
         */
        hconf.set(org.apache.hadoop.hbase.mapreduce.TableInputFormat.INPUT_TABLE, positionalTableNameHbase)
        // Load an RDD of (ImmutableBytesWritable, Result) tuples from the table
        ss.sparkContext.newAPIHadoopRDD(
          hconf,
          classOf[org.apache.hadoop.hbase.mapreduce.TableInputFormat],
          classOf[ImmutableBytesWritable],
          classOf[org.apache.hadoop.hbase.client.Result])
      }

      val positionalRDD = rdd.map(r => loadPositionalData(r._2))
        .map(p => (UuidUtils.getUUIDFromBytes(p.getVehicleId), p))
        .mapPartitions { p =>
          val map = monitorBroadCast.value
          // Records whose UUID is absent from the monitor map become null and are dropped by the
          // following filter.
          p.map(f => if (map.contains(f._1)) ((f._1, map.get(f._1).get), f._2) else null)
        }.filter(_ != null)
        .groupByKey((vcidsCnt / 50).toInt + 1)
        .map(r => (r._1._1, (r._2.toStream.sortBy(_.getVtime).toIterable, r._1._2)))
        .persist(StorageLevel.DISK_ONLY_2)
        .setName(positionalCacheName)
      // Runs a job. The named RDD is already marked persisted here, so a later call with the same
      // cache name still finds and returns it even when it is empty.
      if (positionalRDD.isEmpty()) {
        log.info(s"----已配置车辆信息的${sourceChinese}数据量：0,监控对象数量:0")
        ss.sparkContext.emptyRDD
      } else {
        // reduce is called only when the RDD is non-empty, so it always has an element. allCount
        // counts positions across all groups, and vehicleCount counts groups.
        val allCount = positionalRDD.flatMapValues(f => f._1).map(_ => 1L).reduce(_ + _)
        val vehicleCount = positionalRDD.map(_ => 1L).reduce(_ + _)
        log.info(s"----已配置车辆信息的${sourceChinese}数据量：${allCount},监控对象数量:${vehicleCount}")
        positionalRDD
      }
    }
  }

  /**
    * 获得多范围RowRange
    *
    * @param vcids     id，需要使用collect回收至driver
    */
  private def getRowRangeList(startTime: Long, endTime: Long, vcids: RDD[String]) = {
    // Each row key is the 16 id bytes followed by the BIGINT-encoded epoch second. For example,
    // startTime 86400000 and endTime 172800000 give the range [id+86400, id+172800), start
    // inclusive and end exclusive.
    val rrList = new util.ArrayList[RowRange]()
    vcids.collect().foreach(row => {
      val bytes = UuidUtils.getBytesFromStr(row)
      val bytesStart = Bytes.add(bytes, PhTypeUtil.toBytes(startTime / 1000, BIGINT))
      val bytesEnd = Bytes.add(bytes, PhTypeUtil.toBytes(endTime / 1000, BIGINT))
      val rr = new RowRange(bytesStart, true, bytesEnd, false)
      rrList.add(rr)
    })
    rrList
  }

  /**
    * 打印监控车辆数量
    */
  private def showVcIdCnt(params: util.Map[String, AnyRef], vcidsCnt: Long) = {
    // The flag only changes the log text. A missing key counts as false, and the cast unboxes the
    // stored java.lang.Boolean.
    if (params.getOrDefault(GatherKeys.READ_VCID_FROM_HBASE, java.lang.Boolean.FALSE).asInstanceOf[Boolean]) {
      log.info(s"*****redis+hbase监控vcid数量:${vcidsCnt}")
    } else {
      log.info(s"*****redis监控vcid数量:${vcidsCnt}")
    }
  }

  /**
    * 获得扫描器
    */
  private def getScan(rrList: util.ArrayList[RowRange]) = {
    // Block caching is off, so this bulk scan does not push hot data out of the region servers'
    // block cache.
    val scan = new Scan()
    scan.setCacheBlocks(false)
    // A batch of 40 equals the 40 columns added below, so each row arrives as one Result. Adding a
    // column would split rows across Results, and loadPositionalData would then build partial
    // records.
    scan.setBatch(40)
    // 2000 rows per RPC, with each response capped at 10 MB by the next line.
    scan.setCaching(2000)
    scan.setMaxResultSize(10485760) // 10MB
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
    // Only rows inside one of the per-vehicle, per-day key ranges are returned.
    scan.setFilter(new MultiRowRangeFilter(rrList))
    scan
  }

  /**
    * 把Result解析成Position对象
    */
  def loadPositionalData(result: Result): Positional = {
    // Row-key layout: bytes 0–15 hold the vehicle id, and bytes 16–23 hold the BIGINT-encoded time
    // in seconds.
    val p: Positional = new Positional
    p.setVehicleId(result.getRow.slice(0, 16))
    val vtime = PhTypeUtil.toObject(result.getRow.slice(16, 24), BIGINT).asInstanceOf[Long]
    p.setVtime(vtime)
    // vtime is in seconds, so it is scaled to milliseconds and formatted in the JVM default time
    // zone.
    p.setVtimeStr(new DateTime(p.getVtime * 1000).toString("yyyy-MM-dd HH:mm:ss"))
    // Each call pairs a qualifier with the PhType used to decode its bytes and the setter that
    // receives the value. The type given here must match how the column was written.
    setAttribute(result, p.setGpsMile, COL_GPS_MILE, VARCHAR)
    setAttribute(result, p.setId, COL_ID, VARCHAR)
    setAttribute(result, p.setAssignmentName, COL_ASSIGNMENT_NAME, VARCHAR)
    setAttribute(result, p.setAlarm, COL_ALARM, VARCHAR)
    setAttribute(result, p.setStatus, COL_STATUS, VARCHAR)
    setAttribute(result, p.setLongtitude, COL_LONGTITUDE, VARCHAR)
    setAttribute(result, p.setLatitude, COL_LATITUDE, VARCHAR)
    setAttribute(result, p.setSpeed, COL_SPEED, VARCHAR)
    setAttribute(result, p.setReserve, COL_RESERVE, VARCHAR)
    setAttribute(result, p.setTotalOilwearOne, COL_TOTAL_OILWEAR_ONE, VARCHAR)
    setAttribute(result, p.setPlateNumber, COL_PLATE_NUMBER, VARCHAR)
    setAttribute(result, p.setVehicleType, COL_VEHICLE_TYPE, VARCHAR)
    setAttribute(result, p.setFuelAmountOne, COL_FUEL_AMOUNT_ONE, VARCHAR)
    setAttribute(result, p.setFuelAmountTwo, COL_FUEL_AMOUNT_TWO, VARCHAR)
    setAttribute(result, p.setFuelSpillOne, COL_FUEL_SPILL_ONE, VARCHAR)
    setAttribute(result, p.setFuelSpillTwo, COL_FUEL_SPILL_TWO, VARCHAR)
    setAttribute(result, p.setOilTankOne, COL_OIL_TANK_ONE, VARCHAR)
    setAttribute(result, p.setOilTankTwo, COL_OIL_TANK_TWO, VARCHAR)
    setAttribute(result, p.setMileageSpeed, COL_MILEAGE_SPEED, DOUBLE)
    setAttribute(result, p.setMileageTotal, COL_MILEAGE_TOTAL, DOUBLE)
    setAttribute(result, p.setWorkInspectionMethodOne, COL_WORK_INSPECTION_METHOD_ONE, INTEGER)
    setAttribute(result, p.setWorkingPositionOne, COL_WORKING_POSITION_ONE, INTEGER)
    setAttribute(result, p.setContinueTimeOne, COL_CONTINUE_TIME_ONE, BIGINT)
    setAttribute(result, p.setProvince, COL_PROVINCE, VARCHAR)
    setAttribute(result, p.setWorkInspectionMethodTwo, COL_WORK_INSPECTION_METHOD_TWO, INTEGER)
    setAttribute(result, p.setWorkingPositionTwo, COL_WORKING_POSITION_TWO, INTEGER)
    setAttribute(result, p.setContinueTimeTwo, COL_CONTINUE_TIME_TWO, BIGINT)
    setAttribute(result, p.setFluctuateValueOne, COL_FLUCTUATE_VALUE_ONE, DOUBLE)
    setAttribute(result, p.setFluctuateValueTwo, COL_FLUCTUATE_VALUE_TWO, DOUBLE)
    setAttribute(result, p.setCheckDataOne, COL_CHECK_DATA_ONE, DOUBLE)
    setAttribute(result, p.setCheckDataTwo, COL_CHECK_DATA_TWO, DOUBLE)
    setAttribute(result, p.setFormattedAddress, COL_ADDRESS, VARCHAR)
    setAttribute(result, p.setSatelliteNumber, COL_SATELLITE_NUMBER, VARCHAR)
    setAttribute(result, p.setLocationStatus, COL_LOCATION_STATUS, TINYINT)
    setAttribute(result, p.setInvalid, COL_INVALID, INTEGER)
    setAttribute(result, p.setOriginalLatitude, COL_ORIGINAL_LATITUDE, VARCHAR)
    setAttribute(result, p.setOriginalLongtitude, COL_ORIGINAL_LONGTITUDE, VARCHAR)
    setAttribute(result, p.setGroupId, GROUP_ID, VARCHAR)
    setAttribute(result, p.setObdObj, OBD_OBJ, VARCHAR)

    p
  }
}
