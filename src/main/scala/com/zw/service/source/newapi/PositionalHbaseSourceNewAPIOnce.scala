/*
 * Reads one day of vehicle position rows from an HBase table through Spark's TableInputFormat,
 * turns each row into a Positional, keeps only rows whose vehicle UUID appears in the monitor map
 * from SourceUtils.getMonitorRDD, and groups them per monitor. load is the entry point: it sets
 * the ZooKeeper and HBase fields from params, builds a Scan over column family "0" limited to a
 * time range, and hands it to the input format through convertScanToString. It then maps every
 * Result through loadPositionalData. The grouped RDD is persisted to disk with two replicas and
 * counted twice before it is returned, so those counts are what first compute it.
 * getHBaseConfiguration reads the fields that load assigns, so its values are only set after load
 * has run.
 */
package com.zw.service.source.newapi

import java.util
import java.util.UUID

import com.redislabs.provider.redis.RedisContext
import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{PhType, Positional}
import com.zw.service.util.PhTypeUtil
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.HBaseConfiguration
import org.apache.hadoop.hbase.client.{Result, Scan}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.hadoop.hbase.protobuf.ProtobufUtil
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.apache.spark.storage.StorageLevel
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag

class PositionalHbaseSourceNewAPIOnce extends SourceNewAPI[Positional] {
  private val log = LoggerFactory.getLogger(this.getClass)

  /**
   * Supplies a Kryo-based Spark Encoder for any type that has a ClassTag in scope.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  override val sourceChinese: String = "位置相关离线"

  /**
   * These four fields stay null until load assigns them from params.
   */
  var zkurl: String = _
  var zkport: String = _
  var hbase_master: String = _
  var znode_parent: String = _

  /**
   * Ignores params; it creates a RedisContext on the session's SparkContext and stores it in
   * rContext.
   */
  def initRedisConf(sparkSession: SparkSession, params: java.util.Map[String, Object]): Unit = {
    rContext = new RedisContext(sparkSession.sparkContext)
  }

  /**
   * Builds a fresh HBase client configuration from the connection fields, with the same 600000 ms
   * timeouts and a pool of 10 round-robin IPC connections that load sets on its own job
   * configuration.
   */
  def getHBaseConfiguration(): Configuration = {
    val hConf = HBaseConfiguration.create()
    hConf.set("hbase.zookeeper.quorum", zkurl)
    hConf.set("hbase.zookeeper.property.clientPort", zkport)
    hConf.set("hbase.master", hbase_master)
    hConf.set("zookeeper.znode.parent", znode_parent)
    hConf.set("hbase.rpc.timeout", "600000")
    hConf.set("hbase.client.operation.timeout", "600000")
    hConf.set("hbase.client.scanner.timeout.period", "600000")
    hConf.set("phoenix.query.timeoutMs", "600000")
    hConf.set("phoenix.query.keepAliveMs", "600000")
    hConf.set("hbase.client.ipc.pool.type", "RoundRobinPool")
    hConf.set("hbase.client.ipc.pool.size", "10")
    hConf
  }

  override def load(sparkSession: SparkSession, params: util.Map[String, Object]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    zkurl = params.get("hbase.zookeeper.quorum").asInstanceOf[String]
    // The port is the text after the last colon of the quorum string, for example "zk1,zk2:2181"
    // gives "2181"; zkurl itself keeps the ":2181" suffix.
    zkport = zkurl.split(":").last
    hbase_master = params.get("hbase.master").asInstanceOf[String]
    // The znode parent is the text after the last colon of the Phoenix URL, for example
    // "jdbc:phoenix:zk1:2181:/hbase" gives "/hbase".
    znode_parent = params.get("phoenix.url").asInstanceOf[String].split(":").last
    initRedisConf(sparkSession, params)
    sparkSession.sparkContext.getConf
      .registerKryoClasses(Array(classOf[Positional]))

    // Takes the current time, steps back SOURCE_ADVANCE_DAY days and floors it to midnight, so at
    // 10:30 with an advance of 1 the start is 00:00 of the previous day. Scala unboxes a null
    // param to 0, which gives today's midnight.
    val time = new DateTime().plusDays(-1 * params
      .get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    // The default namespace maps to no prefix, giving table "POSITIONAL"; any other namespace
    // gives "ns:POSITIONAL". A missing namespace param throws NullPointerException here.
    val nameSpaceHbase = if (params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String].equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT)) {
      ""
    } else {
      params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String] + ":"
    }

    val positionalTableNameHbase = nameSpaceHbase + "POSITIONAL"

    val startTime = time.getMillis
    // The end is two days after the start, so the scan window covers cells written up to a day
    // after the target day. The vtime filter below then narrows results to the target day itself.
    val endTime = time.plusDays(2).getMillis
    // Works on a copy so that the table name and scan settings do not change the SparkContext's
    // shared Hadoop configuration.
    val conf = new Configuration(sparkSession.sparkContext.hadoopConfiguration)
    log.info(s"starttime:$startTime,endtime:$endTime")
    conf.set(TableInputFormat.INPUT_TABLE, positionalTableNameHbase)
    conf.set("hbase.rpc.timeout", "600000")
    conf.set("hbase.client.operation.timeout", "600000")
    conf.set("hbase.client.scanner.timeout.period", "600000")
    conf.set("phoenix.query.timeoutMs", "600000")
    conf.set("phoenix.query.keepAliveMs", "600000")
    conf.set("hbase.client.ipc.pool.type", "RoundRobinPool")
    conf.set("hbase.client.ipc.pool.size", "10")
    // Disables block caching for this one-off full scan. It fetches 500 rows per RPC and caps each
    // response at 100 MiB.
    val scan = new Scan()
    scan.setCacheBlocks(false)
    // A batch of 33 equals the number of columns added below, so each row's requested cells come
    // back in a single Result.
    scan.setBatch(33)
    scan.setCaching(500)
    scan.setMaxResultSize(100 * 1024 * 1024)
    scan.addColumn("0".getBytes(), "GPS_MILE".getBytes())
    scan.addColumn("0".getBytes(), "ID".getBytes())
    scan.addColumn("0".getBytes(), "ASSIGNMENT_NAME".getBytes())
    scan.addColumn("0".getBytes(), "ALARM".getBytes())
    scan.addColumn("0".getBytes(), "STATUS".getBytes())
    scan.addColumn("0".getBytes(), "LONGTITUDE".getBytes())
    scan.addColumn("0".getBytes(), "LATITUDE".getBytes())
    scan.addColumn("0".getBytes(), "SPEED".getBytes())
    scan.addColumn("0".getBytes(), "RESERVE".getBytes())
    scan.addColumn("0".getBytes(), "TOTAL_OILWEAR_ONE".getBytes())
    scan.addColumn("0".getBytes(), "OILTANK_TEMPERATURE_ONE".getBytes())
    scan.addColumn("0".getBytes(), "PLATE_NUMBER".getBytes())
    scan.addColumn("0".getBytes(), "VEHICLE_TYPE".getBytes())
    scan.addColumn("0".getBytes(), "SATELLITE_NUMBER".getBytes())
    scan.addColumn("0".getBytes(), "FUEL_AMOUNT_ONE".getBytes())
    scan.addColumn("0".getBytes(), "FUEL_AMOUNT_TWO".getBytes())
    scan.addColumn("0".getBytes(), "FUEL_SPILL_ONE".getBytes())
    scan.addColumn("0".getBytes(), "FUEL_SPILL_TWO".getBytes())
    scan.addColumn("0".getBytes(), "OIL_TANK_ONE".getBytes())
    scan.addColumn("0".getBytes(), "OIL_TANK_TWO".getBytes())
    scan.addColumn("0".getBytes(), "MILEAGE_SPEED".getBytes())
    scan.addColumn("0".getBytes(), "MILEAGE_TOTAL".getBytes())
    scan.addColumn("0".getBytes(), "WORK_INSPECTION_METHOD_ONE".getBytes())
    scan.addColumn("0".getBytes(), "WORKING_POSITION_ONE".getBytes())
    scan.addColumn("0".getBytes(), "CONTINUE_TIME_ONE".getBytes())
    scan.addColumn("0".getBytes(), "PROVINCE".getBytes())
    scan.addColumn("0".getBytes(), "WORK_INSPECTION_METHOD_TWO".getBytes())
    scan.addColumn("0".getBytes(), "WORKING_POSITION_TWO".getBytes())
    scan.addColumn("0".getBytes(), "CONTINUE_TIME_TWO".getBytes())
    scan.addColumn("0".getBytes(), "FLUCTUATE_VALUE_ONE".getBytes())
    scan.addColumn("0".getBytes(), "FLUCTUATE_VALUE_TWO".getBytes())
    scan.addColumn("0".getBytes(), "CHECK_DATA_ONE".getBytes())
    scan.addColumn("0".getBytes(), "CHECK_DATA_TWO".getBytes())
    // Filters on cell write timestamps in the half-open range [startTime, endTime), not on the
    // vtime stored in the row key.
    scan.setTimeRange(startTime, endTime)
    // TableInputFormat reads the scan from this configuration key as a Base64 string.
    conf.set(TableInputFormat.SCAN, convertScanToString(scan))

    // Produces one (row key, Result) pair per scanned row.
    val hbaseRDD = sparkSession.sparkContext.newAPIHadoopRDD(conf, classOf[TableInputFormat],
      classOf[ImmutableBytesWritable],
      classOf[Result])

    // The whole monitor map is collected to the driver and broadcast, so it must fit in driver
    // memory and in every executor.
    val redisRDD = SourceUtils.getMonitorRDD(params, sparkSession)
    val monitorBroadCast = sparkSession.sparkContext.broadcast(redisRDD.collectAsMap())

    // vtime is in seconds, so it is multiplied by 1000 before comparing. A row is kept when
    // startTime <= vtime*1000 < startTime + 86400000, i.e. only the 24 hours from the start
    // midnight. Each kept row is keyed by the UUID built from its 16-byte vehicle id.
    val positionalAllData = hbaseRDD.map(r =>
      loadPositionalData(r._2)).filter(f => (startTime <= f.getVtime * 1000L && f.getVtime * 1000L < startTime + 1000L * 3600L * 24L))
      .map(p => (UuidUtils.getUUIDFromBytes(p.getVehicleId), p))

    // Rows whose UUID is absent from the broadcast map become null and are dropped by the filter.
    // Matched rows are keyed by (UUID, MonitorInfo), so the monitor info travels through the
    // grouping without a join.
    val matchedPositional = positionalAllData.mapPartitions { p =>
      val map = monitorBroadCast.value
      p.map { f =>
        if (map.contains(f._1))
          ((f._1, map.get(f._1).get), f._2)
        else
          null
      }
    }.filter(_ ne null)

    // Groups into 500 partitions and reshapes each entry to (UUID, (positions, MonitorInfo)). The
    // result is stored on disk with two replicas so that the counts below and later consumers
    // reuse it instead of rescanning HBase.
    val positionalRDD = matchedPositional.groupByKey(500)
      .map(r => (r._1._1, (r._2, r._1._2)))
      .persist(StorageLevel.DISK_ONLY_2)
      .setName("join")

    // The first action computes and persists the grouped data. reduce throws
    // UnsupportedOperationException when nothing matched, so an empty day fails here rather than
    // returning an empty RDD.
    val allCount = positionalRDD.flatMapValues(f => f._1).map(r => 1L).reduce(_ + _)
    val vehicleCount = positionalRDD.map(r => 1L).reduce(_ + _)
    log.info(s"----${sourceChinese}数据量：$allCount,监控对象数量:$vehicleCount")
    positionalRDD
  }

  /**
   * Pairs the positions with monitor info through a shuffle join instead of a broadcast. The inner
   * join drops UUIDs that are missing on either side, and the result has the same shape and
   * storage level as load's output.
   */
  private def reduceJoin(redisRDD: RDD[(UUID, MonitorInfo)], positionalAllData: RDD[(UUID, Positional)]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    positionalAllData.groupByKey(500)
      .join(redisRDD)
      .persist(StorageLevel.DISK_ONLY_2)
      .setName("join")
  }

  var rContext: RedisContext = _

  /**
    * 将Scan序列化为Base64字符串
    */
  def convertScanToString(scan: Scan): String = {
    // Converts the client Scan into its protobuf message so that its bytes can be encoded for the
    // job configuration.
    val proto = ProtobufUtil.toScan(scan)
    java.util.Base64.getEncoder.encodeToString(proto.toByteArray)
  }

  /**
    * 加载位置信息
    */
  def loadPositionalData(result: Result): Positional = {
    // The row key holds the 16-byte vehicle id in bytes 0 to 15, followed by an 8-byte Phoenix
    // BIGINT vtime in seconds in bytes 16 to 23.
    val p = new Positional
    p.setVehicleId(result.getRow.slice(0, 16))
    val vtime = PhTypeUtil.toObject(result.getRow.slice(16, 24), PhType.BIGINT).asInstanceOf[Long]
    p.setVtime(vtime)
    // Formats the vtime in the JVM's default time zone.
    p.setVtimeStr(new DateTime(p.getVtime * 1000L).toString("yyyy-MM-dd HH:mm:ss"))
    // Unlike the other columns, GPS_MILE is decoded as a plain UTF-8 string with Bytes.toString. A
    // missing cell gives null, and the field is then left unset.
    val gpsmile: String = Bytes.toString(result.getValue("0".getBytes, "GPS_MILE".getBytes))
    if (gpsmile != null) p.setGpsMile(gpsmile)
    // For each column, getValue returns null when the row lacks that cell, so the setter is
    // skipped and the Positional keeps its default value.
    val ID = PhTypeUtil.toObject(result.getValue("0".getBytes, "ID".getBytes), PhType.VARCHAR)
    if (ID != null) {
      p.setId(ID.asInstanceOf[String])
    }

    val assignmentName = PhTypeUtil.toObject(result.getValue("0".getBytes, "ASSIGNMENT_NAME".getBytes), PhType.VARCHAR)
    if (assignmentName != null) {
      p.setAssignmentName(assignmentName.asInstanceOf[String])
    }

    val alarm = PhTypeUtil.toObject(result.getValue("0".getBytes, "ALARM".getBytes), PhType.VARCHAR)
    if (alarm != null) {
      p.setAlarm(alarm.asInstanceOf[String])
    }
    val status = PhTypeUtil.toObject(result.getValue("0".getBytes, "STATUS".getBytes), PhType.VARCHAR)
    if (status != null) {
      p.setStatus(status.asInstanceOf[String])
    }
    val longtitude = PhTypeUtil.toObject(result.getValue("0".getBytes, "LONGTITUDE".getBytes), PhType.VARCHAR)
    if (longtitude != null) {
      p.setLongtitude(longtitude.asInstanceOf[String])
    }
    val latitude = PhTypeUtil.toObject(result.getValue("0".getBytes, "LATITUDE".getBytes), PhType.VARCHAR)
    if (latitude != null) {
      p.setLatitude(latitude.asInstanceOf[String])
    }
    val speed = PhTypeUtil.toObject(result.getValue("0".getBytes, "SPEED".getBytes), PhType.VARCHAR)
    if (speed != null) {
      p.setSpeed(speed.asInstanceOf[String])
    }
    val reserve = PhTypeUtil.toObject(result.getValue("0".getBytes, "RESERVE".getBytes), PhType.VARCHAR)
    if (reserve != null) {
      p.setReserve(reserve.asInstanceOf[String])
    }
    val totalOilwearOne = PhTypeUtil.toObject(result.getValue("0".getBytes, "TOTAL_OILWEAR_ONE".getBytes), PhType.VARCHAR)
    if (totalOilwearOne != null) {
      p.setTotalOilwearOne(totalOilwearOne.asInstanceOf[String])
    }

    val plateNumber = PhTypeUtil.toObject(result.getValue("0".getBytes, "PLATE_NUMBER".getBytes), PhType.VARCHAR)
    if (plateNumber != null) {
      p.setPlateNumber(plateNumber.asInstanceOf[String])
    }
    val vehicleType = PhTypeUtil.toObject(result.getValue("0".getBytes, "VEHICLE_TYPE".getBytes), PhType.VARCHAR)
    if (vehicleType != null) {
      p.setVehicleType(vehicleType.asInstanceOf[String])
    }
    val fuelAmountOne = PhTypeUtil.toObject(result.getValue("0".getBytes, "FUEL_AMOUNT_ONE".getBytes), PhType.VARCHAR)
    if (fuelAmountOne != null) {
      p.setFuelAmountOne(fuelAmountOne.asInstanceOf[String])
    }
    val fuelAmountTwo = PhTypeUtil.toObject(result.getValue("0".getBytes, "FUEL_AMOUNT_TWO".getBytes), PhType.VARCHAR)
    if (fuelAmountTwo != null) {
      p.setFuelAmountTwo(fuelAmountTwo.asInstanceOf[String])
    }
    val fuelSpillOne = PhTypeUtil.toObject(result.getValue("0".getBytes, "FUEL_SPILL_ONE".getBytes), PhType.VARCHAR)
    if (fuelSpillOne != null) {
      p.setFuelSpillOne(fuelSpillOne.asInstanceOf[String])
    }
    val fuelSpillTwo = PhTypeUtil.toObject(result.getValue("0".getBytes, "FUEL_SPILL_TWO".getBytes), PhType.VARCHAR)
    if (fuelSpillTwo != null) {
      p.setFuelSpillTwo(fuelSpillTwo.asInstanceOf[String])
    }
    val oilTankOne = PhTypeUtil.toObject(result.getValue("0".getBytes, "OIL_TANK_ONE".getBytes), PhType.VARCHAR)
    if (oilTankOne != null) {
      p.setOilTankOne(oilTankOne.asInstanceOf[String])
    }
    val oilTankTwo = PhTypeUtil.toObject(result.getValue("0".getBytes, "OIL_TANK_TWO".getBytes), PhType.VARCHAR)
    if (oilTankTwo != null) {
      p.setOilTankTwo(oilTankTwo.asInstanceOf[String])
    }
    // The DOUBLE columns decode to boxed doubles that are unboxed for the setters.
    val mileageSpeed = PhTypeUtil.toObject(result.getValue("0".getBytes, "MILEAGE_SPEED".getBytes), PhType.DOUBLE)
    if (mileageSpeed != null) {
      p.setMileageSpeed(mileageSpeed.asInstanceOf[Double])
    }
    val mileageTotal = PhTypeUtil.toObject(result.getValue("0".getBytes, "MILEAGE_TOTAL".getBytes), PhType.DOUBLE)
    if (mileageTotal != null) {
      p.setMileageTotal(mileageTotal.asInstanceOf[Double])
    }

    // The INTEGER columns are decoded with the Phoenix integer type and unboxed to Int.
    val workInspectionMethodOne = PhTypeUtil.toObject(result.getValue("0".getBytes, "WORK_INSPECTION_METHOD_ONE".getBytes), PhType.INTEGER)
    if (workInspectionMethodOne != null) {
      p.setWorkInspectionMethodOne(workInspectionMethodOne.asInstanceOf[Int])
    }
    val workingPositionOne = PhTypeUtil.toObject(result.getValue("0".getBytes, "WORKING_POSITION_ONE".getBytes), PhType.INTEGER)
    if (workingPositionOne != null) {
      p.setWorkingPositionOne(workingPositionOne.asInstanceOf[Int])
    }
    // The BIGINT columns are unboxed to Long, just like the vtime in the row key.
    val continueTimeOne = PhTypeUtil.toObject(result.getValue("0".getBytes, "CONTINUE_TIME_ONE".getBytes), PhType.BIGINT)
    if (continueTimeOne != null) {
      p.setContinueTimeOne(continueTimeOne.asInstanceOf[Long])
    }
    val province = PhTypeUtil.toObject(result.getValue("0".getBytes, "PROVINCE".getBytes), PhType.VARCHAR)
    if (province != null) p.setProvince(province.asInstanceOf[String])

    val workInspectionMethodTwo = PhTypeUtil.toObject(result.getValue("0".getBytes, "WORK_INSPECTION_METHOD_TWO".getBytes), PhType.INTEGER)
    if (workInspectionMethodTwo != null) {
      p.setWorkInspectionMethodTwo(workInspectionMethodTwo.asInstanceOf[Int])
    }

    val workingPositionTwo = PhTypeUtil.toObject(result.getValue("0".getBytes, "WORKING_POSITION_TWO".getBytes), PhType.INTEGER)
    if (workingPositionTwo != null) {
      p.setWorkingPositionTwo(workingPositionTwo.asInstanceOf[Int])
    }

    val continueTimeTwo = PhTypeUtil.toObject(result.getValue("0".getBytes, "CONTINUE_TIME_TWO".getBytes), PhType.BIGINT)
    if (continueTimeTwo != null) {
      p.setContinueTimeTwo(continueTimeTwo.asInstanceOf[Long])
    }
    val fluctuateValueOne = PhTypeUtil.toObject(result.getValue("0".getBytes, "FLUCTUATE_VALUE_ONE".getBytes), PhType.DOUBLE)
    if (fluctuateValueOne != null) {
      p.setFluctuateValueOne(fluctuateValueOne.asInstanceOf[Double])
    }
    val fluctuateValueTwo = PhTypeUtil.toObject(result.getValue("0".getBytes, "FLUCTUATE_VALUE_TWO".getBytes), PhType.DOUBLE)
    if (fluctuateValueTwo != null) {
      p.setFluctuateValueTwo(fluctuateValueTwo.asInstanceOf[Double])
    }
    val checkDataOne = PhTypeUtil.toObject(result.getValue("0".getBytes, "CHECK_DATA_ONE".getBytes), PhType.DOUBLE)
    if (checkDataOne != null) {
      p.setCheckDataOne(checkDataOne.asInstanceOf[Double])
    }
    val checkDataTwo = PhTypeUtil.toObject(result.getValue("0".getBytes, "CHECK_DATA_TWO".getBytes), PhType.DOUBLE)
    if (checkDataTwo != null) {
      p.setCheckDataTwo(checkDataTwo.asInstanceOf[Double])
    }
    // Returns the record with every present column applied. It is filtered by vtime and keyed by
    // vehicle UUID in load.
    p
  }
}
