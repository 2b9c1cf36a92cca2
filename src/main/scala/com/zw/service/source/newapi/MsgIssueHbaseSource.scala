/*
 * Reads one day of issued-message rows from an HBase table into a Spark RDD keyed by
 * monitored-object UUID. load picks a day-long row-key range from the configured time and builds a
 * Scan over seven columns of family "0". It reads the table through TableInputFormat, and
 * loadMsgIssueData turns each Result into a MessageIssue. The records are then grouped per
 * monitor, paired with an empty MonitorInfo, persisted and counted for the log. load assigns the
 * shared fields time and rContext before it reads.
 */
package com.zw.service.source.newapi

import java.util
import java.util.UUID

import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.util.PhTypeUtil
import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.GatherKeys
import com.zw.service.entity.PhType
import com.redislabs.provider.redis.RedisContext
import com.zw.service.entity.carDangerous.MessageIssue
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.client.{Result, Scan}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.apache.spark.storage.StorageLevel
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

/**
  * 下发消息数据源，从Hbase加载数据
  *
  */
class MsgIssueHbaseSource extends SourceNewAPI[MessageIssue] {

  /**
   * Gives Spark a Kryo-based Encoder for any type that has a ClassTag, wherever one is needed
   * implicitly inside this class.
   */
  implicit def kryoEncoder[A](implicit ct: scala.reflect.ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  private val log = LoggerFactory.getLogger(this.getClass)

  override val sourceChinese: String = "下发消息"

  //hbase表名
  private val TABLE_NAME = "ISSUE_MESSAGE_DETAIL"

  // 列簇
  private val FAMLILY = "0".getBytes()

  // 下发消息表中的列
  private val COL_MONITOR_NAME = "MONITOR_NAME".getBytes()
  private val COL_PLATE_COLOR = "PLATE_COLOR".getBytes()
  private val COL_MONITOR_TYPE = "MONITOR_TYPE".getBytes()
  private val COL_GROUP_NAME = "GROUP_NAME".getBytes() //所属组织
  private val COL_ISSUE_PEOPLE = "ISSUE_PEOPLE".getBytes() //下发人
  private val COL_MESSAGE_INFO = "MESSAGE_INFO".getBytes() //下发内容
  private val COL_PLAY_TYPE = "PLAY_TYPE".getBytes() //播放类型

  /**
   * Holds null until initRedisConf runs, which load does on every call.
   */
  var rContext: RedisContext = _

  /**
    * 初始化Redis配置
    *
    */
  def initRedisConf(sparkSession: SparkSession): Unit = {
    rContext = new RedisContext(sparkSession.sparkContext)
  }

  /**
   * Holds the start of the day being processed, set by load from initTime(params).
   */
  var time: DateTime = _

  /**
    * 获取hbase库名
    *
    * @param params 配置参数
    * @return Hbase库名
    */
  private def getHbaseNameSpacePrefix(params: util.Map[String, Object]): String = {
    // If the configured namespace equals the default (ignoring case), the table name stays
    // unqualified. Otherwise, for example, "ns" yields "ns:ISSUE_MESSAGE_DETAIL".
    if (params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String].equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT)) ""
    else params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String] + ":"
  }

  override def load(ss: SparkSession, params: util.Map[String, Object]): RDD[(UUID, (Iterable[MessageIssue], MonitorInfo))] = {
    time = initTime(params)
    log.info(s"+++${sourceChinese}离线数据处理:${time.toString("yyyy-MM-dd HH:mm:ss")}")
    initRedisConf(ss)
    // 查询范围：从time起的一天
    val startTime = time.getMillis
    // The stop row is exclusive in HBase. With the 8-byte issue time leading the row key, the scan
    // covers issue times in [time, time + 1 day).
    val endTime = time.plusDays(1).getMillis

    val bytesStart = PhTypeUtil.toBytes(startTime, PhType.BIGINT)
    val bytesEnd = PhTypeUtil.toBytes(endTime, PhType.BIGINT)

    val msgIssueTableNameHbase = getHbaseNameSpacePrefix(params) + TABLE_NAME

    //获取Hbase中存储的下发消息表
    val scan = getScan(bytesStart, bytesEnd)
    // TableInputFormat reads the scan from the Configuration as a string, so it must be serialized
    // before it is set.
    val scanStr = SourceUtils.convertScanToString(scan)
    // Works on a copy so that the scan and table settings stay out of the SparkContext's shared
    // Hadoop configuration.
    val conf = new Configuration(ss.sparkContext.hadoopConfiguration)
    SourceUtils.setHbaseCommonParam(conf)
    conf.set(TableInputFormat.SCAN, scanStr)
    conf.set(TableInputFormat.INPUT_TABLE, msgIssueTableNameHbase)

    //按监控对象分组下发消息
    val msgIssueRDD = ss.sparkContext.newAPIHadoopRDD(conf, classOf[TableInputFormat], classOf[ImmutableBytesWritable], classOf[Result]).map {
      // Each HBase Result becomes one MessageIssue. It is then keyed by the UUID built from its
      // 16-byte monitor id, and all messages of one monitor are grouped under that key.
      res => loadMsgIssueData(res._2)
    }.map(m => (UuidUtils.getUUIDFromBytes(m.getMonitorId()), m))
      .filter(x => x != null)
      .groupByKey
      .map(r => {
        (r._1, (r._2, new MonitorInfo))
      })
      .persist(StorageLevel.DISK_ONLY_2)
      .setName("join")
    // isEmpty and the two counts below each run a Spark job. The DISK_ONLY_2 persist above lets
    // them reuse the grouped data instead of scanning HBase again.
    if (msgIssueRDD.isEmpty()) {
      log.info(s"----$sourceChinese" + "数据量：0")
      ss.sparkContext.emptyRDD
    } else {
      //求数据总量
      val allCount = msgIssueRDD.flatMapValues(f => f._1).map(r => 1L).reduce((x, y) => x + y)
      val vehicleCount = msgIssueRDD.map(r => 1L).reduce((a, b) => a + b)
      log.info(s"----$sourceChinese" + s"数据量：${allCount},监控对象数量:$vehicleCount")
      msgIssueRDD
    }
  }

  /**
   * Limits the read to the key range and the listed columns, with block caching off.
   */
  private def getScan(bytesStart: Array[Byte], bytesEnd: Array[Byte]) = {
    val scan = new Scan()
    // 扫描开始结束位置
    scan.setStartRow(bytesStart)
    scan.setStopRow(bytesEnd)
    // 设置不使用缓存
    scan.setCacheBlocks(false)
    // 每次读取的行数
    scan.setCaching(2000)
    // Caps each server response at 10 MiB (10485760 bytes) on top of the 2000-row caching.
    scan.setMaxResultSize(10485760L)
    // 过滤指定字段请求
    scan.addColumn(FAMLILY, COL_MONITOR_NAME)
    scan.addColumn(FAMLILY, COL_PLATE_COLOR)
    scan.addColumn(FAMLILY, COL_MONITOR_TYPE)
    scan.addColumn(FAMLILY, COL_GROUP_NAME)
    scan.addColumn(FAMLILY, COL_ISSUE_PEOPLE)
    scan.addColumn(FAMLILY, COL_MESSAGE_INFO)
    scan.addColumn(FAMLILY, COL_PLAY_TYPE)
    scan
  }

  /**
    * 解析下发消息数据
    *
    * @param result Hbase查询结果
    * @return 下发消息
    */
  def loadMsgIssueData(result: Result): MessageIssue = {
    val m = new MessageIssue
    // Row key layout: bytes 0–7 hold the issue time (BIGINT), byte 8 the type, byte 9 the status
    // (TINYINT each), and bytes 10–25 the 16-byte monitor id.
    val issueTime = PhTypeUtil.toObject(result.getRow.slice(0, 8), PhType.BIGINT).asInstanceOf[Long]
    val issueType = PhTypeUtil.toObject(result.getRow.slice(8, 9), PhType.TINYINT).asInstanceOf[Number].intValue()
    val issueStatus = PhTypeUtil.toObject(result.getRow.slice(9, 10), PhType.TINYINT).asInstanceOf[Number].intValue()
    val monitorId = result.getRow.slice(10, 26)
    m.setIssueTime(issueTime)
    m.setIssueType(issueType)
    m.setIssueStatus(issueStatus)
    m.setMonitorId(monitorId)

    // 非主键字段
    setAttribute(result, m.setMonitorName, COL_MONITOR_NAME, PhType.VARCHAR)
    // Plate color is decoded as SMAILLINT; every other non-key column is decoded as VARCHAR.
    setAttribute(result, m.setPlateColor, COL_PLATE_COLOR, PhType.SMAILLINT)
    setAttribute(result, m.setMonitorType, COL_MONITOR_TYPE, PhType.VARCHAR)
    setAttribute(result, m.setGroupName, COL_GROUP_NAME, PhType.VARCHAR)
    setAttribute(result, m.setIssuePeople, COL_ISSUE_PEOPLE, PhType.VARCHAR)
    setAttribute(result, m.setMessageInfo, COL_MESSAGE_INFO, PhType.VARCHAR)
    setAttribute(result, m.setPlayType, COL_PLAY_TYPE, PhType.VARCHAR)
    m
  }
}
