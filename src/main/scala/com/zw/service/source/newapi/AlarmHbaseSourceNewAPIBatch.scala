/*
 * Loads one day of alarm records from an HBase table into a Spark RDD keyed by vehicle id, where
 * each value pairs that vehicle's alarms with its monitor info. load works out the day, and
 * returns an already persisted RDD with the matching name if one exists. Otherwise it builds one
 * row range per monitored vehicle id and scans only those ranges. Each HBase Result is decoded by
 * loadAlarmData, joined to a broadcast monitor map, and grouped per vehicle with alarms in
 * start-time order. The grouped RDD is then persisted to disk under that name, so a later call for
 * the same day reuses it.
 */
package com.zw.service.source.newapi

import java.util
import java.util.UUID

import com.redislabs.provider.redis._
import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.conf.ConfKeys
import com.zw.service.entity.{AlarmSourceEntity, PhType}
import com.zw.service.util.PhTypeUtil
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.client.Result
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter.RowRange
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.apache.spark.storage.StorageLevel
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.collection.Iterable
import scala.reflect.ClassTag

/**
  * 报警应用_新接口_批量
  */
class AlarmHbaseSourceNewAPIBatch extends SourceNewAPI[AlarmSourceEntity] {

  /**
   * Supplies a Kryo-based Spark Encoder for any type that has a ClassTag, so Dataset operations in
   * this class can encode entity classes that have no built-in encoder.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  private val log = LoggerFactory.getLogger(this.getClass)

  override val sourceChinese: String = "报警alarm"
  /**
   * Stays null until initRedisConf runs; load calls that method first.
   */
  var rContext:RedisContext = null
  def initRedisConf(sparkSession: SparkSession, params: java.util.Map[String, Object]): Unit = {
    rContext = new RedisContext(sparkSession.sparkContext)
  }

  /**
    * 加载数据源
    *
    * @param ss     SparkSession
    * @param params 配置
    * @return RDD
    */
  override def load(ss: SparkSession, params: java.util.Map[String, Object]): RDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))] = {
    initRedisConf(ss,params)

    // Today minus SOURCE_ADVANCE_DAY days, floored to midnight: with a value of 1 and a run at
    // 15:30, this is midnight at the start of the previous day.
    val time = new DateTime()
      .plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    val nameSpaceHbase = SourceUtils.getHbaseNameSpacePrefix(params)
    //hbase表名
    val alarmTableNameHbase = nameSpaceHbase + "ALARM_HANDLE"

    // startTime is the inclusive and endTime the exclusive bound of the day, both in epoch
    // milliseconds; they become the time half of each row range below.
    val startTime = time.getMillis
    val endTime = time.plusDays(1).getMillis
    // The cache name includes the table name (namespace prefix included) and the day as yyyyMMdd,
    // so each table and each day gets its own persisted RDD.
    val alarmCacheName = "snap." + alarmTableNameHbase + "_" + time.toString("yyyyMMdd")

    // getPersistentRDDs maps RDD ids to every RDD currently persisted in this SparkContext; a
    // match on name is returned through an unchecked cast to the result type.
    val ds = ss.sparkContext.getPersistentRDDs
    //如果cache中存在当天的数据则直接读取缓存，否则重新获取
    if (ds.exists(f => alarmCacheName.equals(f._2.name))) {
      log.info("已读取过当天报警数据。直接返回")
      ds.foreach(elem=>{
        println(" key:"+elem._1+",value:"+elem._2.name+",type:"+elem._2.getClass)
      })
      return ds.filter(f => alarmCacheName.equals(f._2.name)).values.head
        .asInstanceOf[RDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))]]
    }


    val vcids = SourceUtils.loadVcid(ss, params)

    if (vcids.isEmpty()) {
      log.info("时间:" + time.toString("yyyy-MM-dd") + "未再到要聚集的车辆ID")
      return ss.sparkContext.emptyRDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))]
    }
    val vcidCnt=vcids.count()
    log.info("*****redis监控vcid数量:" +vcidCnt)
    if (vcidCnt == 0) {
      return ss.sparkContext.emptyRDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))]
    }

    // Row keys start with the 16-byte vehicle id, followed by the 8-byte BIGINT alarm start time,
    // so [id+startTime, id+endTime) covers exactly one vehicle's alarms that start within the day.
    // All ids are collected to the driver to build the ranges.
    val rrList = new java.util.ArrayList[RowRange]()
    vcids.collect().foreach {
      row =>
        val bytesStart = Bytes.add(UuidUtils.getBytesFromStr(row), PhTypeUtil.toBytes(startTime, PhType.BIGINT))
        val bytesEnd = Bytes.add(UuidUtils.getBytesFromStr(row), PhTypeUtil.toBytes(endTime, PhType.BIGINT))
        val rr = new RowRange(bytesStart, true, bytesEnd, false)
        rrList.add(rr)
    }

    // The monitor map is collected and broadcast, so each partition can look up vehicle ids
    // locally instead of running a shuffle join.
    val monitorBroadCast = ss.sparkContext.broadcast(SourceUtils.getMonitorRDD(params, ss).collectAsMap())
    // Copies the context's Hadoop configuration, so setting SCAN and INPUT_TABLE does not change
    // the shared configuration.
    val conf = new Configuration(ss.sparkContext.hadoopConfiguration)
    SourceUtils.setHbaseCommonParam(conf)
    // TableInputFormat reads its Scan from the configuration, so the Scan has to be serialized to
    // a string first.
    val scanStr = SourceUtils.convertScanToString(getScan(rrList))
    conf.set(TableInputFormat.SCAN, scanStr)
    conf.set(TableInputFormat.INPUT_TABLE, alarmTableNameHbase)
    val vehicleAlarmRDD: RDD[(UUID, AlarmSourceEntity)] = ss.sparkContext.newAPIHadoopRDD(conf, classOf[TableInputFormat], classOf[ImmutableBytesWritable], classOf[Result])
      .map(r => this.loadAlarmData(r._2))
      .map(a => {
        (a.getVehicleId,a)
      })

    // Alarms whose vehicle id is missing from the monitor map become null here and are dropped by
    // the filter.
    val monitorAlarmRDD: RDD[((UUID, MonitorInfo), AlarmSourceEntity)] = vehicleAlarmRDD
      .mapPartitions(p => {
        val map = monitorBroadCast.value
        p.map(f => {
          if(map.contains(f._1)){
            ((f._1,map.get(f._1).get) , f._2)
          }else{
            null
          }
        })
      }).filter(f => f != null)

    // Uses vcidCnt/50+1 partitions, so 120 ids give 3 partitions and 10 ids give 1. Each group is
    // re-keyed to the UUID and its alarms are sorted by start time. The result is persisted twice
    // on disk and named so the cache check at the top of load can find it.
    val alarmRDD = monitorAlarmRDD
      .groupByKey((vcidCnt / 50).toInt + 1)
      .map(r => (r._1._1, (r._2.toStream.sortBy[Long](_.getAlarmStartTime).toIterable, r._1._2)))
      .persist(StorageLevel.DISK_ONLY_2)
      .setName(alarmCacheName)

    // isEmpty runs the first job and fills the persisted RDD. The named RDD stays registered even
    // when it is empty, so a later call for the same day returns it instead of scanning again.
    if (alarmRDD.isEmpty()) {
      log.info(s"----已配置车辆信息的${sourceChinese}数据量：0,监控对象数量:0")
      return ss.sparkContext.emptyRDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))]
    }

    // allCount counts alarms across all vehicles and vehicleCount counts grouped vehicles. reduce
    // needs at least one element, which the isEmpty check above ensures.
    val allCount = alarmRDD.flatMapValues(f => f._1).map(_ => 1L).reduce(_ + _)
    val vehicleCount = alarmRDD.map(_ => 1L).reduce(_ + _)
    log.info(s"----${sourceChinese}数据量：" + allCount + ",监控对象数量:" + vehicleCount)
    alarmRDD
  }

  /**
   * Block caching is off for this one-pass scan. setBatch(32) caps cells per Result above the 16
   * requested columns, so rows are not split. Each RPC returns up to 2000 rows or 10 MiB (10485760
   * bytes). The MultiRowRangeFilter limits the scan to the per-vehicle day ranges.
   */
  private def getScan(rrList: util.ArrayList[RowRange]) = {
    val scan = new org.apache.hadoop.hbase.client.Scan
    scan.setCacheBlocks(false)
    scan.setBatch(32)
    scan.setCaching(2000)
    scan.setMaxResultSize(10485760L)
    scan.addColumn("0".getBytes, "ID".getBytes)
    scan.addColumn("0".getBytes, "PLATE_NUMBER".getBytes)
    scan.addColumn("0".getBytes, "ALARM_END_TIME".getBytes)
    scan.addColumn("0".getBytes, "ALARM_START_LOCATION".getBytes)
    scan.addColumn("0".getBytes, "ALARM_END_LOCATION".getBytes)
    scan.addColumn("0".getBytes, "ALARM_SOURCE".getBytes)
    scan.addColumn("0".getBytes, "SPEED".getBytes)
    scan.addColumn("0".getBytes, "PUSH_TYPE".getBytes)
    scan.addColumn("0".getBytes, "STATUS".getBytes)
    scan.addColumn("0".getBytes, "MAX_SPEED".getBytes)
    scan.addColumn("0".getBytes, "SPEED_LIMIT".getBytes)
    scan.addColumn("0".getBytes, "SEVERITY".getBytes)
    scan.addColumn("0".getBytes, "SPEED_TIME".getBytes)
    scan.addColumn("0".getBytes, "HANDLE_TYPE".getBytes)
    scan.addColumn("0".getBytes, "MILEAGE".getBytes)
    scan.addColumn("0".getBytes, "DESCRIPTION".getBytes)
    scan.setFilter(new org.apache.hadoop.hbase.filter.MultiRowRangeFilter(rrList))
    scan
  }

  /**
   * Decodes one Result into an AlarmSourceEntity. Vehicle id, start time and alarm type come from
   * the row key at offsets 0 (16 bytes), 16 (8 bytes) and 24 (4 bytes), matching the layout used
   * to build the ranges in load. The other fields come from columns decoded with PhTypeUtil.
   */
  def loadAlarmData(result: Result): AlarmSourceEntity = {
    val a: AlarmSourceEntity = new AlarmSourceEntity
    val row = result.getRow
    val vehicleIdByte: Array[Byte] = Bytes.copy(row, 0, 16)
    val alarmTypeByte: Array[Byte] = Bytes.copy(row, 24, 4)
    val alarmStartTime: Array[Byte] = Bytes.copy(row, 16, 8)
    val alarmType: Int = PhTypeUtil.toObject(alarmTypeByte, PhType.INTEGER).asInstanceOf[Int]
    val plateNumBytes: Array[Byte] = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_HANDLE_PLATE_NUMBER)
    val speed: Array[Byte] = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_HANDLE_SPEED)
    var alarmEndTime: Array[Byte] = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_END_TIME)
    // When the end-time column is absent, the alarm's end time falls back to its start time.
    if (alarmEndTime == null) alarmEndTime = alarmStartTime
    val alarmStartLocation: Array[Byte] = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_START_LOCATION)
    val alarmEndLocation: Array[Byte] = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_END_LOCATION)
    val plateNum: String = PhTypeUtil.toObject(plateNumBytes, PhType.VARCHAR).asInstanceOf[String]
    val alarmSouce: Array[Byte] = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_SOURCE)
    val pushType: Array[Byte] = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_PUSH_TYPE)
    val status: Array[Byte] = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_STATUS)
    a.setVehicleId(UuidUtils.getUUIDFromBytes(vehicleIdByte))
    a.setAlarmType(PhTypeUtil.toObject(alarmTypeByte, PhType.INTEGER).asInstanceOf[Int])
    a.setAlarmStartTime(PhTypeUtil.toObject(alarmStartTime, PhType.BIGINT).asInstanceOf[Long])
    a.setAlarmEndTime(PhTypeUtil.toObject(alarmEndTime, PhType.BIGINT).asInstanceOf[Long])
    a.setAlarmStartLocation(PhTypeUtil.toObject(alarmStartLocation, PhType.VARCHAR).asInstanceOf[String])
    a.setAlarmEndLocation(PhTypeUtil.toObject(alarmEndLocation, PhType.VARCHAR).asInstanceOf[String])
    a.setSpeed(PhTypeUtil.toObject(speed, PhType.VARCHAR).asInstanceOf[String])
    // Numeric columns such as source, push type and status are set only when present, so their
    // setters are not called for missing cells.
    if (alarmSouce != null) a.setAlarmSouce(PhTypeUtil.toObject(alarmSouce, PhType.INTEGER).asInstanceOf[Int])
    a.setAlarmType(alarmType)
    a.setPlateNum(plateNum)
    if (pushType != null) a.setPushType(PhTypeUtil.toObject(pushType, PhType.INTEGER).asInstanceOf[Int])
    if (status != null) a.setStatus(PhTypeUtil.toObject(status, PhType.INTEGER).asInstanceOf[Int])
    //报警处理信息
    val maxSpeed: Array[Byte] = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.MAX_SPEED)
    val speedLimit: Array[Byte] = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.SPEED_LIMIT)
    val severity: Array[Byte] = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.SEVERITY)
    val speedTime: Array[Byte] = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.SPEED_TIME)
    val handleType: Array[Byte] = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.HANDLE_TYPE)
    val mileage: Array[Byte] = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.MILEAGE)
    val description: Array[Byte] = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.DESCRIPTION)

    // MAX_SPEED, SPEED_LIMIT, SEVERITY and MILEAGE are decoded as DOUBLE and SPEED_TIME as
    // INTEGER, each only when the cell exists. HANDLE_TYPE and DESCRIPTION are passed to toObject
    // just as getValue returned them.
    if (maxSpeed != null) a.setMaxSpeed(PhTypeUtil.toObject(maxSpeed, PhType.DOUBLE).asInstanceOf[Double])
    if (speedLimit != null) a.setSpeedLimit(PhTypeUtil.toObject(speedLimit, PhType.DOUBLE).asInstanceOf[Double])
    if (severity != null) a.setSeverity(PhTypeUtil.toObject(severity, PhType.DOUBLE).asInstanceOf[Double])
    if (speedTime != null) a.setSpeedTime(PhTypeUtil.toObject(speedTime, PhType.INTEGER).asInstanceOf[Integer])
    a.setHandleType(PhTypeUtil.toObject(handleType, PhType.VARCHAR).asInstanceOf[String])
    if (mileage != null) a.setMileage(PhTypeUtil.toObject(mileage, PhType.DOUBLE).asInstanceOf[Double])
    a.setDescription(PhTypeUtil.toObject(description, PhType.VARCHAR).asInstanceOf[String])
    a
  }
}
