/*
 * Loads one day of alarm records from the namespaced ALARM_HANDLE HBase table into a Spark RDD
 * keyed by vehicle UUID, pairing each vehicle's alarms, sorted by start time, with its
 * MonitorInfo. load first looks among the SparkContext's persistent RDDs for one named after the
 * table and day, and returns it if found. Otherwise it builds one row range per vehicle id, scans
 * a snapshot (or the live table if no snapshot was added), decodes each Result through
 * loadAlarmData, keeps only vehicles in a broadcast monitor map, then groups, persists and names
 * the result. getScan fixes the columns and the row-range filter.
 */
package com.zw.service.source.newapi

import java.util.UUID

import com.redislabs.provider.redis._
import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.conf.ConfKeys
import com.zw.service.entity.AlarmSourceEntity
import com.zw.service.entity.PhType.{BIGINT, DOUBLE, INTEGER, VARCHAR}
import com.zw.service.util.PhTypeUtil
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.fs.Path
import org.apache.hadoop.hbase.HBaseConfiguration
import org.apache.hadoop.hbase.client.{Result, Scan}
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter.RowRange
import org.apache.hadoop.hbase.filter.MultiRowRangeFilter
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.{TableInputFormat, TableSnapshotInputFormat}
import org.apache.hadoop.hbase.util.Bytes
import org.apache.hadoop.mapreduce.Job
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession
import org.apache.spark.storage.StorageLevel
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.JavaConversions._
import scala.reflect._

class AlarmDataFromHfile extends SourceNewAPI[AlarmSourceEntity] {
  /**
   * Supplies a Kryo-based Spark SQL Encoder for any type with a ClassTag wherever this class needs
   * an implicit Encoder.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]) = org.apache.spark.sql.Encoders.kryo[A](ct)

  private val log: Logger = LoggerFactory.getLogger(this.getClass)
  override val sourceChinese: String = "报警alarm"

  /**
   * Stays null until load takes the uncached path and calls initRedisConf.
   */
  var rContext: RedisContext = null

  /**
   * Builds a RedisContext over the session's SparkContext and stores it in rContext.
   */
  def initRedisConf(sparkSession: SparkSession, params: java.util.Map[String, Object]): Unit = {
    rContext = new RedisContext(sparkSession.sparkContext)
  }

  /**
    * 读取表数据
    *
    * @param ss     sparkSession
    * @param params 参数集
    * @return (车辆id，(车辆报警数据集合，监控对象信息))
    */
  override def load(ss: SparkSession, params: java.util.Map[String, Object]): RDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))]
  = {
    // 时间
    val time: DateTime = new DateTime()
      .plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    // time is the start of the day SOURCE_ADVANCE_DAY days back, because roundFloorCopy on
    // dayOfYear truncates to midnight. The cache name is "snap.<table>_<yyyyMMdd of that day>", so
    // a second call in the same SparkContext for the same day reuses the persisted result.
    val nameSpaceHbase = SourceUtils.getHbaseNameSpacePrefix(params)
    //  基础表名
    val alarmTableNameHbase = nameSpaceHbase + "ALARM_HANDLE"
    // 缓存的RDD名称
    val alarmCacheName = s"snap.${alarmTableNameHbase}_${time.toString("yyyyMMdd")}"
    // 判断快照是否已读取过
    val ds = ss.sparkContext.getPersistentRDDs

    val rdd: RDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))] =
      if (ds.exists(f => alarmCacheName.equals(f._2.name))) {
        log.info(s"已读取过当天报警数据。直接返回")
        // Prints every persistent RDD's id, name and class to stdout.
        ds.foreach(elem => println(s" key:${elem._1},value:${elem._2.name},type:${elem._2.getClass}"))
        // If several persisted RDDs share the name, head picks one of them. The cast is unchecked
        // because of type erasure.
        ds.filter(f => alarmCacheName.equals(f._2.name)).values.head
          .asInstanceOf[RDD[(UUID, (Iterable[AlarmSourceEntity], MonitorInfo))]]
      } else {
        log.info(s"未读取过当天报警数据。查询hbase:缓存名:${alarmCacheName}")
        initRedisConf(ss, params)
        val hconf: Configuration = HBaseConfiguration.create
        // Each of these keys must be in params, since toString on the null that a missing key
        // gives throws NullPointerException.
        hconf.set("hbase.zookeeper.quorum", params.get("hbase.zookeeper.quorum").toString)
        hconf.set("zookeeper.znode.parent", params.get("zookeeper.znode.parent").toString)
        hconf.set("hbase.rootdir", params.get("hbase.rootdir").toString)

        // Directory where TableSnapshotInputFormat restores the snapshot before reading it.
        val path: Path = new Path(params.get("temp.path").toString)
        // 快照名
        val alarmSnapName = SourceUtils.getSnapname(alarmTableNameHbase)

        //增加快照
        val addSanpshotRes = SourceUtils.addSnapshot(alarmSnapName, alarmTableNameHbase, hconf)
        // Half-open window from the start of the day to the start of the next day, in epoch
        // millis, used as the time part of the row keys.
        val startTime = time.getMillis
        val endTime = time.plusDays(1).getMillis

        val vcids = SourceUtils.loadVcid(ss, params)
        // Returning early persists nothing, so a later call queries HBase again.
        if (vcids.isEmpty) {
          log.info(s"时间:${time.toString("yyyy-MM-dd")}未再到要聚集的车辆ID")
          return ss.sparkContext.emptyRDD
        }

        val vcidCnt = vcids.count()
        log.info(s"*****redis监控vcid数量:${vcidCnt}")

        if (vcidCnt == 0L) {
          return ss.sparkContext.emptyRDD
        }
        // 设置多范围过滤的范围
        val rrList = new java.util.ArrayList[RowRange]
        // Every vehicle id is collected to the driver. Each range runs from the id's 16 UUID bytes
        // plus the BIGINT startTime to the same id plus endTime, covering just that vehicle's rows
        // for the day.
        vcids.collect().foreach(row => {
          val bytesStart = Bytes.add(UuidUtils.getBytesFromStr(row), PhTypeUtil.toBytes(startTime, BIGINT))
          val bytesEnd = Bytes.add(UuidUtils.getBytesFromStr(row), PhTypeUtil.toBytes(endTime, BIGINT))
          // 包含起始行，不包含结束行
          val rr = new RowRange(bytesStart, true, bytesEnd, false)
          rrList.add(rr)
        })

        // 车辆监控对象绑定关系
        val monitorBroadCast = ss.sparkContext.broadcast(SourceUtils.getMonitorRDD(params, ss).collectAsMap())
        // The scan must be serialized into hconf before Job.getInstance, because the Job works on
        // a copy of the configuration.
        val scanStr = SourceUtils.convertScanToString(getScan(rrList))
        hconf.set(TableInputFormat.SCAN, scanStr)

        // Reads the snapshot files when addSnapshot reported success, and otherwise scans the live
        // table through the region servers.
        val hbaseResRDD = if (addSanpshotRes) {
          val job: Job = Job.getInstance(hconf)
          TableSnapshotInputFormat.setInput(job, alarmSnapName, path)
          ss.sparkContext.newAPIHadoopRDD(job.getConfiguration,
            classOf[TableSnapshotInputFormat],
            classOf[ImmutableBytesWritable],
            classOf[Result])
        } else {
          // 设置查询的表名
          hconf.set(TableInputFormat.INPUT_TABLE, alarmTableNameHbase)
          ss.sparkContext.newAPIHadoopRDD(hconf, classOf[TableInputFormat],
            classOf[ImmutableBytesWritable],
            classOf[Result])
        }

        // Each Result becomes an entity keyed by vehicle UUID. The MonitorInfo is folded into the
        // key so it survives groupByKey.
        val alarmRDD = hbaseResRDD.map(r => {
          loadAlarmData(r._2)
        }).map(a => {
          (a.getVehicleId, a)
        }).mapPartitions(p => {
          val map = monitorBroadCast.value
          p.map(f => {
            // A null marks a vehicle with no monitor binding, and the filter below drops it.
            if (map.contains(f._1)) {
              ((f._1, map(f._1)), f._2)
            } else {
              null
            }
          })
        }).filter(_ != null)
          .groupByKey((vcidCnt / 50).intValue() + 1)
          .map(r => {
            (r._1._1, (r._2.toStream.sortBy(_.getAlarmStartTime).toIterable, r._1._2))
          })
          .persist(StorageLevel.DISK_ONLY_2).setName(alarmCacheName)

        // isEmpty runs a job. The RDD is already registered as persistent, so a later same-day
        // call finds it and returns it without rescanning, even when it is empty.
        if (alarmRDD.isEmpty()) {
          log.info(s"----已配置车辆信息的${sourceChinese}数据量：${0},监控对象数量:${0}")
          return ss.sparkContext.emptyRDD
        } else {
          // Both counts are safe to reduce only because the empty case was handled above. Each
          // runs a further job over the cached data.
          val allCount = alarmRDD.flatMapValues(f => f._1).map(r => {
            1L
          }).reduce(_ + _)
          val vehicleCount = alarmRDD.map(r => 1L).reduce(_ + _)
          log.info(s"----${sourceChinese}数据量：${allCount},监控对象数量:${vehicleCount}")
        }
        alarmRDD
      }
    rdd
  }

  /**
   * Disables block caching for this one-off bulk read. Each Result carries at most 32 cells, each
   * RPC fetches up to 2000 rows or 10485760 bytes, only the listed columns of family "0" are
   * returned, and only rows inside the per-vehicle ranges are returned.
   */
  private def getScan(rrList: java.util.ArrayList[RowRange]): Scan = {
    val scan = new Scan
    scan.setCacheBlocks(false)
    scan.setBatch(32)
    scan.setCaching(2000)
    scan.setMaxResultSize(10485760L)
    scan.addColumn("0".getBytes, "ID".getBytes())
    scan.addColumn("0".getBytes, "PLATE_NUMBER".getBytes())
    scan.addColumn("0".getBytes, "ALARM_END_TIME".getBytes())
    scan.addColumn("0".getBytes, "ALARM_START_LOCATION".getBytes())
    scan.addColumn("0".getBytes, "ALARM_END_LOCATION".getBytes())
    scan.addColumn("0".getBytes, "ALARM_SOURCE".getBytes())
    scan.addColumn("0".getBytes, "SPEED".getBytes())
    scan.addColumn("0".getBytes, "PUSH_TYPE".getBytes())
    scan.addColumn("0".getBytes, "STATUS".getBytes())
    scan.addColumn("0".getBytes, "MAX_SPEED".getBytes())
    scan.addColumn("0".getBytes, "SPEED_LIMIT".getBytes())
    scan.addColumn("0".getBytes, "SEVERITY".getBytes())
    scan.addColumn("0".getBytes, "SPEED_TIME".getBytes())

    scan.addColumn("0".getBytes, "HANDLE_TYPE".getBytes())
    scan.setFilter(new MultiRowRangeFilter(rrList))
    scan
  }

  /**
   * Row key layout: bytes 0–15 are the vehicle UUID, bytes 16–23 the BIGINT alarm start time, and
   * bytes 24–27 the INTEGER alarm type.
   */
  def loadAlarmData(result: Result): AlarmSourceEntity = {
    val a = new AlarmSourceEntity()
    val row = result.getRow
    val vehicleIdByte = Bytes.copy(row, 0, 16)
    val alarmTypeByte = Bytes.copy(row, 24, 4)
    val alarmStartTime = Bytes.copy(row, 16, 8)

    val alarmType = PhTypeUtil.toObject(alarmTypeByte, INTEGER).asInstanceOf[Int]
    val plateNumBytes = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_HANDLE_PLATE_NUMBER)
    val speed = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_HANDLE_SPEED)
    var alarmEndTime = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_END_TIME)

    // A missing end time falls back to the start time, so such an alarm has zero duration.
    if (alarmEndTime == null) {
      alarmEndTime = alarmStartTime
    }
    val alarmStartLocation = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_START_LOCATION)
    val alarmEndLocation = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_END_LOCATION)

    val plateNum = PhTypeUtil.toObject(plateNumBytes, VARCHAR).asInstanceOf[String]
    val alarmSouce = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_SOURCE)
    val pushType = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_PUSH_TYPE)
    val status = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_STATUS)

    a.setVehicleId(UuidUtils.getUUIDFromBytes(vehicleIdByte))
    a.setAlarmType(PhTypeUtil.toObject(alarmTypeByte, INTEGER).asInstanceOf[Int])
    a.setAlarmStartTime(PhTypeUtil.toObject(alarmStartTime, BIGINT).asInstanceOf[Long])
    a.setAlarmEndTime(PhTypeUtil.toObject(alarmEndTime, BIGINT).asInstanceOf[Long])
    a.setAlarmStartLocation(PhTypeUtil.toObject(alarmStartLocation, VARCHAR).asInstanceOf[String])
    a.setAlarmEndLocation(PhTypeUtil.toObject(alarmEndLocation, VARCHAR).asInstanceOf[String])
    a.setSpeed(PhTypeUtil.toObject(speed, VARCHAR).asInstanceOf[String])
    // Optional numeric columns are decoded only when present, so absent cells leave the entity's
    // defaults unchanged.
    if (alarmSouce != null) {
      a.setAlarmSouce(PhTypeUtil.toObject(alarmSouce, INTEGER).asInstanceOf[Int])
    }
    a.setAlarmType(alarmType)
    a.setPlateNum(plateNum)
    if (pushType != null) {
      a.setPushType(PhTypeUtil.toObject(pushType, INTEGER).asInstanceOf[Int])
    }
    if (status != null) {
      a.setStatus(PhTypeUtil.toObject(status, INTEGER).asInstanceOf[Int])
    }

    val maxSpeed = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.MAX_SPEED)
    val speedLimit = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.SPEED_LIMIT)
    val severity = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.SEVERITY)
    val speedTime = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.SPEED_TIME)

    val handleType = result.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.HANDLE_TYPE)

    if (maxSpeed != null) {
      a.setMaxSpeed(PhTypeUtil.toObject(maxSpeed, DOUBLE).asInstanceOf[Double])
    }
    if (speedLimit != null) {
      a.setSpeedLimit(PhTypeUtil.toObject(speedLimit, DOUBLE).asInstanceOf[Double])
    }
    if (severity != null) {
      a.setSeverity(PhTypeUtil.toObject(severity, DOUBLE).asInstanceOf[Double])
    }
    if (speedTime != null) {
      // Speed time is cast to boxed Integer, whereas the other INTEGER columns are cast to Int.
      a.setSpeedTime(PhTypeUtil.toObject(speedTime, INTEGER).asInstanceOf[Integer])
    }
    a.setHandleType(PhTypeUtil.toObject(handleType, VARCHAR).asInstanceOf[String])
    a
  }

}
