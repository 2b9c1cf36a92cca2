/*
 * Computes one daily mileage and fuel record per vehicle from Spark-grouped positional data and
 * turns each record into an HBase Put. `open` fixes the target table prefix. `process` then sorts
 * each vehicle's positions by time and calls `mileageStatistic`, which builds the record through
 * `buildMileageStatisticInfo`. That method runs sensor mileage, GPS mileage, fuel, then
 * remaining-oil calculations in that order, because the oil step reads the fuel amount and spill
 * the fuel step stored. `mileageStatisticPut` turns each record into a row. Failures in either
 * stage are counted in an accumulator and the row is dropped.
 */
package com.zw.service.transform.newapi

import java.math.BigDecimal
import java.util.UUID

import com.zw.api.newapi.TransformNewAPI
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.util.DevOpsUtil
import com.zw.conf.{DevopsConstant, GatherKeys}
import com.zw.service.conf.ConfKeys._
import com.zw.service.entity.{MileageStatisticInfo, PhType, Positional}
import com.zw.service.util.{CommonUtil, PhTypeUtil, RedisUtil}
import org.apache.commons.lang3.StringUtils
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.collection.JavaConversions._
import scala.reflect.ClassTag

class MileageStatisticTransform extends TransformNewAPI[Positional] {

  /**
   * Config map kept by open; process reads the params argument it is given instead.
   */
  override var params: java.util.Map[String, Object] = null
  override var transformChinese: String = "里程统计"
  //hbase表名称
  override var SINK_TABLE_NAME: String = "MILEAGE_STATISTIC_"
  //hbase表名前缀
  var namespace = ""
  //行驶里程
  private final val COLUMN_MILEAGE = "MILEAGE".getBytes
  //是否有里程传感器
  private final val COLUMN_SENSOR_FLAG = "SENSOR_FLAG".getBytes
  //GPS里程
  private final val COLUMN_GPS_MILE = "GPS_MILE".getBytes
  //剩余油量
  private final val COLUMN_OIL_TANK = "OIL_TANK".getBytes
  //注油量
  private final val COLUMN_FUEL_AMOUNT = "FUEL_AMOUNT".getBytes
  //漏油量
  private final val COLUMN_FUEL_SPILL = "FUEL_SPILL".getBytes
  //监控对象
  private final val COLUMN_MONITOR_NAME = "MONITOR_NAME".getBytes
  //车组
  private final val COLUMN_GROUP_NAME = "GROUP_NAME".getBytes
  //开始时间
  private final val COLUMN_START_TIME = "START_TIME".getBytes
  //开始经度
  private final val COLUMN_START_LON = "START_LON".getBytes
  //开始纬度
  private final val COLUMN_START_LAT = "START_LAT".getBytes
  //结束时间
  private final val COLUMN_END_TIME = "END_TIME".getBytes
  //结束经度
  private final val COLUMN_END_LON = "END_LON".getBytes
  //结束纬度
  private final val COLUMN_END_LAT = "END_LAT".getBytes

  private val log = LoggerFactory.getLogger(this.getClass)

  /**
   * Example: namespace "ns" gives table prefix "ns:MILEAGE_STATISTIC_"; a null, blank or default
   * namespace (compared trimmed, ignoring case) leaves the name unprefixed.
   */
  override def open(params: java.util.Map[String, Object]): Unit = {
    this.params = params
    // getOrDefault only covers a missing key; a key mapped to null still yields null, which is why
    // the next check tests for null.
    namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
    if (null != namespace && !namespace.trim.equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT)
      && namespace.trim != "") {
      this.SINK_TABLE_NAME = namespace + ":" + this.SINK_TABLE_NAME
    }
  }

  /**
   * Holds no resources of its own, so there is nothing to release.
   */
  override def close(): Unit = {

  }

  /**
   * Each require throws IllegalArgumentException with its message; host must also be non-empty,
   * while hosts and password need only be non-null.
   */
  def createRedisConn(params: java.util.Map[String, Object]): Unit = {
    val redistHost = params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String]
    val redistPass = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    require(redistHost != null, "参数:redis.hosts不能为空.")
    require(redistPass != null, "参数:redis.password不能为空.")
    require(host != null && host != "", "参数:redis.host不能为空")
    // Configuration is set before the pool for host is created.
    RedisUtil.initConf(redistHost, redistPass, host)
    RedisUtil.poolInit(host)
  }

  //计算传感器里程
  private def calculateSensorMileage(vcId: String, firstPositional: Positional, lastPositional: Positional, mileageStatisticInfo: MileageStatisticInfo): Unit = {
    // The vehicle id string decides whether mileage comes from the sensor's cumulative total.
    val sensorFlag = CommonUtil.checkHaveMileSensor(vcId)
    if (sensorFlag) {
      // 最后一条位置数据的里程 - 第一条位置数据的里程
      val firstMileageDecimal = new BigDecimal(firstPositional.getMileageTotal)
      val lastMileageDecimal = new BigDecimal(lastPositional.getMileageTotal)
      // Difference rounded HALF_UP to one decimal, e.g. totals 100.0 and 112.34 give 12.3.
      val mileage = lastMileageDecimal.subtract(firstMileageDecimal).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue()
      mileageStatisticInfo.setMileage(mileage)
      mileageStatisticInfo.setSensorFlag(1)
    } else {
      // Without a sensor, mileage is left unset and only the flag is written.
      mileageStatisticInfo.setSensorFlag(0)
    }
  }

  //计算GPS里程
  private def calculateGpsMile(firstPositional: Positional, lastPositional: Positional, mileageStatisticInfo: MileageStatisticInfo): Unit = {
    val monitorId = UuidUtils.getUUIDFromBytes(firstPositional.getVehicleId).toString
    // GPS mileage is always computed, as last minus first of the filtered, time-sorted list,
    // rounded the same way.
    val firstGpsMileDecimal = new BigDecimal(firstPositional.getGpsMile)
    val lastGpsMileDecimal = new BigDecimal(lastPositional.getGpsMile)
    val gpsMile = lastGpsMileDecimal.subtract(firstGpsMileDecimal).setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue()
    mileageStatisticInfo.setGpsMile(gpsMile)
  }

  // 计算注油量和漏油量
  private def calculateFuel(positionalList: java.util.List[Positional], mileageStatisticInfo: MileageStatisticInfo): Unit = {
    //注油量
    var totalFuelAmount = new BigDecimal(0.0)
    //漏油量
    var totalFuelSpill = new BigDecimal(0.0)
    // Reused for every record; only their current value matters inside the loop.
    var fuelAmountOne: String = null
    var fuelAmountTwo: String = null
    var fuelSpillOne: String = null
    var fuelSpillTwo: String = null

    // Both channels of every record are summed; null or empty strings are skipped, and a
    // non-numeric string throws, failing the whole vehicle in process. Example: amounts "10.5", ""
    // and "4.25" total 14.75, stored as 14.8.
    positionalList.foreach(positional => {
      fuelAmountOne = positional.getFuelAmountOne
      if (StringUtils.isNotEmpty(fuelAmountOne)) {
        totalFuelAmount = totalFuelAmount.add(new BigDecimal(fuelAmountOne))
      }
      fuelAmountTwo = positional.getFuelAmountTwo
      if (StringUtils.isNotEmpty(fuelAmountTwo)) {
        totalFuelAmount = totalFuelAmount.add(new BigDecimal(fuelAmountTwo))
      }
      fuelSpillOne = positional.getFuelSpillOne
      if (StringUtils.isNotEmpty(fuelSpillOne)) {
        totalFuelSpill = totalFuelSpill.add(new BigDecimal(fuelSpillOne))
      }
      fuelSpillTwo = positional.getFuelSpillTwo
      if (StringUtils.isNotEmpty(fuelSpillTwo)) {
        totalFuelSpill = totalFuelSpill.add(new BigDecimal(fuelSpillTwo))
      }
    })

    val totalFuelAmountD = totalFuelAmount.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue()
    val totalFuelSpillD = totalFuelSpill.setScale(1, BigDecimal.ROUND_HALF_UP).doubleValue()

    // A total that rounds to 0 is stored as null, so getUseLiquid and calculateOilTank treat it as
    // absent; e.g. 0.04 becomes null.
    mileageStatisticInfo.setFuelAmount(if (totalFuelAmountD == 0) null else totalFuelAmountD)
    mileageStatisticInfo.setFuelSpill(if (totalFuelSpillD == 0) null else totalFuelSpillD)
  }

  //实际油耗 = 总剩余油量 + 加油量 - 漏油量
  private def getUseLiquid(mileageStatisticInfo: MileageStatisticInfo, totalOilTank: BigDecimal): BigDecimal = {

    // Null amount or spill is skipped. Example: tank drop 20.0, amount 30.0, spill 5.0 gives 45.0.
    val fuelSpill = mileageStatisticInfo.getFuelSpill
    val fuelAmount = mileageStatisticInfo.getFuelAmount
    var res = totalOilTank
    if (fuelAmount != null) {
      res = res.add(new BigDecimal(fuelAmount))
    }
    if (fuelSpill != null) {
      res = res.subtract(new BigDecimal(fuelSpill))
    }
    res.setScale(1, BigDecimal.ROUND_HALF_UP)
  }

  //总剩余油量
  private def getTotalOilTank(mileageStatisticInfo: MileageStatisticInfo, liquidPositionalList: java.util.List[Positional], totalOilTank: BigDecimal): BigDecimal = {
    // Needs a non-empty list, which calculateOilTank guarantees. Readings of the first record are
    // added and those of the last subtracted, giving the drop over the day.
    val firstPositional = liquidPositionalList.get(0)
    val lastPositional = liquidPositionalList.get(liquidPositionalList.size - 1)
    var res = totalOilTank

    // Each channel counts only when its string is non-empty. Example: first "80.0", last "50.0"
    // gives 30.0; with amount 30.0 and no spill, the result is 60.0.
    val firstOilTankOne = firstPositional.getOilTankOne
    if (StringUtils.isNotEmpty(firstOilTankOne)) {
      res = res.add(new BigDecimal(firstOilTankOne))
    }

    val firstOilTankTwo = firstPositional.getOilTankTwo
    if (StringUtils.isNotEmpty(firstOilTankTwo)) {
      res = res.add(new BigDecimal(firstOilTankTwo))
    }

    val lastOilTankOne = lastPositional.getOilTankOne
    if (StringUtils.isNotEmpty(lastOilTankOne)) {
      res = res.subtract(new BigDecimal(lastOilTankOne))
    }

    val lastOilTankTwo = lastPositional.getOilTankTwo
    if (StringUtils.isNotEmpty(lastOilTankTwo)) {
      res = res.subtract(new BigDecimal(lastOilTankTwo))
    }
    res = getUseLiquid(mileageStatisticInfo, res)
    // getUseLiquid already rounds, so this keeps the scale at one decimal.
    res.setScale(1, BigDecimal.ROUND_HALF_UP)
  }

  //计算剩余油量（过滤掉剩余油量为空或为0的数据，
  // 过滤后不为空时，总的剩余油量根据过滤后的第一条和最后一条数据计算，
  // 例如过滤后的数据,最后一条的剩余油量为t1，第一条的剩余油量为t2，总的剩余油量等于t2-t1，再加注油量减漏油量）
  private def calculateOilTank(positionalList: java.util.List[Positional], mileageStatisticInfo: MileageStatisticInfo): Unit = {

    // The "0" test is a string compare, so a reading like "0.0" still passes; a record stays when
    // either channel has a reading.
    val liquidPositionalList = positionalList.filter(positional => {
      val oilTankOne = positional.getOilTankOne
      if (StringUtils.isNotEmpty(oilTankOne) && !("0".equals(oilTankOne))) {
        true
      } else {
        val oilTankTwo = positional.getOilTankTwo
        if (StringUtils.isNotEmpty(oilTankTwo) && !("0".equals(oilTankTwo))) {
          true
        } else {
          false
        }
      }
    })

    var totalOilTank = new BigDecimal(0.0)

    // With no tank readings, oilTank is set only when fuel amount or spill exists, as amount minus
    // spill, e.g. 20.0 and 3.0 give 17.0; otherwise it stays unset.
    if (liquidPositionalList.isEmpty) {
      // 注油量或漏油量不为空的情况下进行计算
      if (mileageStatisticInfo.getFuelAmount != null || mileageStatisticInfo.getFuelSpill != null) {
        // 过滤后为空，剩余油量按注油量减漏油量计算
        totalOilTank = getUseLiquid(mileageStatisticInfo, totalOilTank)
        mileageStatisticInfo.setOilTank(totalOilTank.doubleValue())
      }
    } else {
      //不为空则进行计算
      totalOilTank = getTotalOilTank(mileageStatisticInfo, liquidPositionalList, totalOilTank)
      //设置剩余油量
      mileageStatisticInfo.setOilTank(totalOilTank.doubleValue())
    }
  }

  /**
   * Returns null for an empty list. If the abnormal-data filter removes every record, get(0)
   * throws and process counts the vehicle as an error.
   */
  private def buildMileageStatisticInfo(vcId: String, vcIdBytes: Array[Byte], positionalList: java.util.List[Positional]) = {
    var mileageStatisticInfo: MileageStatisticInfo = null
    if (positionalList.size > 0) {
      val pList = CommonUtil.positionalInfoAbnormalFilter(positionalList)
      // First and last come from the filtered list, so start/end time, position and both mileage
      // differences ignore the removed records.
      val firstPositional = pList.get(0)
      val lastPositional = pList.last
      mileageStatisticInfo = new MileageStatisticInfo()
      //设置开始位置信息
      mileageStatisticInfo.setStartTime(firstPositional.getVtime)
      mileageStatisticInfo.setStartLon(firstPositional.getOriginalLongtitude)
      mileageStatisticInfo.setStartLat(firstPositional.getOriginalLatitude)
      //设置结束位置信息
      mileageStatisticInfo.setEndTime(lastPositional.getVtime)
      mileageStatisticInfo.setEndLon(lastPositional.getOriginalLongtitude)
      mileageStatisticInfo.setEndLat(lastPositional.getOriginalLatitude)
      mileageStatisticInfo.setMonitorIdHBase(vcIdBytes)
      //计算传感器里程
      calculateSensorMileage(vcId, firstPositional, lastPositional, mileageStatisticInfo)
      //计算GPS里程
      calculateGpsMile(firstPositional, lastPositional, mileageStatisticInfo)
      //计算加油漏油
      calculateFuel(pList, mileageStatisticInfo)
      //计算剩余油量
      calculateOilTank(pList, mileageStatisticInfo)
      // Plate number is a provisional name; mileageStatistic replaces it with the monitor name.
      mileageStatisticInfo.setMonitorName(firstPositional.getPlateNumber)
    }
    mileageStatisticInfo
  }

  override def process(positonalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))], params: java.util.Map[String, Object]): Tuple2[RDD[Put], String] = {
    //推送平台消息日志
    val taskEntity = DevOpsUtil.pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A01002, namespace)
    // Incremented inside transformations, so it is only filled once an action evaluates outRDD.
    val errorNum = positonalRDD.sparkContext.longAccumulator
    // Start of the day SOURCE_ADVANCE_DAY days back, in the JVM default zone; with 1, any run time
    // maps to midnight of the previous day.
    val time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    val outRDD = positonalRDD.mapPartitions(partition => {
      partition.map(vcIdData => {
        try {
          val vcId = vcIdData._1
          // Sorting by vtime makes the first and last elements the earliest and latest positions
          // used for start, end and the differences.
          val pList = vcIdData._2._1.toList.sortBy(_.getVtime)
          // Returns null for an empty list; such nulls and failed vehicles are dropped by the
          // following filter.
          mileageStatistic(vcId, pList, vcIdData._2._2)
        } catch {
          case e: Exception => {
            errorNum.add(1)
            log.error(vcIdData._1.toString + " 数据异常", e)
            null
          }
        }
      })
    }).filter(_ != null).map { m =>
      try {
        mileageStatisticPut(m, time)
      } catch {
        case e: Exception => {
          errorNum.add(1)
          // The monitor id is rebuilt from the stored HBase id bytes to identify the failing
          // vehicle.
          log.error(transformChinese + "监控异常:ID" + UuidUtils.getUUIDFromBytes(m.getMonitorIdHBase) + ":异常原因：" + e)
          null
        }
      }
    }.filter(_ != null)
    // Logged once outRDD is defined; the per-vehicle work runs later, when an action uses it.
    log.info("+++完成" + transformChinese + "统计")
    DevOpsUtil.pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace, outRDD)
    (outRDD, SINK_TABLE_NAME + time.toString("yyyyMM"))
  }

  /**
    * 一辆车当天的里程统计(位置数据按时间排序)，没有位置数据时返回null
    */
  def mileageStatistic(vcId: UUID, pList: java.util.List[Positional], monitorInfo: MonitorInfo): MileageStatisticInfo = {
          // 构建里程统计结果
          val mileageStatisticInfo = buildMileageStatisticInfo(vcId.toString, UuidUtils.getBytesFromUUID(vcId), pList)
          // An empty position list passes through as null and is filtered out in process.
          if (mileageStatisticInfo == null) {
            null
          } else {
            mileageStatisticInfo.setGroupName(monitorInfo.getGroupName)
            // Replaces the plate number even when the monitor name is null; the Put then skips the
            // MONITOR_NAME column.
            mileageStatisticInfo.setMonitorName(monitorInfo.getMonitorName)
            mileageStatisticInfo
          }
  }

  /**
    * 里程统计的hbase行，行键为车辆id+统计日
    */
  def mileageStatisticPut(m: MileageStatisticInfo, time: DateTime): Put = {
        // Row key is vehicle id bytes followed by day start in seconds as BIGINT, so a vehicle has
        // one row per day and rerunning the same day writes to the same row.
        val vcIdBytes = m.getMonitorIdHBase
        val row = Bytes.add(vcIdBytes, PhTypeUtil.toBytes(time.getMillis / 1000, PhType.BIGINT))
        val put = new Put(row)
        //行驶里程
        val mileage = m.getMileage
        // The numeric columns up to FUEL_SPILL are added without a null check, so what is stored
        // for an unset value is whatever PhTypeUtil.toBytes yields; COLUMN_FAMILY comes from
        // ConfKeys.
        put.addColumn(COLUMN_FAMILY, COLUMN_MILEAGE, PhTypeUtil.toBytes(mileage, PhType.DOUBLE))
        //是否有里程传感器 0：没有 1：有
        val sensorFlag = m.getSensorFlag
        put.addColumn(COLUMN_FAMILY, COLUMN_SENSOR_FLAG, PhTypeUtil.toBytes(sensorFlag, PhType.INTEGER))
        //GPS里程
        put.addColumn(COLUMN_FAMILY, COLUMN_GPS_MILE, PhTypeUtil.toBytes(m.getGpsMile, PhType.DOUBLE))
        //剩余油量
        put.addColumn(COLUMN_FAMILY, COLUMN_OIL_TANK, PhTypeUtil.toBytes(m.getOilTank, PhType.DOUBLE))
        //注油量
        put.addColumn(COLUMN_FAMILY, COLUMN_FUEL_AMOUNT, PhTypeUtil.toBytes(m.getFuelAmount, PhType.DOUBLE))
        //漏油量
        put.addColumn(COLUMN_FAMILY, COLUMN_FUEL_SPILL, PhTypeUtil.toBytes(m.getFuelSpill, PhType.DOUBLE))
        //监控对象
        if (m.getMonitorName != null) {
          // Text columns are written with Bytes.toBytes (UTF-8) and only when present.
          put.addColumn(COLUMN_FAMILY, COLUMN_MONITOR_NAME, Bytes.toBytes(m.getMonitorName))
        }
        //监控对象所属车组
        if (m.getGroupName != null) {
          put.addColumn(COLUMN_FAMILY, COLUMN_GROUP_NAME, Bytes.toBytes(m.getGroupName))
        }
        //开始时间
        if (m.getStartTime != null) {
          put.addColumn(COLUMN_FAMILY, COLUMN_START_TIME, PhTypeUtil.toBytes(m.getStartTime, PhType.BIGINT))
        }
        //开始经度
        if (m.getStartLon != null) {
          put.addColumn(COLUMN_FAMILY, COLUMN_START_LON, Bytes.toBytes(m.getStartLon))
        }
        //开始纬度
        if (m.getStartLat != null) {
          put.addColumn(COLUMN_FAMILY, COLUMN_START_LAT, Bytes.toBytes(m.getStartLat))
        }
        //结束时间
        if (m.getEndTime != null) {
          put.addColumn(COLUMN_FAMILY, COLUMN_END_TIME, PhTypeUtil.toBytes(m.getEndTime, PhType.BIGINT))
        }
        //结束经度
        if (m.getEndLon != null) {
          put.addColumn(COLUMN_FAMILY, COLUMN_END_LON, Bytes.toBytes(m.getEndLon))
        }
        //结束纬度
        if (m.getEndLat != null) {
          put.addColumn(COLUMN_FAMILY, COLUMN_END_LAT, Bytes.toBytes(m.getEndLat))
        }
        put
  }

  /**
   * Supplies a Kryo-based Spark SQL Encoder for any type A with a ClassTag wherever one is needed
   * implicitly in this class.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]) =
    org.apache.spark.sql.Encoders.kryo[A](ct)
}
