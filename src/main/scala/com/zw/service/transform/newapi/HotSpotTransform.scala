/*
 * Builds per-vehicle city statistics from one day's position records, for a Spark job that writes
 * them to HBase. process maps each vehicle's records through positionStatistics and dealData into
 * one PositionStatistic per distinct reserve value, then turns each statistic into an HBase Put
 * through positionStatisticPut. open must run before process, because it sets namespace and the
 * namespace-prefixed SINK_TABLE_NAME that process returns. Failing vehicles or rows are counted in
 * an accumulator, logged and dropped, and DevOps start and end messages bracket the job.
 */
package com.zw.service.transform.newapi

import java.util.UUID
import java.util

import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.conf.ConfKeys
import com.zw.service.entity.{PhType, PositionStatistic, Positional}
import com.zw.service.util.{DevOpsUtil, PhTypeUtil, RedisUtil}
import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.math.NumberUtils
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.Encoders
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

/**
  * 功能概述: 车辆热点统计
  */
class HotSpotTransform extends TransformNewAPI[Positional] {

  /**
    * 作业配置参数
    */
  override var params: util.Map[String, AnyRef] = _

  /**
    * 输出结果chinese名称
    */
  override var transformChinese: String = "城市轨迹信息月分布图"

  /**
    * namespace
    */
  var namespace: String = ""

  /**
    * 外部链接资源初始化
    *
    * @param params 作业配置参数
    */
  override def open(params: util.Map[String, AnyRef]): Unit = {
    this.params = params
    // getOrDefault yields "" when the key is absent; a null stored under the key still passes
    // through, which the null check below handles.
    namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
    // The prefix is added only for a non-null, non-blank name that differs from the default, e.g.
    // "ns" turns the table name into "ns:POSITION_STATISTIC_".
    if (namespace != null && !namespace.trim.equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT) && !namespace.trim.equals("")) {
      SINK_TABLE_NAME = namespace + ":" + SINK_TABLE_NAME
    }
  }

  /**
    * 外部链接资源关闭
    */
  override def close(): Unit = {}

  /**
   * Column qualifiers written under ConfKeys.COLUMN_FAMILY by positionStatisticPut.
   */
  val COLUMN_ADDR_COUNT = "ADDR_COUNT".getBytes
  val COLUMN_LONGTITUDE_NORTH = "LONGTITUDE_NORTH".getBytes
  val COLUMN_LATITUDE_NORTH = "LATITUDE_NORTH".getBytes
  val COLUMN_LONGTITUDE_SOUTH = "LONGTITUDE_SOUTH".getBytes
  val COLUMN_LATITUDE_SOUTH = "LATITUDE_SOUTH".getBytes
  val COLUMN_LONGTITUDE_EAST = "LONGTITUDE_EAST".getBytes
  val COLUMN_LATITUDE_EAST = "LATITUDE_EAST".getBytes
  val COLUMN_LONGTITUDE_WEST = "LONGTITUDE_WEST".getBytes
  val COLUMN_LATITUDE_WEST = "LATITUDE_WEST".getBytes
  /**
    * 结果写入 HBase_tableName
    */
  override var SINK_TABLE_NAME: String = "POSITION_STATISTIC_"

  /**
   * Fails with IllegalArgumentException unless hosts and password are non-null and host is
   * non-empty, then sets RedisUtil's config before creating its pool for that host.
   */
  def createRedisConn(params: util.Map[String, AnyRef]): Unit = {
    val redistHost = params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String]
    val redistPass = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]


    require(redistHost != null, s"参数:redis.hosts不能为空.")
    require(redistPass != null, s"参数:redis.password不能为空.")
    require(host != null && host != "", s"参数:redis.host不能为空")
    RedisUtil.initConf(redistHost, redistPass, host)
    RedisUtil.poolInit(host)
  }

  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  /**
   * Derives a Kryo-based Spark Encoder for any type that has a ClassTag in scope.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]) =
    Encoders.kryo[A](ct)
  /**
   * A reserve equal to either string is treated like a blank one by positionStatistics.
   */
  val EMPTY_JSON_ARRAY = "[]"
  val EMPTY_JSON_OBJECT = "{}"
  /**
   * Every returned statistic carries the same vehicle-wide extreme points; only address and
   * addrCount differ per city. Returns null when no record has usable coordinates.
   */
  private def dealData(vehicleId: String, vehicleIdBytes: Array[Byte], pList: List[Positional]): List[PositionStatistic] = {
    //各个城市各个点的数量
    val cityCount: Map[String, Int] = pList.groupBy(_.getReserve).mapValues(_.size)
    //各个城市点的总结果
    val psList = cityCount.map(cc => {
      val ps = new PositionStatistic
      ps.setAddress(cc._1)
      ps.setAddrCount(cc._2)
      ps.setVehicleId(vehicleId)
      ps.setVehicleIdInHbase(vehicleIdBytes)
      ps
    })
    // Records whose coordinates are non-numeric or not above zero are left out of the extremes but
    // were already counted in cityCount.
    val lonLat = pList.filter(p => NumberUtils.isNumber(p.getLongtitude) && NumberUtils.isNumber(p.getLatitude)
      && NumberUtils.toDouble(p.getLongtitude) > 0 && NumberUtils.toDouble(p.getLatitude) > 0
    ).map(p => {
      (NumberUtils.toDouble(p.getLongtitude), NumberUtils.toDouble(p.getLatitude))
    })
    // This null is dropped by the filter in process.
    if (lonLat.isEmpty) {
      return null
    }

    //得到最大经度的点和最小经度的点
    val ewList = lonLat.map(ll => (ll._1, ll))
    // Tuples compare by the key first and then by the pair, so equal longitudes are ordered by
    // latitude; e.g. points (113.2,23.1), (116.4,39.9) and (121.5,31.2) give west (113.2,23.1),
    // east (121.5,31.2), south (113.2,23.1) and north (116.4,39.9).
    val wll = ewList.min
    val ell = ewList.max

    val nsList = lonLat.map(ll => (ll._2, ll))
    val sll = nsList.min
    val nll = nsList.max
    psList.foreach(ps => {
      ps.setLongtitudeWest(wll._2._1.toString)
      ps.setLatitudeWest(wll._2._2.toString)
      ps.setLongtitudeEast(ell._2._1.toString)
      ps.setLatitudeEast(ell._2._2.toString)
      ps.setLongtitudeNorth(nll._2._1.toString)
      ps.setLatitudeNorth(nll._2._2.toString)
      ps.setLongtitudeSouth(sll._2._1.toString)
      ps.setLatitudeSouth(sll._2._2.toString)
    })
    // cityCount.map yields an Iterable, so it is turned into a List here.
    psList.toList
  }

  /**
    * 转换处理方法，子类实现
    *
    * @param positonalRDD 需处理数据rdd
    * @return 处理结果
    */
  override def process(positonalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))], params: util.Map[String, AnyRef]): (RDD[Put], String) = {
    // The returned task entity is handed to pushEndTaskMessage at the end so both messages refer
    // to the same task.
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A01010, namespace)
    // Counts failures from both the statistics step and the Put step.
    val errorNum = positonalRDD.sparkContext.longAccumulator
    // The statistic day is midnight, SOURCE_ADVANCE_DAY days before now, and that value must be an
    // Integer. E.g. an advance of 1 on any time of a day gives midnight of the previous day, whose
    // yyyyMM names the monthly table.
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    val outRDD = positonalRDD
      .map(vcIdData => {
        try {
          // A null list (skipped vehicle) is removed by the following filter before flatMap.
          positionStatistics(vcIdData._1, vcIdData._2._1.toList.asJava)
        } catch {
          case e: Exception =>
            errorNum.add(1)
            log.error(vcIdData._1.toString + " 数据异常", e)
            null
        }
      })
      .filter(_ != null).flatMap(l => l)
      .map(ps => {
        /**
          * 结果表	PositionStatistic
          * HBaseRowkey	车辆ID(bytes)+时间+地点名称
          */
        try {
          // The row-key day is recomputed inside the task with the same formula as the driver's
          // time.
          val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
          positionStatisticPut(ps, time)
        } catch {
          case e: Exception => {
            errorNum.add(1)
            log.error(transformChinese + "异常:ID" + UuidUtils.getUUIDFromBytes(ps.getVehicleIdInHbase) + ":异常原因：" + e)
            null
          }
        }
      })
      .filter(_ != null)
    log.info("+++完成" + transformChinese + "统计")
    // The accumulator and the still-lazy outRDD are passed on together with the start message's
    // task entity.
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace, outRDD)
    (outRDD, SINK_TABLE_NAME + time.toString("yyyyMM"))
  }

  /**
    * 一辆车当天各城市的点数及东西南北极点，城市为空时不统计(返回null)
    */
  def positionStatistics(vcId: UUID, positionals: util.List[Positional]): List[PositionStatistic] = {
          // Records are ordered by getVtime before they reach dealData.
          val pList = positionals.asScala.toList.sortBy(_.getVtime)
          // A single record with a blank, "[]" or "{}" reserve makes the whole vehicle be skipped.
          if (pList.exists(p=>StringUtils.isBlank(p.getReserve) || StringUtils.equals(p.getReserve,EMPTY_JSON_ARRAY) || StringUtils.equals(p.getReserve,EMPTY_JSON_OBJECT))){
            null
          }else {
            dealData(vcId.toString, UuidUtils.getBytesFromUUID(vcId), pList)
          }
  }

  /**
    * 一个城市的统计行，行键为车辆id+统计日+城市
    */
  def positionStatisticPut(ps: PositionStatistic, time: DateTime): Put = {
          // Row key is vehicle id bytes, then the statistic day in epoch seconds as a BIGINT, then
          // the UTF-8 address bytes when present.
          var put: Put = null
          val vcIdBytes = ps.getVehicleIdInHbase
          // Without an address, the key has only id and day, and no ADDR_COUNT column is written.
          if (ps.getAddress == null || "".equals(ps.getAddress)) {
            val row = Bytes.add(vcIdBytes, PhTypeUtil.toBytes(time.getMillis / 1000, PhType.BIGINT))
            put = new Put(row)
          } else {
            val address = Bytes.toBytes(ps.getAddress)
            val row = Bytes.add(vcIdBytes, PhTypeUtil.toBytes(time.getMillis / 1000, PhType.BIGINT), address)
            put = new Put(row)
            val addrCount = ps.getAddrCount
            if (addrCount != null) {
              // The count is stored in PhType.INTEGER form, while every coordinate below is stored
              // as plain string bytes.
              put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_ADDR_COUNT, PhTypeUtil.toBytes(addrCount, PhType.INTEGER))
            }
          }
          // Each coordinate column is added only when its value is non-null, so a Put may hold
          // just some of the eight.
          val longtitudeNorth = ps.getLongtitudeNorth
          if (longtitudeNorth != null) {
            put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_LONGTITUDE_NORTH, Bytes.toBytes(longtitudeNorth))
          }
          val latitudeNorth = ps.getLatitudeNorth
          if (latitudeNorth != null) {
            put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_LATITUDE_NORTH, Bytes.toBytes(latitudeNorth))
          }
          val longtitudeSouth = ps.getLongtitudeSouth
          if (longtitudeSouth != null) {
            put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_LONGTITUDE_SOUTH, Bytes.toBytes(longtitudeSouth))
          }
          val latitudeSouth = ps.getLatitudeSouth
          if (latitudeSouth != null) {
            put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_LATITUDE_SOUTH, Bytes.toBytes(latitudeSouth))
          }
          val longtitudeWest = ps.getLongtitudeWest
          if (longtitudeWest != null) {
            put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_LONGTITUDE_WEST, Bytes.toBytes(longtitudeWest))
          }
          val latitudeWest = ps.getLatitudeWest
          if (latitudeWest != null) {
            put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_LATITUDE_WEST, Bytes.toBytes(latitudeWest))
          }
          val longtitudeEast = ps.getLongtitudeEast
          if (longtitudeEast != null) {
            put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_LONGTITUDE_EAST, Bytes.toBytes(longtitudeEast))
          }
          val latitudeEast = ps.getLatitudeEast
          if (latitudeEast != null) {
            put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_LATITUDE_EAST, Bytes.toBytes(latitudeEast))
          }
          put
  }
}
