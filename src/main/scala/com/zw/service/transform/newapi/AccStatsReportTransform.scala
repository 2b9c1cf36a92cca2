/*
 * Turns each monitor's position records into ACC-on segments and writes them to HBase as one
 * detail row per segment plus one daily summary row per monitor. process joins monitor info onto
 * the grouped positions, sorts each monitor's points by vtime and passes them to
 * calculationAccDetail. That method walks the points with a single mutable AccDetailData
 * accumulator. handleOpenStatus and handleCloseStatus fill the accumulator's start and end, and
 * handleBasicData finalizes it and stores a copy. getDetailPut and the summary mapping then encode
 * the segments as Puts that an HBaseSink writes to two tables.
 */
package com.zw.service.transform.newapi

import java.util
import java.math.{BigDecimal, RoundingMode}
import java.util.{Map, UUID}

import com.zw.conf.GatherKeys
import com.zw.service.conf.ConfKeys
import com.zw.service.entity.{AccDetailData, PhType, Positional}
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.PhTypeUtil
import com.zw.api.newapi.TransformNewAPI
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import org.apache.commons.lang3.math.NumberUtils
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.joda.time.DateTime
import org.slf4j.LoggerFactory
import org.springframework.beans.BeanUtils

import scala.collection.JavaConverters._

class AccStatsReportTransform extends TransformNewAPI[Positional] {
  private val log = LoggerFactory.getLogger(this.getClass)

  /**
    * 初始化参数
    */
  override def open(params: Map[String, AnyRef]): Unit = {
    this.params = params;
    namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
  }

  /**
    * 参数
    */
  override var params: util.Map[String, AnyRef] = null
  /**
    * transform名字
    */
  override var transformChinese: String = "ACC统计报表"
  /**
    * 输出表名
    */
  override var SINK_TABLE_NAME: String = _

  /**
    * 关闭资源
    */
  override def close(): Unit = {

  }

  /**
    * 统计逻辑
    */
  override def process(positonalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))], params: util.Map[String, AnyRef]): (RDD[Put], String) = {
    //计算ACC明细
    val time = new DateTime()
      .plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int])
      .dayOfYear().roundFloorCopy()
    val monitorRdd = SourceUtils.getMonitorRdd()
    // The inner join keeps only ids present in both RDDs, and the joined value holds the monitor
    // info first, so the positions sit at _2._2._1.
    val unionRdd = monitorRdd.join(positonalRDD)
    val detailRdd = unionRdd.map(vcIdData => {
      try {
        val monitorInfo = vcIdData._2._1
        val vcId = vcIdData._1
        // Sorting by vtime is required, because calculationAccDetail opens, extends and closes
        // segments in point order and measures gaps from the previous ACC-on point.
        val pList = vcIdData._2._2._1.toList.sortBy(p => (p.getVtime)).asJava
        val detailList = calculationAccDetail(monitorInfo, pList)
        //返回明细数据
        (vcId, detailList)
      } catch {
        // A failure for one monitor, such as a non-numeric gpsMile, is logged and mapped to null,
        // so the filter below drops only that monitor instead of failing the job.
        case ex: Exception => {
          log.error(s"${vcIdData._1.toString} 统计ACC明细数据异常", ex)
          null
        }
      }
    }).filter(v => v != null && v._2.size() > 0)
    //计算明细rdd
    val detailPuts = detailRdd.map(v => {
      val detailPuts = new util.ArrayList[Put]()
      // Each segment becomes its own Put, so a monitor with three segments yields three detail
      // rows.
      v._2.asScala.foreach(ad => {
        val put: Put = getDetailPut(ad)
        detailPuts.add(put)
      })
      detailPuts
    }).flatMap(_.asScala)
    //计算统计rdd
    val dayStatsPuts = detailRdd.map(v => {
      // The names come from the first segment, which the earlier filter guarantees exists. The
      // tuple holds id, names, segment count, total duration and total mile.
      val first = v._2.get(0)
      (first.getMonitorId, first.getMonitorName, first.getOrgName, first.getGroupName, v._2.size()
        , v._2.asScala.map(_.getDuration).sum, v._2.asScala.map(_.getMile).sum)
    }).map(as => {
      val vcIdBytes = UuidUtils.getBytesFromStr(as._1)
      // The row key is the monitor id bytes followed by the start of the target day in epoch
      // seconds. The target day is local midnight, SOURCE_ADVANCE_DAY days before now.
      val rowKey = Bytes.add(vcIdBytes, PhTypeUtil.toBytes(time.getMillis / 1000, PhType.BIGINT))
      val put = new Put(rowKey)
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_MONITOR_NAME, PhTypeUtil.toBytes(as._2, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_ORG_NAME, PhTypeUtil.toBytes(as._3, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_GROUP_NAME, PhTypeUtil.toBytes(as._4, PhType.VARCHAR))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_OPEN_NUM, PhTypeUtil.toBytes(as._5, PhType.INTEGER))
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_DURATION, PhTypeUtil.toBytes(as._6, PhType.BIGINT))
      // Summing doubles can leave float noise, for example 0.1 + 0.2 gives 0.30000000000000004.
      // Rounding the string form through BigDecimal to scale 1 with HALF_UP stores 0.3.
      val saveMile = new BigDecimal(as._7.toString).setScale(1, RoundingMode.HALF_UP).doubleValue()
      put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_MILE,
        PhTypeUtil.toBytes(saveMile, PhType.DOUBLE))
      put
    })
    val sink = new HBaseSink()
    sink.open(params)
    sink.output(detailPuts, SourceUtils.getHbaseTableNameWithNameSpace(params, ACC_DETAIL_TABLE_NAME))
    // Daily rows go to a table named per month: the prefix plus the yyyyMM of the target day.
    sink.output(dayStatsPuts, SourceUtils.getHbaseTableNameWithNameSpace(params, ACC_STATS_TABLE_NAME + time.toString("yyyyMM")))
    log.info(s"+++完成${transformChinese}统计")
    (null, null)
  }

  /**
   * The key is monitor id plus open time as BIGINT, so a monitor's segments share a prefix and
   * sort by start. The mile value was already rounded in handleBasicData.
   */
  def getDetailPut(ad: AccDetailData): Put = {
    val vcIdBytes = UuidUtils.getBytesFromStr(ad.getMonitorId)
    val rowKey = Bytes.add(vcIdBytes, PhTypeUtil.toBytes(ad.getOpenTime, PhType.BIGINT))
    val put = new Put(rowKey)
    put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_CLOSE_TIME,
      PhTypeUtil.toBytes(ad.getCloseTime, PhType.BIGINT))
    put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_MONITOR_NAME,
      PhTypeUtil.toBytes(ad.getMonitorName, PhType.VARCHAR))
    put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_DURATION,
      PhTypeUtil.toBytes(ad.getDuration, PhType.BIGINT))
    put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_MILE,
      PhTypeUtil.toBytes(ad.getMile, PhType.DOUBLE))
    put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_OPEN_LONGITUDE,
      PhTypeUtil.toBytes(ad.getOpenLongitude, PhType.DOUBLE))
    put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_OPEN_LATITUDE,
      PhTypeUtil.toBytes(ad.getOpenLatitude, PhType.DOUBLE))
    put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_CLOSE_LONGITUDE,
      PhTypeUtil.toBytes(ad.getCloseLongitude, PhType.DOUBLE))
    put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_CLOSE_LATITUDE,
      PhTypeUtil.toBytes(ad.getCloseLatitude, PhType.DOUBLE))
    put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_OPEN_LOCATION,
      PhTypeUtil.toBytes(ad.getOpenLocation, PhType.VARCHAR))
    put.addColumn(ConfKeys.COLUMN_FAMILY, COLUMN_CLOSE_LOCATION,
      PhTypeUtil.toBytes(ad.getCloseLocation, PhType.VARCHAR))
    put
  }

  /**
   * Traces one monitor's sorted points into finished segments. For example, on at 100 with mile
   * 10.0, on at 200 with 12.5, then off at 300 with 13.0 gives one segment from 100 to 300, with
   * duration 200 and mile 3.0.
   */
  def calculationAccDetail(monitorInfo: MonitorInfo, pList: util.List[Positional]) = {
    val accDetailList = new util.ArrayList[AccDetailData]()
    var accDetailData = new AccDetailData
    for (i <- 0 until pList.size()) {
      val p = pList.get(i)
      var acc = 0
      //1.获取acc状态
      if (p.getStatus != null) {
        // ACC is the lowest bit of status: 5 is 101, so ACC is on, and 6 is 110, so ACC is off. A
        // null status counts as off.
        val decimalStatus = p.getStatus.toLong
        val binaryStatus = java.lang.Long.toBinaryString(decimalStatus)
        acc = binaryStatus.substring(binaryStatus.length - 1, binaryStatus.length).toInt
      }
      //当前一条数据与上一条间隔时间超过6分钟，就须先保存原有统计信息，再初始化一条新的数据
      if (accDetailData.getLastTime != null && (p.getVtime - accDetailData.getLastTime) >= 360) {
        handleBasicData(accDetailData, monitorInfo, accDetailList)
        accDetailData = new AccDetailData
      }
      //2.处理acc打开逻辑
      if (acc == 1) {
        accDetailData.setLastTime(p.getVtime)
        // Only the first on-point of a segment sets its start, while every on-point moves the end
        // forward.
        if (accDetailData.getOpenTime == null)
          handleOpenStatus(accDetailData, p)
        handleCloseStatus(accDetailData, p)
        //最后一条数据处理
        if (i == pList.size() - 1) {
          handleBasicData(accDetailData, monitorInfo, accDetailList)
        }
      } else {
        //3.acc为0，判断是否结束行程或无进行中的行程
        if (accDetailData.getOpenTime != null) {
          handleCloseStatus(accDetailData, p)
          handleBasicData(accDetailData, monitorInfo, accDetailList)
          accDetailData = new AccDetailData
        }
      }
    }
    accDetailList
  }

  /**
    * 设置开的状态时的开始信息
    */
  def handleOpenStatus(accDetailData: AccDetailData, p: Positional) = {
    accDetailData.setOpenTime(p.getVtime)
    if (NumberUtils.isNumber(p.getLongtitude)) {
      accDetailData.setOpenLongitude(p.getLongtitude.toDouble)
    }
    if (NumberUtils.isNumber(p.getLatitude)) {
      accDetailData.setOpenLatitude(p.getLatitude.toDouble)
    }
    accDetailData.setOpenLocation(p.getFormattedAddress)
    accDetailData.setOpenMile(p.getGpsMile.toDouble)
  }

  /**
    * 设置关的状态时的结束信息
    */
  def handleCloseStatus(accDetailData: AccDetailData, p: Positional) = {
    accDetailData.setCloseTime(p.getVtime)
    if (NumberUtils.isNumber(p.getLongtitude)) {
      accDetailData.setCloseLongitude(p.getLongtitude.toDouble)
    }
    if (NumberUtils.isNumber(p.getLatitude)) {
      accDetailData.setCloseLatitude(p.getLatitude.toDouble)
    }
    accDetailData.setCloseLocation(p.getFormattedAddress)
    accDetailData.setCloseMile(p.getGpsMile.toDouble)
  }

  /**
    * 处理通用参数
    */
  def handleBasicData(accDetailData: AccDetailData, m: MonitorInfo, accDetailList: util.List[AccDetailData]) = {
    //统一计算总里程
    val openMile = new BigDecimal(accDetailData.getOpenMile.toString)
    // Mile is close minus open, rounded to one decimal with HALF_UP. For example, 10.04 to 12.31
    // gives 2.27, which is stored as 2.3.
    val closeMile = new BigDecimal(accDetailData.getCloseMile.toString)
    val mile = closeMile.subtract(openMile).setScale(1, RoundingMode.HALF_UP).doubleValue()
    //过滤掉里程不大于0的，气吊车和高架车除外
    val vehicleType = m.getVehicleType
    // Segments with a mile of zero or less are dropped unless the vehicle type is one of the two
    // listed. Duration is close time minus open time.
    if (vehicleType == "气吊车" || vehicleType == "高架车" || mile > 0) {
      accDetailData.setMile(mile)
      accDetailData.setMonitorId(m.getMonitorId)
      accDetailData.setMonitorName(m.getMonitorName)
      accDetailData.setOrgName(m.getGroupName)
      accDetailData.setGroupName(m.getAssignmentName)
      accDetailData.setDuration(accDetailData.getCloseTime - accDetailData.getOpenTime)
      val saveData = new AccDetailData
      // The list receives a copy, so later setters on the accumulator cannot alter a segment
      // already stored.
      BeanUtils.copyProperties(accDetailData, saveData)
      accDetailList.add(saveData)
    }
  }

  val ACC_DETAIL_TABLE_NAME = "ACC_STATS_DETAIL"
  /**
   * Column qualifiers are shared by both Put builders. MONITOR_NAME, DURATION and MILE are written
   * to both the detail and the daily tables.
   */
  val COLUMN_CLOSE_TIME = "CLOSE_TIME".getBytes
  val COLUMN_MONITOR_NAME = "MONITOR_NAME".getBytes()
  val COLUMN_DURATION = "DURATION".getBytes
  val COLUMN_MILE = "MILE".getBytes
  val COLUMN_OPEN_LONGITUDE = "OPEN_LONGITUDE".getBytes()
  val COLUMN_OPEN_LATITUDE = "OPEN_LATITUDE".getBytes()
  val COLUMN_CLOSE_LONGITUDE = "CLOSE_LONGITUDE".getBytes()
  val COLUMN_CLOSE_LATITUDE = "CLOSE_LATITUDE".getBytes()
  val COLUMN_OPEN_LOCATION = "OPEN_LOCATION".getBytes()
  val COLUMN_CLOSE_LOCATION = "CLOSE_LOCATION".getBytes
  /**
   * process completes this prefix with the yyyyMM of the target day.
   */
  val ACC_STATS_TABLE_NAME = "ACC_STATS_MONITOR_DAY_"
  val COLUMN_ORG_NAME = "ORG_NAME".getBytes()
  val COLUMN_GROUP_NAME = "GROUP_NAME".getBytes()
  val COLUMN_OPEN_NUM = "OPEN_NUM".getBytes()
  var namespace: String = ""
  /**
   * Implicit Spark SQL Encoder backed by Kryo, available for any type that has a ClassTag.
   */
  implicit def kryoEncoder[A](implicit ct: scala.reflect.ClassTag[A]) =
    org.apache.spark.sql.Encoders.kryo[A](ct)
}
