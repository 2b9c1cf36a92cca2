/*
 * Builds a daily report for each organization and returns nothing through Spark, doing all its
 * work as side effects. load reads the day's offline statistics and driving statistics from
 * month-suffixed HBase tables, then real-time alarm data and supervision instructions, and each
 * step adds to the same shared maps and lists. Those maps then drive Excel, CSV and Word files
 * written to FTP, a mail, and file-info rows saved to HBase by saveData and setCol. The FTP, HBase
 * and time fields are null until load assigns them, so the other methods depend on load running
 * first.
 */
package com.zw.service.source.newapi

import java.util
import java.util.UUID

import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity._
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.util.PhTypeUtil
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

/**
  * 车企日报统计算法
  **/
class MonitorOrgDayStatsSource extends SourceNewAPI[Positional]{
  override val sourceChinese: String = "车企日报统计"

  /**
   * Being implicit for every A with a ClassTag, this supplies a Kryo-based Encoder wherever one is
   * needed in this class, including for classes Spark has no built-in encoder for.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]):Encoder[A] = Encoders.kryo[A](ct)

  private val log = LoggerFactory.getLogger(this.getClass)
  //离线统计表
  final private val OFFLINE_INPUT_TABLE = "MONITOR_INFO_STATS_"
  //行驶统计表
  final private val TRACK_FULL_INPUT_TABLE = "TRACK_MONITOR_DAY_"
  final private val SINK_TABLE_NAME = "MONITOR_ORG_FILE_"

  /**
   * Assigned in load before any statistics step uses it.
   */
  private var hbaseHelper: HbaseHelper = _

  //配置相关
  private var ftpUserName: String = _
  /**
   * The FTP settings are copied from params in load and passed only to the file creation calls.
   */
  private var ftpPassword: String = _
  private var ftpHost: String = _
  private var ftpPort: Integer = _
  //ftp文件目录
  private var ftpPath: String = _
  //csv文件格式共同路径
  private var ftpCsvPath: String = _

  /**
   * Set by initTime in load; the scan window, table suffix, file dates and mail subject all derive
   * from it.
   */
  var time: DateTime = _

  /**
    * 加载数据
    *
    * @param ss
    * @param params
    * @return 空RDD
    */
  override def load(ss: SparkSession, params: util.Map[String, Object]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {

    try {
      log.info("开始车企日报统计，MONITOR_ORG_FILE")
      //1.获取HBaseHelper
      var nameSpace = params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String]
      // A missing namespace falls back to the default, but a missing or non-string ZooKeeper
      // quorum fails the require below.
      if (nameSpace == null)
        nameSpace = GatherKeys.HBASE_NAME_SPACE_DEFAULT
      val zookeeper = params.get(GatherKeys.HBASE_ZOOKEEPER_QUORUM)
      require(zookeeper != null && zookeeper.isInstanceOf[String], s"参数:${GatherKeys.HBASE_ZOOKEEPER_QUORUM}不能为空,并且类型必须为字符串.")
      hbaseHelper = new HbaseHelper(zookeeper.asInstanceOf[String], HbaseHelper.ZOOKEEPER_ZNODE_PARENT_DEFAULT, nameSpace)

      //2.获取配置信息
      ftpUserName = params.get(GatherKeys.FTP_USER_NAME).asInstanceOf[String]
      ftpPassword = params.get(GatherKeys.FTP_PASSWORD).asInstanceOf[String]
      ftpHost = params.get(GatherKeys.FTP_HOST).asInstanceOf[String]
      // Casting a missing value to Int yields 0 in Scala, so an absent port becomes 0 rather than
      // null; a value of another boxed type throws ClassCastException.
      ftpPort = params.get(GatherKeys.FTP_PORT).asInstanceOf[Int]
      ftpPath = params.get(GatherKeys.FTP_PATH).asInstanceOf[String]
      ftpCsvPath = params.get(GatherKeys.FTP_CSV_PATH).asInstanceOf[String]

      //3.获取处理时间
      time = initTime(params)
      //准备统计数据的年月份后缀
      val tableSuffix = time.toString("yyyyMM")
      //准备统计数据的时间戳
      val startTime = time.getMillis
      // The window spans exactly one day from the start of the processed day.
      val endTime = time.plusDays(1).getMillis

      // Both bounds are converted to seconds before being encoded as BIGINT bytes, e.g. a
      // startTime of 86400000 ms becomes 86400.
      val bytesStart = PhTypeUtil.toBytes(startTime / 1000, PhType.BIGINT)
      val bytesEnd = PhTypeUtil.toBytes(endTime / 1000, PhType.BIGINT)
      val scan = SourceUtils.getDayScan(bytesStart, bytesEnd)
      val scanStr = SourceUtils.convertScanToString(scan)

      //4.1 判断在线离线状态
      val excelDetailStatsMap = new util.HashMap[String, AnyRef]() //excel sheet页的统计数据
      val wordDetailStatsMap = new util.HashMap[String, AnyRef]() //word 统计数据
      val monitorOrgFileMap = new util.HashMap[String, MonitorOrgFileInfo]() //file文件url
      val onlineList = new util.ArrayList[AnyRef]() //区分在线监控对象id集合

      //1.离线统计
      val conf = SourceUtils.getHBaseScanConfSimple(ss, scanStr)
      val inputTable = SourceUtils.getHbaseTableNameWithNameSpace(params, OFFLINE_INPUT_TABLE + tableSuffix)
      conf.set(TableInputFormat.INPUT_TABLE, inputTable)
      val monitorInfoStatsRdd = ss.sparkContext.newAPIHadoopRDD(conf, classOf[TableInputFormat],
        classOf[ImmutableBytesWritable],
        classOf[Result]
      ).map(v => XZFileStatsUtil.loadMonitorInfoStatsData(v._2))
      XZFileStatsUtil.offlineStats(ss, monitorInfoStatsRdd, excelDetailStatsMap, wordDetailStatsMap, onlineList, hbaseHelper, 1, startTime, startTime)

      //2.行驶统计信息
      val conf2 = SourceUtils.getHBaseScanConfSimple(ss, scanStr)
      val inputTable2 = SourceUtils.getHbaseTableNameWithNameSpace(params, TRACK_FULL_INPUT_TABLE + tableSuffix)
      conf2.set(TableInputFormat.INPUT_TABLE, inputTable2)
      val trackFullInfos = ss.sparkContext.newAPIHadoopRDD(conf2, classOf[TableInputFormat],
        classOf[ImmutableBytesWritable],
        classOf[Result]
      ).collect.map(v => XZFileStatsUtil.loadTrackFullStatsData(v._2))
      XZFileStatsUtil.trackFullStats(ss, trackFullInfos, excelDetailStatsMap, wordDetailStatsMap, onlineList, 1)

      //3.实时报警
      val unionRDD = SourceUtils.getUnionData(ss, params)
      // handleUnionData fills these lists, which must happen before they are passed on for alarm
      // detail statistics.
      val tireAlarmList = new util.ArrayList[AnyRef]() //疲劳报警集合
      val overSpeedAlarmList = new util.ArrayList[AnyRef]() //超速报警集合
      val deviceAlarmList = new util.ArrayList[AnyRef]() //终端报警集合
      val apInfoList = new util.ArrayList[AnyRef]() //adas位置信息
      val exAlarmList = new util.ArrayList[AnyRef]() //异常驾驶明细报警集合
      //对车辆分类
      XZFileStatsUtil.handleUnionData(unionRDD, tireAlarmList, overSpeedAlarmList, deviceAlarmList, apInfoList, exAlarmList)
      //疲劳报警信息
      XZFileStatsUtil.handleAlarmDetail(tireAlarmList, excelDetailStatsMap, wordDetailStatsMap, hbaseHelper, 3)
      //超速报警
      XZFileStatsUtil.handleAlarmDetail(overSpeedAlarmList, excelDetailStatsMap, wordDetailStatsMap, hbaseHelper, 4)
      //终端报警
      XZFileStatsUtil.handleAlarmDetail(deviceAlarmList, excelDetailStatsMap, wordDetailStatsMap, hbaseHelper, 5)
      //adas
      XZFileStatsUtil.apInfoStats(apInfoList, excelDetailStatsMap)
      //异常驾驶
      XZFileStatsUtil.handleAlarmDetail(exAlarmList, excelDetailStatsMap, wordDetailStatsMap, hbaseHelper, 7)

      //4. 上级下发指令
      val superviseMap = XZFileStatsUtil.getSuperviseSource(startTime / 1000, endTime / 1000, params)
      XZFileStatsUtil.getSuperviseData(superviseMap, wordDetailStatsMap, 1)

      //5. 生成excel、csv、word文件
      val startTimeDate = new DateTime(startTime)
      // The Excel and Word calls also receive monitorOrgFileMap, which saveData reads later, so
      // file creation must come before saving.
      XZFileStatsUtil.createDetailExcel(excelDetailStatsMap, monitorOrgFileMap, time,
        startTimeDate, ftpUserName, ftpPassword, ftpHost, ftpPort, ftpPath, 1) //ftp服务器上excel
      // The CSV goes to ftpCsvPath and, unlike the other two calls, does not receive
      // monitorOrgFileMap.
      XZFileStatsUtil.createDetailCSV(excelDetailStatsMap, time, ftpUserName, ftpPassword, ftpHost, ftpPort, ftpCsvPath)
      XZFileStatsUtil.createDetailWord(wordDetailStatsMap, monitorOrgFileMap, time,
        startTimeDate, ftpUserName, ftpPassword, ftpHost, ftpPort, ftpPath, 1) //ftp服务器上word
      //6.发送邮件
      val sendMailUserName = params.get(GatherKeys.SENDMAIL_USER_NAME).asInstanceOf[String]
      val sendMailPassWord = params.get(GatherKeys.SENDMAIL_USER_PASSWORD).asInstanceOf[String]

      XZFileStatsUtil.sendMail(excelDetailStatsMap, wordDetailStatsMap, monitorOrgFileMap, s"企业日报_${time.toString("yyyyMMdd")}", sendMailUserName, sendMailPassWord)

      //7.保存信息
      saveData(ss, params, tableSuffix, ss.sparkContext.parallelize(monitorOrgFileMap.values().toSeq))

      //8.清除本地文件
      XZFileStatsUtil.delLocalFile()

      log.info("结束车企日报统计，MONITOR_ORG_FILE")
    } catch {
      // Any exception, including a failed require, is logged here and thrown on. The steps after
      // the failing one are skipped, including the local file cleanup.
      case e: Exception =>
        log.error("车企日报统计算法异常！", e)
        throw e
    }
    // The statistics are written only as side effects (files, mail, HBase rows), so this always
    // returns an empty RDD.
    ss.sparkContext.emptyRDD[(UUID, (Iterable[Positional], MonitorInfo))]
  }

  /**
   * Writes one HBase row per generated file record into the month table; an empty RDD writes
   * nothing and never opens the sink.
   */
  private def saveData(ss: SparkSession, params: util.Map[String, Object], tableSuffix: String, monitorOrgFileRdd: RDD[MonitorOrgFileInfo]): Unit = {
    if (!monitorOrgFileRdd.isEmpty()) {
      val puts = monitorOrgFileRdd.collect().map(s => {
        // The row key is the day as BIGINT bytes, then the raw orgId bytes, then the tableType as
        // INTEGER bytes, so rerunning for the same day, organization and type writes to the same
        // row and overwrites its cells.
        val rowKey = Bytes.add(Bytes.add(PhTypeUtil.toBytes(s.getDay, PhType.BIGINT), s.getOrgId), PhTypeUtil.toBytes(s.getTableType, PhType.INTEGER))
        val put = new Put(rowKey)
        setCol(s, put)
        put
      })
      // open must be called with params before output.
      val sink = new HBaseSink
      sink.open(params)
      sink.output(ss.sparkContext.parallelize(puts), SourceUtils.getHbaseTableNameWithNameSpace(params, SINK_TABLE_NAME + tableSuffix))
    }
  }

  /*设置记录的各列*/
  private def setCol(s: MonitorOrgFileInfo, put: Put): Put = {
    // Every column goes into family "0", and the Put returned by the last addColumn is the
    // method's result.
    put.addColumn("0".getBytes, "ORG_NAME".getBytes, PhTypeUtil.toBytes(s.getOrgName, PhType.VARCHAR))
    put.addColumn("0".getBytes, "CREATE_TIME".getBytes, PhTypeUtil.toBytes(s.getCreateTime, PhType.BIGINT))
    put.addColumn("0".getBytes, "IS_SEND".getBytes, PhTypeUtil.toBytes(s.getIsSend, PhType.INTEGER))
    put.addColumn("0".getBytes, "SEND_MAIL".getBytes, PhTypeUtil.toBytes(s.getSendMail, PhType.VARCHAR))
    put.addColumn("0".getBytes, "WORD_URL".getBytes, PhTypeUtil.toBytes(s.getWordUrl, PhType.VARCHAR))
    put.addColumn("0".getBytes, "EXCEL_URL".getBytes, PhTypeUtil.toBytes(s.getExcelUrl, PhType.VARCHAR))
  }
}
