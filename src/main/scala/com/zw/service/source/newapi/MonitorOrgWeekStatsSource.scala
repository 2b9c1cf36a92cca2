/*
 * On the 8th, 15th or 22nd of the current month, builds weekly per-organisation report files and
 * records them in HBase. Any other day only sets the report time and returns. load sets up the
 * HBase helper and FTP settings from params, then scans two monthly tables over one row-key time
 * window. It feeds the rows, FTP CSV data and supervision data, in that order, into shared mutable
 * maps through the XZFileStatsUtil helpers. Excel and Word files are made from those maps, the
 * entries of monitorOrgFileMap are written by saveData, and local files are removed.
 */
package com.zw.service.source.newapi

import java.util
import java.util._

import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.DateUtil
import com.zw.service.entity._
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.util.PhTypeUtil
import com.zw.util.XZFileStatsUtil._
import com.zw.util.{HbaseHelper, ServerTimeInterval}
import org.apache.hadoop.hbase.client.{Put, Result, Scan}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

/**
 * Instance fields are reassigned on each load call, so one instance carries the last run's HBase
 * helper, FTP settings and time.
 */
class MonitorOrgWeekStatsSource() extends SourceNewAPI[Positional] {
  override val sourceChinese = "车企周报统计"

  /**
   * Lets Spark derive a Kryo-based Encoder for any type that has a ClassTag.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  private val log = LoggerFactory.getLogger(this.getClass)
  /**
   * Each prefix is joined with the report time's yyyyMM suffix to form the table name.
   */
  private final val OFFLINE_INPUT_TABLE = "MONITOR_INFO_STATS_"
  private final val TRACK_FULL_INPUT_TABLE = "TRACK_MONITOR_DAY_"
  private final val SINK_TABLE_NAME = "MONITOR_ORG_FILE_"
  /**
   * Column family "0", used for every column written by setCol.
   */
  private final val FAMILY = "0".getBytes
  /**
   * Set only inside load, and only on a report day.
   */
  private var hbaseHelper: HbaseHelper = _
  private var ftpUserName: String = _
  private var ftpPassword: String = _
  private var ftpHost: String = _
  private var ftpPort: Integer = _
  private var ftpPath: String = _
  private var ftpCsvPath: String = _
  /**
    * 特定日期生成数据
    */
  private final val canCreateDate: util.List[Int] = Arrays.asList(8, 15, 22)

  /**
   * Set by initTime at the start of every load call, before the day check, so it changes even on
   * days that make no report.
   */
  var time: DateTime = _

  /**
   * The day check reads the wall clock through new DateTime(), not time, so a time passed in
   * params does not decide whether a report is made.
   */
  override def load(ss: SparkSession, params: util.Map[String, Object]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    try {
      log.info("开始车企周报统计，MONITOR_ORG_FILE")
      // 初始化时间参数
      time = initTime(params)
      // 当前天
      val day: Int = DateUtil.getDayOfMonth(new DateTime())
      // 判断今天是8、15、22中的一天，不是则不生成数据
      if (canCreateDate.contains(day)) {
        // A null namespace falls back to the default. An empty string is kept as given.
        var nameSpace: String = params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String]
        if (nameSpace == null) {
          nameSpace = GatherKeys.HBASE_NAME_SPACE_DEFAULT
        }
        // 初始化HBaseHelper
        val zookeeper: Object = params.get(GatherKeys.HBASE_ZOOKEEPER_QUORUM)
        // A failed require throws IllegalArgumentException, which the catch below logs and throws
        // on.
        require(zookeeper != null && zookeeper.isInstanceOf[String], "参数:" + GatherKeys.HBASE_ZOOKEEPER_QUORUM + "不能为空,并且类型必须为字符串.")
        hbaseHelper = new HbaseHelper(zookeeper.asInstanceOf[String], HbaseHelper.ZOOKEEPER_ZNODE_PARENT_DEFAULT, nameSpace)
        ftpUserName = params.get(GatherKeys.FTP_USER_NAME).asInstanceOf[String]
        ftpPassword = params.get(GatherKeys.FTP_PASSWORD).asInstanceOf[String]
        ftpHost = params.get(GatherKeys.FTP_HOST).asInstanceOf[String]
        // A missing port unboxes to 0. A value that is not an Integer throws, and the outer catch
        // logs it and throws it on.
        ftpPort = params.get(GatherKeys.FTP_PORT).asInstanceOf[Int]
        ftpPath = params.get(GatherKeys.FTP_PATH).asInstanceOf[String]
        ftpCsvPath = params.get(GatherKeys.FTP_CSV_PATH).asInstanceOf[String]
        // Both scanned tables and the sink table use time's month, so a window that starts in the
        // previous month is still read from this month's tables only.
        val tableSuffix:String = time.toString("yyyyMM")
        // 统计开始时间，即time往前6天
        val startTime: Long = time.plusDays(-6).getMillis
        // 统计结束时间，即time往后1天
        val endTime: Long = time.plusDays(1).getMillis
        // 时间组成的scan查询开始结束row
        val bytesStart: Array[Byte] = PhTypeUtil.toBytes(startTime / 1000, com.zw.service.entity.PhType.BIGINT)
        val bytesEnd: Array[Byte] = PhTypeUtil.toBytes(endTime / 1000, com.zw.service.entity.PhType.BIGINT)
        // The Scan is turned into a string because the Hadoop Configuration carries it only as
        // text.
        val scan: Scan = SourceUtils.getDayScan(bytesStart, bytesEnd)
        val scanStr: String = SourceUtils.convertScanToString(scan)

        // 企业名称与离线excel统计数据Map映射
        val excelDetailStatsMap: util.Map[Any, StatisticsDetail] = new util.HashMap[Any, StatisticsDetail]
        // 企业名称与离线word统计数据Map映射
        val wordDetailStatsMap: util.Map[Any, util.List[ServerTimeInterval]] = new util.HashMap[Any, util.List[ServerTimeInterval]]
        // 企业ID与企业报表文件信息entity映射
        val monitorOrgFileMap: util.Map[Any, MonitorOrgFileInfo] = new util.HashMap[Any, MonitorOrgFileInfo]
        // 上线企业名称信息
        val onlineList: util.List[Any] = new util.ArrayList[Any]
        //离线数据
        val conf: org.apache.hadoop.conf.Configuration = SourceUtils.getHBaseScanConfSimple(ss, scanStr)
        // Same serialized scan as the track table below, so both reads cover the same key range.
        conf.set(TableInputFormat.INPUT_TABLE, SourceUtils.getHbaseTableNameWithNameSpace(params, OFFLINE_INPUT_TABLE + tableSuffix))
        // The conversion is lazy and runs on the executors only when offlineStats acts on the RDD.
        val monitorInfoStatsRdd: RDD[MonitorStatsInfo] = ss.sparkContext.newAPIHadoopRDD(conf, classOf[TableInputFormat], classOf[ImmutableBytesWritable], classOf[Result])
          .map(v => loadMonitorInfoStatsData(v._2))
        //离线数据处理
        offlineStats(ss, monitorInfoStatsRdd, excelDetailStatsMap, wordDetailStatsMap, onlineList, hbaseHelper, 2, startTime, time.getMillis)

        val conf2: org.apache.hadoop.conf.Configuration = SourceUtils.getHBaseScanConfSimple(ss, scanStr)
        conf2.set(TableInputFormat.INPUT_TABLE, SourceUtils.getHbaseTableNameWithNameSpace(params, TRACK_FULL_INPUT_TABLE + tableSuffix))
        // collect runs before map, so every row in the range is held on the driver and converted
        // there.
        val trackFullInfos: Array[TrackMonitorDayInfo] = ss.sparkContext.newAPIHadoopRDD(conf2, classOf[TableInputFormat], classOf[ImmutableBytesWritable], classOf[Result])
          .collect()
          .map(v => loadTrackFullStatsData(v._2))
        //轨迹日数据处理
        trackFullStats(ss, trackFullInfos, excelDetailStatsMap, wordDetailStatsMap, onlineList, 2)
        //FTP文件数据
        handleFTPUnionData(excelDetailStatsMap, wordDetailStatsMap, time, 6, ftpUserName, ftpPassword, ftpHost, ftpPort, ftpCsvPath)
        // 获取监管数据
        val superviseMap = getSuperviseSource(startTime / 1000, endTime / 1000, params)
        // 监管数据处理
        getSuperviseData(superviseMap, wordDetailStatsMap, 2)
        // Start of the window, passed to both file builders.
        val startTimeDate = new DateTime(startTime)

        // 生成详情excel文件
        createDetailExcel(excelDetailStatsMap, monitorOrgFileMap, time, startTimeDate, ftpUserName, ftpPassword, ftpHost, ftpPort, ftpPath, 2)
        // 生成详情word页面
        createDetailWord(wordDetailStatsMap, monitorOrgFileMap, time, startTimeDate, ftpUserName, ftpPassword, ftpHost, ftpPort, ftpPath, 2)
        // 数据保存
        saveData(ss, params, tableSuffix, ss.sparkContext.parallelize(monitorOrgFileMap.values().asScala.toSeq))
        // Runs only after saving. An exception in an earlier step leaves the local files in place.
        delLocalFile()
      }
      log.info("结束车企周报统计，MONITOR_ORG_FILE")
    } catch {
      // Any failure, including a failed require, is logged and thrown on, so the caller can tell
      // it from a skipped day.
      case e: Exception =>
        log.error("车企周报统计算法异常！", e)
        throw e
    }
    // Returns an empty RDD. The results go out only as side effects: report files and rows
    // in the MONITOR_ORG_FILE_ table.
    ss.sparkContext.emptyRDD
  }

  /**
    * 保存数据到monitor_org_file表
    *
    * @param params             配置信息
    * @param tableSuffix        表名后缀
    * @param monitorOrgFileRdd  企业报表文件信息
    */
  private def saveData(ss: SparkSession, params: util.Map[String, Object], tableSuffix: String, monitorOrgFileRdd: RDD[MonitorOrgFileInfo]): Unit = {
    // With no entries, nothing is written and no sink is opened.
    if (monitorOrgFileRdd.isEmpty()) return
    val puts: Array[Put] = monitorOrgFileRdd.collect().map(s => {
      // Row key is day (BIGINT) + orgId bytes + tableType (INTEGER), so rows sort by day, then
      // organisation, then table type.
      val rowKey: Array[Byte] = Bytes.add(Bytes.add(PhTypeUtil.toBytes(s.getDay, PhType.BIGINT), s.getOrgId), PhTypeUtil.toBytes(s.getTableType, PhType.INTEGER))
      val put: Put = new Put(rowKey)
      setCol(s, put)
      put
    })
    // open must come before output, since it reads the connection settings from params.
    val sink: HBaseSink = new HBaseSink
    sink.open(params)
    sink.output(ss.sparkContext.parallelize(puts.toSeq), SourceUtils.getHbaseTableNameWithNameSpace(params, SINK_TABLE_NAME + tableSuffix))
  }

  /**
   * Writes six report columns into family "0" and returns the Put that the last addColumn gives
   * back.
   */
  private def setCol(s: MonitorOrgFileInfo, put: Put): Put = {
    put.addColumn(FAMILY, "ORG_NAME".getBytes, PhTypeUtil.toBytes(s.getOrgName, PhType.VARCHAR))
    put.addColumn(FAMILY, "CREATE_TIME".getBytes, PhTypeUtil.toBytes(s.getCreateTime, PhType.BIGINT))
    put.addColumn(FAMILY, "IS_SEND".getBytes, PhTypeUtil.toBytes(s.getIsSend, PhType.INTEGER))
    put.addColumn(FAMILY, "SEND_MAIL".getBytes, PhTypeUtil.toBytes(s.getSendMail, PhType.VARCHAR))
    put.addColumn(FAMILY, "WORD_URL".getBytes, PhTypeUtil.toBytes(s.getWordUrl, PhType.VARCHAR))
    put.addColumn(FAMILY, "EXCEL_URL".getBytes, PhTypeUtil.toBytes(s.getExcelUrl, PhType.VARCHAR))
  }
}
