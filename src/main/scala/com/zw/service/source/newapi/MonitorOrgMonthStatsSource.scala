/*
 * Builds monthly report files from HBase statistics, as side effects of a Spark source whose
 * returned RDD is always empty. load runs only on the first day of the calendar month. It derives
 * a time window from `time`, then scans the parking/status table and the trip table for that
 * month. It fills three groups of shared Java maps, one for each report level (codes 3, 4 and 5),
 * and merges FTP CSV data and supervision data into them. Excel and Word files are then generated
 * and their file records filled in; level 3 is mailed, and saveData writes the records to HBase.
 */
package com.zw.service.source.newapi

import java.util
import java.util.{Map, UUID}

import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.DateUtil
import com.zw.service.entity.{MonitorOrgFileInfo, MonitorStatsInfo, Positional}
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.util.PhTypeUtil
import com.zw.service.entity.PhType
import com.zw.util.{HbaseHelper, XZFileStatsUtil}
import org.apache.hadoop.hbase.client.{Put, Result}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.collection.JavaConversions._
import scala.reflect.ClassTag

class MonitorOrgMonthStatsSource extends SourceNewAPI[Positional] {

  override val sourceChinese = "车企月报统计"

  /**
   * Supplies a Kryo-backed Encoder for any type with a ClassTag, so Dataset operations on types
   * without a built-in Spark encoder compile in this class.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  private val log = LoggerFactory.getLogger(this.getClass)

  /** \车企定时任务，需要停车与状态数据统计表 */
  private final val OFFLINE_INPUT_TABLE = "MONITOR_INFO_STATS_"

  /** \车企定时任务，需要行程表 */
  private final val TRACK_FULL_INPUT_TABLE = "TRACK_MONITOR_DAY_"

  /** \输出表 */
  private final val SINK_TABLE_NAME = "MONITOR_ORG_FILE_"
  /**
   * Unlike SINK_TABLE_NAME, the region and all-region tables get no month suffix, so their row
   * keys carry the month instead.
   */
  private final val SINK_REGION_TABLE_NAME = "REGION_FILE"
  private final val SINK_ALL_REGION_TABLE_NAME = "ALL_REGION_FILE"
  private final val FAMILY = "0".getBytes
  /**
   * Created in load only on a first-of-month run, and passed on to offlineStats.
   */
  private var hbaseHelper : HbaseHelper = _

  /** \ftpUser */
  private var ftpUserName: String = _
  private var ftpPassword: String = _
  private var ftpHost: String = _
  private var ftpPort: Integer = _
  private var ftpPath: String = _
  /**
   * ftpCsvPath is only handed to the FTP merge step, while ftpPath is given to the Excel and Word
   * creation calls.
   */
  private var ftpCsvPath: String = _

  /**
   * Reassigned from initTime at the start of every load call; it anchors the window, the table
   * suffix and the report dates.
   */
  var time: DateTime = _

  // scalastyle:off regex
  override def load(ss: SparkSession, params: Map[String, AnyRef]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    try {
      log.info("开始车企月报统计，MONITOR_ORG_FILE")
      //计算月一号的月报数据,时间戳
      time = initTime(params)
      //最新时间是本月一号,则统计上个月的数据
      val day = DateUtil.getDayOfMonth(new DateTime())
      // The gate uses the wall-clock date, not `time`; on any other day nothing is read or written
      // and an empty RDD is returned.
      if(day == 1) {
        //  参数 获取上个月多少天
        val lastMonthDay = DateUtil.getMonthDays(time.toString("yyyy").toInt, time.toString("MM").toInt)

        var nameSpace = params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String]
        // A missing namespace parameter falls back to the default rather than failing.
        if (nameSpace == null) nameSpace = GatherKeys.HBASE_NAME_SPACE_DEFAULT
        val zookeeper = params.get(GatherKeys.HBASE_ZOOKEEPER_QUORUM)
        // A missing or non-string quorum makes require throw IllegalArgumentException, which the
        // catch below logs and rethrows.
        require(zookeeper != null && zookeeper.isInstanceOf[String],
          s"参数:${GatherKeys.HBASE_ZOOKEEPER_QUORUM}不能为空,并且类型必须为字符串.")
        hbaseHelper = new HbaseHelper(zookeeper.asInstanceOf[String], HbaseHelper.ZOOKEEPER_ZNODE_PARENT_DEFAULT, nameSpace)

        ftpUserName = params.get(GatherKeys.FTP_USER_NAME).asInstanceOf[String]
        ftpPassword = params.get(GatherKeys.FTP_PASSWORD).asInstanceOf[String]
        ftpHost = params.get(GatherKeys.FTP_HOST).asInstanceOf[String]
        // Casting a null value to Int gives 0, so a missing port parameter becomes 0 instead of
        // null.
        ftpPort = params.get(GatherKeys.FTP_PORT).asInstanceOf[Int]
        ftpPath = params.get(GatherKeys.FTP_PATH).asInstanceOf[String]
        ftpCsvPath = params.get(GatherKeys.FTP_CSV_PATH).asInstanceOf[String]

        /** 停车、状态、行程表后缀**/
        val tableSuffix = time.toString("yyyyMM")
        /*** 时间戳毫秒 ***/
        val startTime = time.plusDays(-(lastMonthDay-1)).getMillis
        // Example: if `time` is the 31st of a 31-day month, startTime is `time` minus 30 days, the
        // 1st, and endTime is one day after `time`.
        val endTime = time.plusDays(1).getMillis

        ////以data_time为rowKey的scan
        val bytesStart = PhTypeUtil.toBytes(startTime/1000, PhType.BIGINT)
        // Both bounds are divided by 1000 because the scan bounds are BIGINT-encoded seconds,
        // while the DateTime values are milliseconds.
        val bytesEnd = PhTypeUtil.toBytes(endTime/1000, PhType.BIGINT)
        val scan = SourceUtils.getDayScan(bytesStart, bytesEnd)
        val scanStr = SourceUtils.convertScanToString(scan)

        // Each level has an Excel map holding a list of stats per key and a Word map holding one
        // stats object per key; the XZFileStatsUtil calls below fill them in place.
        val excelDetailStatsMap = new util.HashMap[AnyRef, util.ArrayList[MonitorStatsInfo]]
        val wordDetailStatsMap = new util.HashMap[AnyRef, MonitorStatsInfo]

        val excelRegionStatsMap = new util.HashMap[AnyRef, util.ArrayList[MonitorStatsInfo]]
        val wordRegionStatsMap = new util.HashMap[AnyRef, MonitorStatsInfo]

        val excelAllStatsMap = new util.HashMap[AnyRef, util.ArrayList[MonitorStatsInfo]]
        val wordAllStatsMap = new util.HashMap[AnyRef, MonitorStatsInfo]

        // Empty here; the createDetailExcel and createDetailWord calls fill these with file
        // records, which saveData later persists.
        val monitorOrgFileMap = new util.HashMap[AnyRef, MonitorOrgFileInfo]
        val regionFileMap = new util.HashMap[AnyRef, MonitorOrgFileInfo]
        val allFileMap = new util.HashMap[AnyRef, MonitorOrgFileInfo]

        // 存放车辆id信息
        val onlineList = new util.ArrayList[AnyRef]

        /** 停车*/
        val conf1 = SourceUtils.getHBaseScanConfSimple(ss, scanStr)
        // The status table is picked by the yyyyMM suffix of `time`.
        val inputTable1 = SourceUtils.getHbaseTableNameWithNameSpace(params, OFFLINE_INPUT_TABLE + tableSuffix)
        conf1.set(TableInputFormat.INPUT_TABLE, inputTable1)

        // This RDD is reused by all three offlineStats calls; only the map pair and level code
        // differ between them.
        val monitorInfoStatsRdd = ss.sparkContext.newAPIHadoopRDD(conf1, classOf[TableInputFormat], classOf[ImmutableBytesWritable],
          classOf[Result]).map(v => XZFileStatsUtil.loadMonitorInfoStatsData(v._2))

        // These calls end the range at time.getMillis, while the scan itself reaches endTime, one
        // day later.
        XZFileStatsUtil.offlineStats(ss, monitorInfoStatsRdd, excelDetailStatsMap, wordDetailStatsMap, onlineList, hbaseHelper, 3, startTime, time.getMillis)
        XZFileStatsUtil.offlineStats(ss, monitorInfoStatsRdd, excelRegionStatsMap, wordRegionStatsMap, onlineList, hbaseHelper, 4, startTime, time.getMillis)
        XZFileStatsUtil.offlineStats(ss, monitorInfoStatsRdd, excelAllStatsMap, wordAllStatsMap, onlineList, hbaseHelper, 5, startTime, time.getMillis)

        /***  1. 行程补传  2.运行时长   3.行驶里程   4.当日到岗人数  5.所有人**/
        val conf2 = SourceUtils.getHBaseScanConfSimple(ss, scanStr)
        // Same scan bounds as the status table, applied to the monthly trip table.
        val inputTable2 = SourceUtils.getHbaseTableNameWithNameSpace(params, TRACK_FULL_INPUT_TABLE + tableSuffix)
        conf2.set(TableInputFormat.INPUT_TABLE, inputTable2)

        // collect() pulls the whole track table to the driver, so this is a local array and not an
        // RDD.
        val trackFullInfos = ss.sparkContext.newAPIHadoopRDD(conf2, classOf[TableInputFormat], classOf[ImmutableBytesWritable],
          classOf[Result]).collect().map(v => XZFileStatsUtil.loadTrackFullStatsData(v._2))

        // The same local trip array feeds all three levels, adding to the maps already filled by
        // offlineStats.
        XZFileStatsUtil.trackFullStats(ss, trackFullInfos, excelDetailStatsMap, wordDetailStatsMap, onlineList, 3)
        XZFileStatsUtil.trackFullStats(ss, trackFullInfos, excelRegionStatsMap, wordRegionStatsMap, onlineList, 4)
        XZFileStatsUtil.trackFullStats(ss, trackFullInfos, excelAllStatsMap, wordAllStatsMap, onlineList, 5)

        /**  1.车辆行驶时长、2.车辆行驶里程 FTP取数据并合并**/
        XZFileStatsUtil.handleFTPUnionDataMonth(excelDetailStatsMap, wordDetailStatsMap, excelRegionStatsMap,
          wordRegionStatsMap, excelAllStatsMap, wordAllStatsMap, time, lastMonthDay,
          ftpUserName, ftpPassword, ftpHost, ftpPort, ftpCsvPath)

        /**  监管平台补传urls*/
        val superviseMap = XZFileStatsUtil.getSuperviseSource(startTime/1000, endTime/1000, params)
        // Supervision data is merged into the Word maps only, so the Excel maps never see it.
        XZFileStatsUtil.getSuperviseData(superviseMap, wordDetailStatsMap, 3)
        XZFileStatsUtil.getSuperviseData(superviseMap, wordRegionStatsMap, 4)
        XZFileStatsUtil.getSuperviseData(superviseMap, wordAllStatsMap, 5)

        /**  生成文件 3.企业明细  4.区域明细  5.企业汇总  */
        //生成excel
        val startTimeDate = new DateTime(startTime)
        // For each level, Excel and Word creation share one file map, so both calls add to the
        // same records that saveData stores.
        XZFileStatsUtil.createDetailExcel(excelDetailStatsMap, monitorOrgFileMap, time, startTimeDate, ftpUserName, ftpPassword, ftpHost, ftpPort, ftpPath, 3)
        XZFileStatsUtil.createDetailExcel(excelRegionStatsMap, regionFileMap, time, startTimeDate, ftpUserName, ftpPassword, ftpHost, ftpPort, ftpPath, 4)
        XZFileStatsUtil.createDetailExcel(excelAllStatsMap, allFileMap, time, startTimeDate,  ftpUserName, ftpPassword, ftpHost, ftpPort, ftpPath, 5)
        XZFileStatsUtil.createDetailWord(wordDetailStatsMap, monitorOrgFileMap, time, startTimeDate, ftpUserName, ftpPassword, ftpHost, ftpPort, ftpPath, 3)
        XZFileStatsUtil.createDetailWord(wordRegionStatsMap, regionFileMap, time, startTimeDate, ftpUserName, ftpPassword, ftpHost, ftpPort, ftpPath, 4)
        XZFileStatsUtil.createDetailWord(wordAllStatsMap, allFileMap, time, startTimeDate, ftpUserName, ftpPassword, ftpHost, ftpPort, ftpPath, 5)

        // Only level 3 (company detail) is mailed; the region and summary files are just stored.
        val sendMailUserName = params.get(GatherKeys.SENDMAIL_USER_NAME).asInstanceOf[String]
        val sendMailPassWord = params.get(GatherKeys.SENDMAIL_USER_PASSWORD).asInstanceOf[String]
        XZFileStatsUtil.sendMail(excelDetailStatsMap, wordDetailStatsMap, monitorOrgFileMap,
          "企业月报" +  "_" + new DateTime(startTime).toString("yyyyMMdd"), sendMailUserName, sendMailPassWord)

        // The collected file records are turned back into RDDs so saveData can skip an empty level
        // without touching HBase.
        saveData(ss, params, tableSuffix, ss.sparkContext.parallelize(monitorOrgFileMap.values().toSeq), 3)
        saveData(ss, params, tableSuffix, ss.sparkContext.parallelize(regionFileMap.values().toSeq), 4)
        saveData(ss, params, tableSuffix, ss.sparkContext.parallelize(allFileMap.values().toSeq), 5)

        //删除本地文件
        XZFileStatsUtil.delLocalFile()
      }
      log.info("结束车企月报统计，MONITOR_ORG_FILE")
    } catch {
      // Every Exception, including a failed require on the ZooKeeper quorum, is logged and thrown
      // on; local files are then not deleted.
      case e:Exception =>
        // Local files are not deleted on this path, because delLocalFile runs only after all steps
        // succeed.
        log.error("车企月报统计算法异常！", e)
        throw e
    }
    // Reached after either branch of the day check; the real output goes to HBase, FTP and mail,
    // so callers get no rows.
    ss.sparkContext.emptyRDD
  }

  /**
    * 1      重点监控区域统计汇总
    * 2      重点监控区域统计明细
    * 3      企业监控数据明细
    * 4      区域监控数据明细
    * 5      企业监控数据汇总
    */
  private def saveData(ss: SparkSession,
                       params: Map[String, AnyRef],
                       tableSuffix: String,
                       monitorOrgFileRdd: RDD[MonitorOrgFileInfo],
                       tableType: Int): Unit = {
    // An empty level returns before any sink is opened, so no empty table write takes place.
    if (monitorOrgFileRdd.isEmpty()) {
      return
    }

    // load passes only 3, 4 or 5; codes 1 and 2 would share the monthly table path, and any other
    // code writes nothing.
    tableType match {
      case 1 | 2 | 3 =>
        val puts = monitorOrgFileRdd.collect().map(s => {
          // Key is day (BIGINT) + orgId bytes + tableType (INTEGER), so a rerun for the same day,
          // org and type overwrites that row.
          val rowKey = Bytes.add(Bytes.add(PhTypeUtil.toBytes(s.getDay, PhType.BIGINT),
            s.getOrgId), PhTypeUtil.toBytes(s.getTableType, PhType.INTEGER))
          val put = new Put(rowKey)
          setCol(s, put)
          put
        })
        val sink = new HBaseSink()
        sink.open(params)
        // The records are collected on the driver, then parallelized again for the sink, which
        // writes into the month-suffixed file table.
        sink.output(ss.sparkContext.parallelize(puts), SourceUtils.getHbaseTableNameWithNameSpace(params, SINK_TABLE_NAME + tableSuffix))

      case 4 =>
        val puts = monitorOrgFileRdd.collect().map(s => {
          // Key is month (BIGINT) + regionId (INTEGER), giving one row per region per month in the
          // unsuffixed region table.
          val rowKey = Bytes.add(PhTypeUtil.toBytes(s.getMonth, PhType.BIGINT),
            PhTypeUtil.toBytes(s.getRegionId, PhType.INTEGER))
          val put = new Put(rowKey)
          setRegionCol(s, put)
          put
        })
        val sink = new HBaseSink()
        sink.open(params)
        sink.output(ss.sparkContext.parallelize(puts), SourceUtils.getHbaseTableNameWithNameSpace(params, SINK_REGION_TABLE_NAME))
      case 5 =>
        val puts = monitorOrgFileRdd.collect().map(s => {
          // The key is only the month, so each month holds a single summary row and a rerun
          // replaces it.
          val rowKey = PhTypeUtil.toBytes(s.getMonth, PhType.BIGINT)
          val put = new Put(rowKey)
          setAllRegionCol(s, put)
          put
        })
        val sink = new HBaseSink()
        sink.open(params)
        sink.output(ss.sparkContext.parallelize(puts), SourceUtils.getHbaseTableNameWithNameSpace(params, SINK_ALL_REGION_TABLE_NAME))
      case _ =>
    }
  }

  /**
   * Writes org name, creation time, send flag, recipient mail and both file URLs into family "0",
   * and returns the same Put.
   */
  private def setCol(s: MonitorOrgFileInfo, put: Put): Put = {
    put.addColumn("0".getBytes, "ORG_NAME".getBytes, PhTypeUtil.toBytes(s.getOrgName, PhType.VARCHAR))
    put.addColumn("0".getBytes, "CREATE_TIME".getBytes, PhTypeUtil.toBytes(s.getCreateTime, PhType.BIGINT))
    put.addColumn("0".getBytes, "IS_SEND".getBytes, PhTypeUtil.toBytes(s.getIsSend, PhType.INTEGER))
    put.addColumn("0".getBytes, "SEND_MAIL".getBytes, PhTypeUtil.toBytes(s.getSendMail, PhType.VARCHAR))
    put.addColumn("0".getBytes, "WORD_URL".getBytes, PhTypeUtil.toBytes(s.getWordUrl, PhType.VARCHAR))
    put.addColumn("0".getBytes, "EXCEL_URL".getBytes, PhTypeUtil.toBytes(s.getExcelUrl, PhType.VARCHAR))
  }

  /**
   * The region variant keeps the region name, creation time and the two URLs, with no mail
   * columns.
   */
  private def setRegionCol(s: MonitorOrgFileInfo, put: Put): Put = {
    put.addColumn("0".getBytes, "REGION_NAME".getBytes, PhTypeUtil.toBytes(s.getRegionName, PhType.VARCHAR))
    put.addColumn("0".getBytes, "CREATE_TIME".getBytes, PhTypeUtil.toBytes(s.getCreateTime, PhType.BIGINT))
    put.addColumn("0".getBytes, "WORD_URL".getBytes, PhTypeUtil.toBytes(s.getWordUrl, PhType.VARCHAR))
    put.addColumn("0".getBytes, "EXCEL_URL".getBytes, PhTypeUtil.toBytes(s.getExcelUrl, PhType.VARCHAR))
  }

  /**
   * The summary row needs no name column, so only the creation time and the two URLs are written.
   */
  private def setAllRegionCol(s: MonitorOrgFileInfo, put: Put): Put = {
    put.addColumn("0".getBytes, "CREATE_TIME".getBytes, PhTypeUtil.toBytes(s.getCreateTime, PhType.BIGINT))
    put.addColumn("0".getBytes, "WORD_URL".getBytes, PhTypeUtil.toBytes(s.getWordUrl, PhType.VARCHAR))
    put.addColumn("0".getBytes, "EXCEL_URL".getBytes, PhTypeUtil.toBytes(s.getExcelUrl, PhType.VARCHAR))
  }
}
