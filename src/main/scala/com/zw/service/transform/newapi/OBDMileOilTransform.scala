/*
 * Builds a daily and a month-to-date report of OBD mileage, fuel and urea use per monitored object
 * with Spark and HBase. process joins monitor info with each object's positional records, turns
 * each object's earliest and latest OBD readings into one day row through calculationMileOil, and
 * writes it to a day table kept per month. It then reads that whole day table back through
 * getMonthRow into a temporary SQL view, and monthStats sums and averages it per object into the
 * month table. open must run first, because it sets the namespace used by the task start and end
 * messages.
 */
package com.zw.service.transform.newapi

import java.math.{BigDecimal, RoundingMode}
import java.util
import java.util.{Map, UUID}

import com.alibaba.fastjson.JSON
import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.DevopsConstant
import com.zw.conf.GatherKeys.{HBASE_NAME_SPACE, SOURCE_ADVANCE_DAY}
import com.zw.platform.util.common.UuidUtils
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.conf.ConfKeys.COLUMN_FAMILY
import com.zw.service.entity.{OBDMileOil, PhType, Positional}
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.source.newapi.SourceUtils.{getHbaseTableNameWithNameSpace, getMonitorRdd, setHbaseCommonParam}
import com.zw.service.util.DevOpsUtil.{pushEndTaskMessage, pushStartTaskMessage}
import com.zw.service.util.PhTypeUtil.{toBytes, toObject}
import org.apache.commons.collections.CollectionUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.client.{Put, Result}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Row, SparkSession}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

/**
  * 描述：OBD里程油耗统计
  */
class OBDMileOilTransform extends TransformNewAPI[Positional] {

  override var params: util.Map[String, AnyRef] = _
  override var transformChinese: String = "OBD里程油耗统计报表"

  override var SINK_TABLE_NAME: String = _

  /**
   * A prefix only: process appends the stat day's "yyyyMM", so one day table holds every day of
   * one month.
   */
  var DAY_SINK_TABLE_NAME: String = "OBD_MILE_OIL_DAY_"
  /**
   * One table for all months; its row keys start with the month's first-day timestamp, so
   * different months never share a row.
   */
  var MONTH_SINK_TABLE_NAME: String = "OBD_MILE_OIL_MONTH"

  // 默认表名字空间
  var namespace: String = ""

  // 监控对象名称
  val COLUMN_MONITOR_NAME = "MONITOR_NAME".getBytes
  // 企业名称
  val COLUMN_ORG_NAME = "ORG_NAME".getBytes
  // 里程
  val COLUMN_MILE = "MILE".getBytes
  // 油耗
  val COLUMN_OIL_WEAR = "OIL_WEAR".getBytes
  // 百公里油耗
  val COLUMN_OIL_WEAR_HUNDRED = "OIL_WEAR_HUNDRED".getBytes
  // 尿素耗量
  val COLUMN_UREA_WEAR = "UREA_WEAR".getBytes
  // 尿素油耗比
  val COLUMN_UREA_OIL_WEAR = "UREA_OIL_WEAR".getBytes
  // 行驶天数
  val COLUMN_TRAVEL_DAY = "TRAVEL_DAY".getBytes
  // 最大里程
  val COLUMN_MAX_MILE = "MAX_MILE".getBytes

  private val log = LoggerFactory.getLogger(this.getClass)

  /**
   * Stores the job parameters and reads the HBase namespace, which defaults to "" when absent.
   */
  override def open(params: util.Map[String, AnyRef]): Unit = {
    this.params = params
    namespace = params.getOrDefault(HBASE_NAME_SPACE, "").asInstanceOf[String]
  }

  override def close(): Unit = {}

  /**
   * Supplies the Encoder that the Dataset map in monthStats needs to produce Put values, since
   * Spark has no built-in encoder for Put.
   */
  implicit def kryoEncoder[A](implicit ct: reflect.ClassTag[A]) =
    org.apache.spark.sql.Encoders.kryo[A](ct)

  /**
   * Output goes straight to HBase through HBaseSink, so the returned pair is (null, null) rather
   * than Puts and a table name.
   */
  def process(positonalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))],
              params: util.Map[String, AnyRef]): (RDD[Put], String) = {

    // 推送开始运行消息
    val taskEntity = pushStartTaskMessage(DevopsConstant.MESSAGE_TYPE_TASK, DevopsConstant.TASK_ID_A01012, namespace)

    // Counts objects whose calculation or Put building threw. The maps are lazy, so the count
    // fills only while the sinks run, which is before pushEndTaskMessage reads it.
    val errorNum = positonalRDD.sparkContext.longAccumulator

    // 获取统计时间
    val time = new DateTime().plusDays(-1 * params.get(SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    // time is midnight, in the default zone, of the day SOURCE_ADVANCE_DAY days back. monthTime is
    // midnight on the first of that day's month, in epoch seconds. With an advance of 1, for
    // example, time is yesterday's start and monthTime is the start of yesterday's month.
    val monthTime: Long = time.dayOfMonth().withMinimumValue().getMillis / 1000

    val monitorRdd = getMonitorRdd()

    // An inner join on the object id, so an object missing from either the monitor RDD or the
    // positional RDD gets no row.
    val unionRdd = monitorRdd.join(positonalRDD)

    log.info("开始OBD里程油耗统计（日表）")

    val outRDD = unionRdd.map(vcIdData => {
      try {
        val monitorInfo = vcIdData._2._1
        // Drops records without an OBD payload and sorts by vtime, so index 0 is the earliest
        // reading and the last index the latest. If no record remains, calculationMileOil returns
        // null and the object is dropped without counting an error.
        val pList = vcIdData._2._2._1.toList.filter(x => x.getObdObj != null).sortBy(p => p.getVtime).asJava
        calculationMileOil(pList, monitorInfo)

      } catch {
        case e: Exception =>
          errorNum.add(1)
          log.error(s"${vcIdData._1.toString} 数据异常", e)
          null
      }
    }).filter(_ != null)

    // Objects lacking a name or organisation are logged and skipped, so they get no day row and so
    // never reach the month table.
    val dayPuts: RDD[Put] = outRDD.filter(x => {
      if (null != x.getMonitorName && null != x.getOrgName) {
        true
      } else {
        log.error(s"${transformChinese}统计，vehicleId：${UuidUtils.getUUIDFromBytes(x.getMonitorId).toString}" +
          s"未在redis数据库找到字段：${new String(COLUMN_MONITOR_NAME)}" +
          s"或者字段：${new String(COLUMN_ORG_NAME)}" + "的配置。")
        false
      }
    }).map(t => {
      try {
        // rowkey是time+id
        val row = Bytes.add(toBytes(time.getMillis / 1000, PhType.BIGINT), t.getMonitorId)
        val put = new Put(row)
        put.addColumn(COLUMN_FAMILY, COLUMN_MONITOR_NAME, toBytes(t.getMonitorName, PhType.VARCHAR))
        put.addColumn(COLUMN_FAMILY, COLUMN_ORG_NAME, toBytes(t.getOrgName, PhType.VARCHAR))
        put.addColumn(COLUMN_FAMILY, COLUMN_MILE, toBytes(t.getMile, PhType.DOUBLE))
        put.addColumn(COLUMN_FAMILY, COLUMN_OIL_WEAR, toBytes(t.getOilWear, PhType.DOUBLE))
        put.addColumn(COLUMN_FAMILY, COLUMN_OIL_WEAR_HUNDRED, toBytes(t.getOilWearHundred, PhType.DOUBLE))
        put.addColumn(COLUMN_FAMILY, COLUMN_UREA_WEAR, toBytes(t.getUreaWear, PhType.DOUBLE))
        put.addColumn(COLUMN_FAMILY, COLUMN_UREA_OIL_WEAR, toBytes(t.getUreaOilWear, PhType.DOUBLE))
        put.addColumn(COLUMN_FAMILY, COLUMN_TRAVEL_DAY, toBytes(t.getTravelDay, PhType.INTEGER))
        put
      } catch {
        case e: Exception =>
          errorNum.add(1)
          log.error(s"${transformChinese}监控对象明细统计异常，监控对象ID：${UuidUtils.getUUIDFromBytes(t.getMonitorId).toString}:异常原因:$e")
          null
      }
    })
      .filter(_ != null)

    val sink = new HBaseSink
    sink.open(params)
    val tableSuffix: String = time.toString("yyyyMM")
    // The day table is chosen by the stat day's month, so late runs still land in the right month.
    sink.output(dayPuts, getHbaseTableNameWithNameSpace(params, DAY_SINK_TABLE_NAME + tableSuffix))

    log.info("结束OBD里程油耗统计（日表）")

    log.info("开始OBD里程油耗统计（月表）")

    val ss = SparkSession.builder().getOrCreate()
    // Copying the Hadoop configuration keeps the INPUT_TABLE setting below out of the shared
    // SparkContext configuration.
    val conf = new Configuration(ss.sparkContext.hadoopConfiguration)
    // 指定输入表
    val monthInputTable = getHbaseTableNameWithNameSpace(params, DAY_SINK_TABLE_NAME + tableSuffix)
    setHbaseCommonParam(conf)
    conf.set(TableInputFormat.INPUT_TABLE, monthInputTable)

    val monthValue: RDD[Row] = ss.sparkContext.newAPIHadoopRDD(conf, classOf[TableInputFormat],
      classOf[ImmutableBytesWritable], classOf[Result]).map(r => getMonthRow(r._2))
    val monthInputView = "MONTH_REPORT"
    // 注册临时表
    ss.sqlContext.createDataFrame(monthValue, getMileOilDaySchema()).createOrReplaceTempView(monthInputView)

    // monthTime, the first of the month, keys the month rows, so each daily run overwrites that
    // month's rows with fresh totals.
    monthStats(ss, monthInputView, sink, params, monthTime)
    log.info("结束OBD里程油耗统计（月表）")
    pushEndTaskMessage(taskEntity, DevopsConstant.MESSAGE_TYPE_TASK, errorNum, namespace)
    log.info(s"+++完成${transformChinese}统计")
    (null, null)
  }

  /**
    * 统计计算
    *
    * @param pList       GPS数据集合
    * @param monitorInfo 监控对象缓存信息
    * @return OBDMileOil，数据集合为空时返回null
    */
  def calculationMileOil(pList: util.List[Positional], monitorInfo: MonitorInfo): OBDMileOil = {
    // An empty list returns null, which process filters out.
    if (CollectionUtils.isNotEmpty(pList)) {
      val firstP = pList.get(0)
      val firstObd = JSON.parseObject(firstP.getObdObj)
      var firstMile: Double = 0
      var firstOilWear: Double = 0
      var firstUreaWear: Double = 0
      // Scans the earliest record's streamList: id 656 feeds mileage, 1298 feeds oil and 61452
      // feeds urea. Non-positive values become 0, and an absent id leaves 0. A repeated id keeps
      // its last value. Urea is divided by 1090 at 2 places, so 2180 becomes 2.00.
      firstObd.getJSONArray("streamList").asScala.foreach(v => {
        val obj = JSON.parseObject(v.toString)
        obj.getIntValue("id") match {
          case 656 => val mile = obj.getDouble("value")
            firstMile = if (mile > 0) mile else 0
          case 1298 => val oilWear = obj.getDouble("value")
            firstOilWear = if (oilWear > 0) oilWear else 0
          case 61452 => val ureaWear = obj.getDouble("value")
            firstUreaWear = if (ureaWear > 0)
              new BigDecimal(ureaWear).divide(new BigDecimal(1090), 2, RoundingMode.HALF_UP).doubleValue()
            else 0
          case _ => ()
        }
      })
      val lastP = pList.get(pList.size() - 1)
      val lastObd = JSON.parseObject(lastP.getObdObj)
      var lastMile: Double = 0
      var lastOilWear: Double = 0
      var lastUreaWear: Double = 0
      // Same extraction for the latest record. With a single record, first and last are the same,
      // so every difference below is zero.
      lastObd.getJSONArray("streamList").asScala.foreach(v => {
        val obj = JSON.parseObject(v.toString)
        obj.getIntValue("id") match {
          case 656 => val mile = obj.getDouble("value")
            lastMile = if (mile > 0) mile else 0
          case 1298 => val oilWear = obj.getDouble("value")
            lastOilWear = if (oilWear > 0) oilWear else 0
          case 61452 => val ureaWear = obj.getDouble("value")
            lastUreaWear = if (ureaWear > 0) new BigDecimal(ureaWear).divide(new BigDecimal(1090), 2,
              RoundingMode.HALF_UP).doubleValue() else 0
          case _ => ()
        }
      })

      // Readings of 1000.0 and 1250.04, for example, give 250.04, which rounds HALF_UP at one
      // place to 250.0. Oil use is rounded the same way.
      val mile = new BigDecimal(lastMile).subtract(new BigDecimal(firstMile)).setScale(1, RoundingMode.HALF_UP)
      val oilWear = new BigDecimal(lastOilWear).subtract(new BigDecimal(firstOilWear)).setScale(1,
        RoundingMode.HALF_UP)
      // 30.0 / 250.0 is 0.1200 at 4 places, and times 100 gives 12.00. A zero mileage, as with a
      // single record, has no rate: null, which the month average leaves out.
      val oilWearHundred: java.lang.Double = if (mile.signum == 0) null else
        oilWear.divide(mile, 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP).doubleValue()
      // Urea keeps two places, matching the scale of the per-reading division above.
      val ureaWear = new BigDecimal(lastUreaWear).subtract(new BigDecimal(firstUreaWear)).setScale(2,
        RoundingMode.HALF_UP)
      // Urea as a percentage of oil; zero oil has no rate, as zero mileage above.
      val ureaOilWear: java.lang.Double = if (oilWear.signum == 0) null else
        ureaWear.divide(oilWear, 4, RoundingMode.HALF_UP).multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP).doubleValue()

      val data = new OBDMileOil
      data.setMonitorId(UuidUtils.getBytesFromStr(monitorInfo.getMonitorId))
      data.setMonitorName(monitorInfo.getMonitorName)
      // The organisation name is taken from the monitor's group name.
      data.setOrgName(monitorInfo.getGroupName)
      data.setMile(mile.doubleValue())
      data.setOilWear(oilWear.doubleValue())
      data.setOilWearHundred(oilWearHundred)
      data.setUreaWear(ureaWear.doubleValue())
      data.setUreaOilWear(ureaOilWear)
      // One travel day only when mileage is positive, so the month SUM counts the days with
      // driving.
      data.setTravelDay(if (mile.doubleValue() > 0) 1 else 0)

      data
    } else {
      null
    }
  }

  /**
   * Turns one day-table row back into a Row in the column order of getMileOilDaySchema. The day
   * and the monitor id come from the row key, and every value is decoded with the PhType it was
   * written with.
   */
  private def getMonthRow(result: Result): Row = {
    val day = toObject(result.getRow.slice(0, 8), PhType.BIGINT).asInstanceOf[Long]
    val monitorId: String = UuidUtils.getUUIDFromBytes(result.getRow.slice(8, 24)).toString
    val monitorName = toObject(result.getValue(COLUMN_FAMILY, COLUMN_MONITOR_NAME), PhType.VARCHAR).asInstanceOf[String]
    val orgName = toObject(result.getValue(COLUMN_FAMILY, COLUMN_ORG_NAME), PhType.VARCHAR).asInstanceOf[String]
    val mile = toObject(result.getValue(COLUMN_FAMILY, COLUMN_MILE), PhType.DOUBLE).asInstanceOf[Double]
    val oilWear = toObject(result.getValue(COLUMN_FAMILY, COLUMN_OIL_WEAR), PhType.DOUBLE).asInstanceOf[Double]
    // The rates stay null on a day without them, so the month average leaves that day out.
    val oilWearHundred = toObject(result.getValue(COLUMN_FAMILY, COLUMN_OIL_WEAR_HUNDRED), PhType.DOUBLE).asInstanceOf[java.lang.Double]
    val ureaWear = toObject(result.getValue(COLUMN_FAMILY, COLUMN_UREA_WEAR), PhType.DOUBLE).asInstanceOf[Double]
    val ureaOilWear = toObject(result.getValue(COLUMN_FAMILY, COLUMN_UREA_OIL_WEAR), PhType.DOUBLE).asInstanceOf[java.lang.Double]
    val travelDay = toObject(result.getValue(COLUMN_FAMILY, COLUMN_TRAVEL_DAY), PhType.INTEGER).asInstanceOf[Int]
    Row(day, monitorId, monitorName, orgName, mile, oilWear, oilWearHundred, ureaWear, ureaOilWear, travelDay)
  }

  /**
   * Field order must match the Row built in getMonthRow. DAY and MONITOR_ID are never null because
   * they come from the row key.
   */
  private def getMileOilDaySchema(): StructType = {
    DataTypes.createStructType(Array[StructField](
      DataTypes.createStructField("DAY", DataTypes.LongType, false),
      DataTypes.createStructField("MONITOR_ID", DataTypes.StringType, false),
      DataTypes.createStructField("MONITOR_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("ORG_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("MILE", DataTypes.DoubleType, true),
      DataTypes.createStructField("OIL_WEAR", DataTypes.DoubleType, true),
      DataTypes.createStructField("OIL_WEAR_HUNDRED", DataTypes.DoubleType, true),
      DataTypes.createStructField("UREA_WEAR", DataTypes.DoubleType, true),
      DataTypes.createStructField("UREA_OIL_WEAR", DataTypes.DoubleType, true),
      DataTypes.createStructField("TRAVEL_DAY", DataTypes.IntegerType, true)))
  }

  /**
   * The subquery o2 takes each object's name and organisation from its latest day. A day-table key
   * holds one row per day and object, so o2 has one row per object. Mileage, oil, urea and travel
   * days are summed. The two rates are averaged over the days that have them, since AVG skips
   * nulls, and maxMile is the largest single-day mileage.
   */
  private def monthStats(ss: SparkSession, inputViewName: String, sink: HBaseSink, params: Map[String, AnyRef], month: Long): Unit = {
    val mileOilStatsView = "mileOilStatsView"
    ss.sqlContext
      .sql(s"SELECT DISTINCT o1.MONITOR_ID monitorId," +
        s"o2.MONITOR_NAME monitorName," +
        s"o2.ORG_NAME orgName, " +
        s"SUM(MILE) mile," +
        s"SUM(OIL_WEAR) oilWear," +
        s"ROUND(AVG(OIL_WEAR_HUNDRED),2) oilWearHundred," +
        s"SUM(UREA_WEAR) ureaWear," +
        s"ROUND(AVG(UREA_OIL_WEAR),2) ureaOilWear, " +
        s"SUM(TRAVEL_DAY) travelDay," +
        s"MAX(MILE) maxMile " +
        s"FROM $inputViewName o1, (SELECT " +
        s"MONITOR_ID," +
        s"MONITOR_NAME," +
        s"ORG_NAME " +
        s"FROM $inputViewName t1 " +
        s"WHERE DAY = (SELECT MAX(DAY) FROM $inputViewName t2 WHERE t1.MONITOR_ID = t2.MONITOR_ID)) o2 " +
        s"WHERE o1.MONITOR_ID = o2.MONITOR_ID " +
        s"GROUP BY o1.MONITOR_ID,o2.MONITOR_NAME,o2.ORG_NAME")
      .createOrReplaceTempView(mileOilStatsView)
    // This Dataset map relies on kryoEncoder for its Put results.
    val outRDDByMonitor = ss.table(mileOilStatsView).map((r: Row) => {
      // 构造写入 HBase 的数据
      val monitorId = UuidUtils.getBytesFromStr(r.getAs[String]("monitorId"))
      // The month key is the first-of-month seconds followed by the monitor id, the same layout as
      // the day key.
      val rowKey = Bytes.add(toBytes(month, PhType.BIGINT), monitorId)
      val put = new Put(rowKey)
      setCol(r, put)
      put
    })
    sink.output(outRDDByMonitor.rdd, getHbaseTableNameWithNameSpace(params, MONTH_SINK_TABLE_NAME))
  }

  /**
   * Writes the month view's columns, plus MAX_MILE, which only the month table has, into the given
   * Put and returns that same Put.
   */
  private def setCol(r: Row, put: Put): Put = {
    put.addColumn(COLUMN_FAMILY, COLUMN_MONITOR_NAME, toBytes(r.getAs[String]("monitorName"), PhType.VARCHAR))
    put.addColumn(COLUMN_FAMILY, COLUMN_ORG_NAME, toBytes(r.getAs[String]("orgName"), PhType.VARCHAR))
    put.addColumn(COLUMN_FAMILY, COLUMN_MILE, toBytes(r.getAs[AnyRef]("mile"), PhType.DOUBLE))
    put.addColumn(COLUMN_FAMILY, COLUMN_OIL_WEAR, toBytes(r.getAs[AnyRef]("oilWear"), PhType.DOUBLE))
    put.addColumn(COLUMN_FAMILY, COLUMN_OIL_WEAR_HUNDRED, toBytes(r.getAs[AnyRef]("oilWearHundred"), PhType.DOUBLE))
    put.addColumn(COLUMN_FAMILY, COLUMN_UREA_WEAR, toBytes(r.getAs[AnyRef]("ureaWear"), PhType.DOUBLE))
    put.addColumn(COLUMN_FAMILY, COLUMN_UREA_OIL_WEAR, toBytes(r.getAs[AnyRef]("ureaOilWear"), PhType.DOUBLE))
    put.addColumn(COLUMN_FAMILY, COLUMN_TRAVEL_DAY, toBytes(r.getAs[AnyRef]("travelDay"), PhType.INTEGER))
    put.addColumn(COLUMN_FAMILY, COLUMN_MAX_MILE, toBytes(r.getAs[AnyRef]("maxMile"), PhType.DOUBLE))
  }
}
