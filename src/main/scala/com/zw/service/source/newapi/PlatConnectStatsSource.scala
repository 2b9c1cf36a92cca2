/*
 * Computes daily and monthly connection statistics for each active platform and writes them to
 * HBase. load scans one day of link records from HBase, groups them per platform and splits them
 * into link types 1 and 2, then left-joins them onto the platforms read from MySQL. dayStats turns
 * each platform into two daily rows in a month-suffixed table, using the last stored link state
 * from Redis to carry a connection over from the previous day. load then reads that whole month
 * table back into a temp view, and monthStats aggregates it with SQL into one monthly row per
 * platform and link type. The shared var time is set by load and read by the later steps, so they
 * only work after load has assigned it.
 */
package com.zw.service.source.newapi

import java.math.BigDecimal
import java.util.{Properties, UUID}

import com.redislabs.provider.redis._
import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{PlatConnectStatsInfo, PlatformConnectInfo, PlatformInfo, _}
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.source.newapi.SourceUtils.{getHbaseTableNameWithNameSpace, initMysqlProp}
import com.zw.service.util.PhTypeUtil
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.client.{Put, Result}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.types.{DataTypes, StructField, StructType}
import org.apache.spark.sql.{Encoder, Encoders, Row, SparkSession}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

/**
  * 平台连接情况统计
  */
class PlatConnectStatsSource extends SourceNewAPI[Positional] {

  /**
    * kryo编码器
    */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  private val log = LoggerFactory.getLogger(this.getClass)
  /**
   * Column family "0"; every column written and read in this class lives under it.
   */
  private val FAMILY = "0".getBytes

  /**
   * Turns the four-place online fraction into a percentage in statsPlatConnect.
   */
  private val oneHundred = new BigDecimal("100")

  override val sourceChinese: String = "平台连接情况统计"

  private val DAY_INPUT_TABLE = "PLAT_CONNECT_INFO"
  /**
   * Prefix only: the yyyyMM of time is appended, so each month's daily rows share one table, and
   * the monthly stage reads that table back whole.
   */
  private val DAY_SINK_TABLE = "PLAT_CONNECT_STATS_DAY_"

  private val MONTH_SINK_TABLE = "PLAT_CONNECT_STATS_MONTH"

  /**
   * Day being computed. The scan, the day key and the month key all derive from it, so it must be
   * set before any of them is used.
   */
  var time: DateTime = _
  /**
   * Created by initRedisConf and passed to SourceUtils to fetch the last known link states.
   */
  var rContext: RedisContext = _

  override def load(ss: SparkSession, params: java.util.Map[String, Object]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    log.info("开始平台连接情况统计（日表）")
    try {
      // Must come first: the scan window below, dayStats and monthStats all read time.
      time = initTime(params)
      val sink = new HBaseSink
      sink.open(params)
      initRedisConf(ss, params)

      // 日表
      val dayConf = new Configuration(ss.sparkContext.hadoopConfiguration)
      SourceUtils.setHbaseCommonParam(dayConf)

      // The window runs from time to one day later. Both ends are divided by 1000 because the row
      // keys hold seconds; for example, 1,700,000,000,000 ms becomes 1,700,000,000.
      val startTime: Long = time.getMillis
      val endTime: Long = time.plusDays(1).getMillis
      val bytesStart = PhTypeUtil.toBytes(startTime / 1000, PhType.BIGINT)
      val bytesEnd = PhTypeUtil.toBytes(endTime / 1000, PhType.BIGINT)
      val scan = SourceUtils.getDayScan(bytesStart, bytesEnd)
      val scanStr = SourceUtils.convertScanToString(scan)
      dayConf.set(TableInputFormat.SCAN, scanStr)
      val dayInputTable = SourceUtils.getHbaseTableNameWithNameSpace(params, DAY_INPUT_TABLE)
      dayConf.set(TableInputFormat.INPUT_TABLE, dayInputTable)

      // Each row becomes (platformId, record). groupByKey gathers a platform's records, which are
      // then split into link type 1 and link type 2 lists; records with any other link type are
      // dropped.
      val dayRdd = ss.sparkContext.newAPIHadoopRDD(dayConf, classOf[TableInputFormat],
        classOf[ImmutableBytesWritable],
        classOf[Result]
      ).map(r => {
        getPlatConnect(r._2)
      }).groupByKey().map(r => {
        (r._1, (r._2.filter(_.getLinkType == 1), r._2.filter(_.getLinkType == 2)))
      })

      val jdbcProp = initMysqlProp(params)
      val mysqlUrl = params.get("mysql.url").asInstanceOf[String]
      val platformRdd = getPlatformInfo(mysqlUrl, jdbcProp)
      // Left join: every MySQL platform keeps a row even with no records that day (None), while
      // records of platforms absent from MySQL are dropped.
      val unionRdd = platformRdd.leftOuterJoin(dayRdd)

      // Keyed as platformId + "_" + linkType, which is the lookup key statsPlatConnect builds.
      val lastConnectMap = SourceUtils.getLastPlatConnect(
        params,
        rContext
      )

      dayStats(params, sink, unionRdd, lastConnectMap)
      log.info("结束平台连接情况统计（日表）")

      // 月表
      log.info("开始平台连接情况统计（月表）")
      // Same suffix dayStats wrote to, so this reads the day rows already stored for the month
      // together with those just written.
      val tableSuffix = time.toString("yyyyMM")
      val conf = new Configuration(ss.sparkContext.hadoopConfiguration)
      val monthInputTable = SourceUtils.getHbaseTableNameWithNameSpace(params, DAY_SINK_TABLE + tableSuffix)
      SourceUtils.setHbaseCommonParam(conf)
      conf.set(TableInputFormat.INPUT_TABLE, monthInputTable)

      val monthValue = ss.sparkContext.newAPIHadoopRDD(conf, classOf[TableInputFormat],
        classOf[ImmutableBytesWritable],
        classOf[Result]
      ).map(r => {
        getMonthRow(r._2)
      })

      // Temp view name that monthStats queries.
      val monthInputView = "MONTH_REPORT"
      ss.sqlContext
        .createDataFrame(monthValue, getPlatDaySchema)
        .createOrReplaceTempView(monthInputView)
      monthStats(ss, monthInputView, sink, params)
      log.info("结束平台连接情况统计（月表）")
    } catch {
      // Logged and rethrown, so a failure stops the job instead of reaching the empty return.
      case e: Exception =>
        log.error("平台连接情况统计算法异常！", e)
        throw e
    }
    log.info("结束平台连接情况统计")
    // Results go only to HBase; callers get an empty RDD.
    ss.sparkContext.emptyRDD
  }

  /**
    * 初始化缓存数据库上下文对象
    */
  def initRedisConf(sparkSession: SparkSession, params: java.util.Map[String, Object]) {
    // Builds the context from the session's SparkContext and keeps it in rContext for load.
    rContext = new RedisContext(sparkSession.sparkContext)
  }

  /**
    * 统计平台连接情况(日表)
    *
    * @param params        配置信息
    * @param sink          数据入库对象
    * @param unionRdd      关联后待统计数据
    * @param lastConnectMap 上次平台链接状态
    */
  def dayStats(
    params: java.util.Map[String, Object], sink: HBaseSink,
    unionRdd: RDD[(String, (PlatformInfo, Option[(Iterable[PlatformConnectInfo], Iterable[PlatformConnectInfo])]))],
    lastConnectMap: Map[String, PlatformConnectInfo]
  ): Unit = {
    val tableSuffix = time.toString("yyyyMM")
    // 处理当天的结果数据
    val mainPuts = unionRdd.map(r => {
      val mainStatsInfo = statsPlatConnect(1, r._2._1, lastConnectMap, r._2._2)
      val put1 = getSavePut(mainStatsInfo)
      val followStatsInfo = statsPlatConnect(2, r._2._1, lastConnectMap, r._2._2)
      val put2 = getSavePut(followStatsInfo)
      (put1, put2)
    })
    // Flattens the pairs into one RDD so a single output call writes both link types.
    val unionPuts = mainPuts.map(_._1).union(mainPuts.map(_._2))
    sink.output(unionPuts, getHbaseTableNameWithNameSpace(params, DAY_SINK_TABLE + tableSuffix))
  }

  /**
    * 获取保存日表的put
    *
    * @param statsInfo 存储对象
    * @return
    */
  def getSavePut(statsInfo: PlatConnectStatsInfo): Put = {
    // Key is 8 bytes of day seconds, then 16 bytes of platform UUID, then 4 bytes of link type.
    // getMonthRow slices exactly these offsets, and rerunning the same day rewrites the same keys.
    val rowKey = Bytes.add(
      PhTypeUtil.toBytes(statsInfo.getDay, PhType.BIGINT),
      UuidUtils.getBytesFromStr(statsInfo.getPlatformId),
      PhTypeUtil.toBytes(statsInfo.getLinkType, PhType.INTEGER)
    )
    val put = new Put(rowKey)
    put.addColumn(FAMILY, "PLATFORM_NAME".getBytes, PhTypeUtil.toBytes(statsInfo.getPlatformName, PhType.VARCHAR))
    put.addColumn(FAMILY, "CREATE_TIME".getBytes, PhTypeUtil.toBytes(statsInfo.getCreateTime, PhType.BIGINT))
    put.addColumn(FAMILY, "ONLINE_DURATION".getBytes, PhTypeUtil.toBytes(statsInfo.getOnlineDuration, PhType.INTEGER))
    put.addColumn(FAMILY, "INTERRUPT_NUM".getBytes, PhTypeUtil.toBytes(statsInfo.getInterruptNum, PhType.INTEGER))
    put.addColumn(FAMILY, "INTERRUPT_DURATION".getBytes, PhTypeUtil.toBytes(statsInfo.getInterruptDuration, PhType.INTEGER))
    put.addColumn(FAMILY, "ONLINE_RATE".getBytes, PhTypeUtil.toBytes(statsInfo.getOnlineRate, PhType.DOUBLE))
    put
  }

  /**
    * 统计平台连接情况
    *
    * @param linkType        统计类型 1 主链路 2 从链路
    * @param platformInfo    平台基础信息
    * @param lastConnectMap  上次统计最后链路信息
    * @param allConnectInfo  此次统计所有链路信息
    * @return
    */
  def statsPlatConnect(
    linkType: Int, platformInfo: PlatformInfo, lastConnectMap: Map[String, PlatformConnectInfo],
    allConnectInfo: Option[(Iterable[PlatformConnectInfo], Iterable[PlatformConnectInfo])]
  ): PlatConnectStatsInfo = {
    val statsInfo = new PlatConnectStatsInfo
    // Day start in seconds; link times, the carry-over check and the end-of-day bound all compare
    // against it.
    statsInfo.setDay(time.getMillis / 1000)
    statsInfo.setPlatformId(platformInfo.getId)
    statsInfo.setLinkType(linkType)
    statsInfo.setPlatformName(platformInfo.getPlatformName)
    // The create time stays unset when MySQL holds no value.
    if (platformInfo.getCreateDataTime != null) { // 加非空判断
      statsInfo.setCreateTime(platformInfo.getCreateDataTime.getTime)
    }

    // None when no earlier state was stored for this platform and link type.
    val lastConnect = lastConnectMap.get(statsInfo.getPlatformId + "_" + linkType)
    // 统计在线时长
    if (allConnectInfo.isDefined) { // 有链路信息上报
      var connectInfo: Iterable[PlatformConnectInfo] = Iterable()
      if (linkType == 1) {
        connectInfo = allConnectInfo.get._1
      } else {
        connectInfo = allConnectInfo.get._2
      }
      if (connectInfo.nonEmpty) { // 该种链路有上报
        if (lastConnect.isDefined) {
          // A stored last record from before today that left the link connected makes the day
          // start online at its first second. A first disconnect record then closes an interval
          // that began at midnight.
          if (lastConnect.get.getLinkTime < statsInfo.getDay && lastConnect.get.getLinkStatus != 0) { // 跨天数据
            statsInfo.setOnlineStartTime(statsInfo.getDay)
          }
        }
        // Sorting by link time lets the loop walk the day in order. A connect opens an interval if
        // none is open, and later connects are ignored until a disconnect. A disconnect counts one
        // interruption and closes any open interval. For example, connect at D+100, disconnect at
        // D+400 and connect at D+1000 give 300 + 85,400 = 85,700 seconds online and 1
        // interruption.
        val connectInfoList = connectInfo.toList.sortBy(_.getLinkTime).asJava
        val listSize = connectInfoList.size()
        for (i <- 0 until listSize) {
          val connect = connectInfoList.get(i)
          if (connect.getLinkStatus == 0) {
            // 中断
            statsInfo.setInterruptNum(statsInfo.getInterruptNum + 1)
            if (statsInfo.getOnlineStartTime != null) {
              // A disconnect with no open interval still counts as an interruption but adds no
              // online time.
              statsInfo.setOnlineDuration(statsInfo.getOnlineDuration + (connect.getLinkTime - statsInfo.getOnlineStartTime).toInt)
              statsInfo.setOnlineStartTime(null)
            }
          } else {
            // 连接
            if (statsInfo.getOnlineStartTime == null) {
              statsInfo.setOnlineStartTime(connect.getLinkTime)
            }
          }
          // After the last record, an interval still open runs to the day's end at day + 86,400.
          if (i == listSize - 1) {
            if (statsInfo.getOnlineStartTime != null) { // 结束补时
              statsInfo.setOnlineDuration(statsInfo.getOnlineDuration + (statsInfo.getDay + 86400 - statsInfo.getOnlineStartTime).toInt)
            }
          }
        }
      } else { // 该种链路没有上报，取上次统计结束时状态为状态
        handleAcrossDayData(lastConnect, statsInfo)
      }
    } else {
      handleAcrossDayData(lastConnect, statsInfo)
    }
    // Offline time is the rest of the 86,400-second day; for example, 85,700 online leaves 700.
    statsInfo.setInterruptDuration(86400 - statsInfo.getOnlineDuration)
    // This also covers a platform with no reports and no carried-over connection: 0 seconds online
    // and 86,400 offline count as one interruption.
    if (statsInfo.getInterruptDuration > 0) { // 有中断时长但无中断次数时，记为一次中断
      if (statsInfo.getInterruptNum == 0) {
        statsInfo.setInterruptNum(1)
      }
    }
    val onlineDuration = new BigDecimal(statsInfo.getOnlineDuration.toString)
    val total = new BigDecimal("86400")
    // Divides to 4 decimal places with rounding mode 4 (HALF_UP), then multiplies by 100. For
    // example, 85,700 / 86,400 = 0.991898… rounds to 0.9919 and gives 99.19.
    val onlineRate = onlineDuration.divide(total, 4, 4).multiply(oneHundred).doubleValue // 转换为百分数，保留2位小数
    statsInfo.setOnlineRate(onlineRate)
    statsInfo
  }

  /**
    * 处理跨天数据
    * @param lastConnect 上次平台链接状态
    * @param statsInfo 当日平台链接统计数据
    */
  private def handleAcrossDayData(lastConnect: Option[PlatformConnectInfo], statsInfo: PlatConnectStatsInfo): Unit = {
    // With no reports today, an earlier last record that left the link connected marks the whole
    // day online. Without such a record the day stays at 0 online.
    if (lastConnect.isDefined) {
      if (lastConnect.get.getLinkTime < statsInfo.getDay && lastConnect.get.getLinkStatus != 0) { // 跨天
        // 取上次状态
        statsInfo.setOnlineDuration(86400)
      }
    }
  }

  /**
    * 获取MYSQL中平台基础信息
    *
    * @param mysqlUrl  mysql地址
    * @param jdbcProp  配置
    */
  private def getPlatformInfo(mysqlUrl: String, jdbcProp: Properties): RDD[(String, PlatformInfo)] = {
    // Only rows with flag = 1 are read. The column aliases match the getAs names used below.
    val sql = "(SELECT id,platform_name platformName,create_data_time createDataTime FROM zw_m_809_setting WHERE flag = 1)t"
    val mysqlDF = SparkSession.builder().getOrCreate().sqlContext.read.jdbc(mysqlUrl, sql, jdbcProp)
    // The tuple encoder comes from the implicit kryoEncoder, because no Spark implicits are
    // imported.
    mysqlDF.map(res => {
      val platformInfo = new PlatformInfo
      platformInfo.setId(res.getAs[String]("id"))
      platformInfo.setPlatformName(res.getAs[String]("platformName"))
      platformInfo.setCreateDataTime(res.getAs[java.sql.Timestamp]("createDataTime"))
      (platformInfo.getId, platformInfo)
    }).rdd
  }

  /**
    * 由hbase链路信息行数据获取平台链路信息
    *
    * @param result hbase行数据
    * @return
    */
  private def getPlatConnect(result: Result): (String, PlatformConnectInfo) = {
    // Row key: 8 bytes of link time in seconds, which the scan bounds in load filter on, followed
    // by a 16-byte platform UUID.
    val linkTime = PhTypeUtil.toObject(result.getRow.slice(0, 8), PhType.BIGINT).asInstanceOf[Long]
    val platformId = UuidUtils.getUUIDFromBytes(result.getRow.slice(8, 24)).toString
    val platformName = PhTypeUtil.toObject(result.getValue(FAMILY, "PLATFORM_NAME".getBytes), PhType.VARCHAR).asInstanceOf[String]
    // This link type decides which of the two lists load puts the record into.
    val linkType = PhTypeUtil.toObject(result.getValue(FAMILY, "LINK_TYPE".getBytes), PhType.INTEGER).asInstanceOf[Int]
    val linkStatus = PhTypeUtil.toObject(result.getValue(FAMILY, "LINK_STATUS".getBytes), PhType.INTEGER).asInstanceOf[Int]
    val sourceType = PhTypeUtil.toObject(result.getValue(FAMILY, "SOURCE_TYPE".getBytes), PhType.INTEGER).asInstanceOf[Int]
    val connectInfo = new PlatformConnectInfo(
      linkTime, platformId,
      platformName, linkType,
      linkStatus, sourceType
    )
    (connectInfo.getPlatformId, connectInfo)
  }

  /**
    * 由hbase 日表查询Result获取出对应月统计信息
    * @param result hbase行数据
    * @return
    */
  private def getMonthRow(result: Result): Row = {
    // Decodes the key layout that getSavePut writes: day, UUID, then link type.
    val day = PhTypeUtil.toObject(result.getRow.slice(0, 8), PhType.BIGINT).asInstanceOf[Long]
    val platformId = UuidUtils.getUUIDFromBytes(result.getRow.slice(8, 24)).toString
    val linkType = PhTypeUtil.toObject(result.getRow.slice(24, 28), PhType.INTEGER).asInstanceOf[Int]
    val platformName = PhTypeUtil.toObject(result.getValue(FAMILY, "PLATFORM_NAME".getBytes), PhType.VARCHAR).asInstanceOf[String]
    val createTime = PhTypeUtil.toObject(result.getValue(FAMILY, "CREATE_TIME".getBytes), PhType.BIGINT).asInstanceOf[Long]
    val onlineDuration = PhTypeUtil.toObject(result.getValue(FAMILY, "ONLINE_DURATION".getBytes), PhType.INTEGER).asInstanceOf[Int]
    val interruptNum = PhTypeUtil.toObject(result.getValue(FAMILY, "INTERRUPT_NUM".getBytes), PhType.INTEGER).asInstanceOf[Int]
    val interruptDuration = PhTypeUtil.toObject(result.getValue(FAMILY, "INTERRUPT_DURATION".getBytes), PhType.INTEGER).asInstanceOf[Int]
    val onlineRate = PhTypeUtil.toObject(result.getValue(FAMILY, "ONLINE_RATE".getBytes), PhType.DOUBLE).asInstanceOf[Double]
    Row(
      day, platformId, linkType, platformName, createTime, onlineDuration, interruptNum, interruptDuration, onlineRate
    )
  }

  /**
   * Field order must match the Row built in getMonthRow. The three key fields are declared
   * non-null.
   */
  private def getPlatDaySchema(): StructType = {
    DataTypes.createStructType(Array[StructField](
      DataTypes.createStructField("DAY", DataTypes.LongType, false),
      DataTypes.createStructField("PLATFORM_ID", DataTypes.StringType, false),
      DataTypes.createStructField("LINK_TYPE", DataTypes.IntegerType, false),
      DataTypes.createStructField("PLATFORM_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("CREATE_TIME", DataTypes.LongType, true),
      DataTypes.createStructField("ONLINE_DURATION", DataTypes.IntegerType, true),
      DataTypes.createStructField("INTERRUPT_NUM", DataTypes.IntegerType, true),
      DataTypes.createStructField("INTERRUPT_DURATION", DataTypes.IntegerType, true),
      DataTypes.createStructField("ONLINE_RATE", DataTypes.DoubleType, true)
    ))
  }

  /**
    * 统计平台连接情况(月表)
    *
    * @param ss            sparkSession
    * @param inputViewName 输入表名称
    * @param sink          数据入库对象
    * @param params        配置信息
    */
  private def monthStats(
     ss: SparkSession, inputViewName: String,
     sink: HBaseSink,params: java.util.Map[String, Object]): Unit = {
    val platStatsView = "platStatsView"
    // p2 takes each platform's name from its latest-day link type 1 row, so the monthly rows carry
    // the newest name. The outer query groups per platform, link type, name and create time.
    // statsDays counts the stored days, the durations and interruption counts are summed, and the
    // daily rates are averaged and rounded to 2 places.
    ss.sqlContext
      .sql(
        "SELECT DISTINCT p1.PLATFORM_ID platformId,p1.LINK_TYPE linkType,p2.PLATFORM_NAME platformName,p1.CREATE_TIME createTime," +
          " COUNT(1) statsDays,SUM(ONLINE_DURATION) onlineDuration,SUM(INTERRUPT_NUM) interruptNum,SUM(INTERRUPT_DURATION) interruptDuration," +
          " ROUND(AVG(ONLINE_RATE),2) onlineRate" +
          s" FROM $inputViewName p1," +
          s" (SELECT PLATFORM_ID,PLATFORM_NAME FROM $inputViewName t1 WHERE DAY = (SELECT MAX(DAY) FROM $inputViewName t2 WHERE t1.PLATFORM_ID = t2.PLATFORM_ID) AND LINK_TYPE = 1) p2" +
          " WHERE p1.PLATFORM_ID = p2.PLATFORM_ID" +
          " GROUP BY p1.PLATFORM_ID,p1.LINK_TYPE,p2.PLATFORM_NAME,p1.CREATE_TIME"
      )
      .createOrReplaceTempView(platStatsView)

    // Month key: time moved to day 1 of its month, in seconds, keeping time's time of day.
    val monthFirstDay = time.withDayOfMonth(1).getMillis / 1000
    // hbase入库
    val outRDDByPlatform = ss.table(platStatsView).map(r => {
      // Key layout matches the day table's: 8-byte period, 16-byte UUID, 4-byte link type.
      val platformId = UuidUtils.getBytesFromStr(r.getAs("platformId"))
      val linkType = PhTypeUtil.toBytes(r.getAs("linkType"), PhType.INTEGER)
      val rowKey = Bytes.add(
        PhTypeUtil.toBytes(monthFirstDay, PhType.BIGINT),
        platformId, linkType
      )
      val put = new Put(rowKey)
      setCol(r, put)
      put
    })
    sink.output(outRDDByPlatform.rdd, getHbaseTableNameWithNameSpace(params, MONTH_SINK_TABLE))
  }

  /**
   * Writes the aggregated SQL columns under FAMILY. It adds STATS_DAYS, a column the day table
   * does not have, and returns the same Put.
   */
  private def setCol(r: Row, put: Put): Put = {
    put.addColumn(FAMILY, "PLATFORM_NAME".getBytes, PhTypeUtil.toBytes(r.getAs("platformName"), PhType.VARCHAR))
    put.addColumn(FAMILY, "CREATE_TIME".getBytes, PhTypeUtil.toBytes(r.getAs("createTime"), PhType.BIGINT))
    put.addColumn(FAMILY, "STATS_DAYS".getBytes, PhTypeUtil.toBytes(r.getAs("statsDays"), PhType.INTEGER))
    put.addColumn(FAMILY, "ONLINE_DURATION".getBytes, PhTypeUtil.toBytes(r.getAs("onlineDuration"), PhType.INTEGER))
    put.addColumn(FAMILY, "INTERRUPT_NUM".getBytes, PhTypeUtil.toBytes(r.getAs("interruptNum"), PhType.INTEGER))
    put.addColumn(FAMILY, "INTERRUPT_DURATION".getBytes, PhTypeUtil.toBytes(r.getAs("interruptDuration"), PhType.INTEGER))
    put.addColumn(FAMILY, "ONLINE_RATE".getBytes, PhTypeUtil.toBytes(r.getAs("onlineRate"), PhType.DOUBLE))
  }

  private def getHbaseNameSpacePrefix(params: java.util.Map[String, Object]) = {
    if (params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String].equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT)) {
      ""
    } else {
      params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String] + ":"
    }
  }
}
