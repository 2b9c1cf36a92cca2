/*
 * Builds a DataFrame of (day, vcId) rows from the gather-status records that fall within one day
 * of a monthly HBase table. load resolves the connection, time and partition settings from params,
 * picks the table by the month of the gather time, and hands off to readRddFromHbase. That method
 * scans every salt bucket on the driver, optionally drops rows already marked successful, and
 * takes the UUID out of each row key. It then spreads the ids over the requested partitions; load
 * removes duplicates before building the DataFrame.
 */
package com.zw.service.source

import java.text.{DateFormat, SimpleDateFormat}
import java.util

import com.zw.conf.GatherKeys
import com.zw.platform.util.common.UuidUtils
import com.zw.service.conf.ConfKeys
import com.zw.service.control.GatherStateControl
import com.zw.service.entity.PhType
import com.zw.service.parition.BalancePartitioner
import com.zw.service.util.PhTypeUtil
import com.zw.util.{HbaseHelper, TimeUtil}
import org.apache.hadoop.hbase.client.Scan
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row, RowFactory, SparkSession}
import org.slf4j.LoggerFactory

import scala.collection.mutable.ListBuffer

class HbaseSource extends AbstractSource {

  lazy private val dateFormat: DateFormat = new SimpleDateFormat("yyyyMM")
  private val log = LoggerFactory.getLogger(this.getClass)

  override def load(sparkSession: SparkSession, params: util.Map[String, Object]): DataFrame = {
    var nameSpace = params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String]
    if (nameSpace == null) {
      nameSpace = GatherKeys.HBASE_NAME_SPACE_DEFAULT
    }
    val zk = params.get(GatherKeys.HBASE_ZOOKEEPER_QUORUM).asInstanceOf[String]
    val slatBuckets = params.getOrDefault("source.salt.buckets", GatherKeys.GATHER_SOURCE_SALT_BUCLETS)
    // Partition count falls back to the salt bucket count; with 10 buckets and no
    // rdd.partition.num this gives 10 partitions.
    val rddPartitionNums = params.getOrDefault("rdd.partition.num", slatBuckets).asInstanceOf[Int]
    val isFullGather = params.getOrDefault("source.full.gather", GatherKeys.GATHER_SOURCE_IS_FULL_GATHER).asInstanceOf[Boolean]
    require(zk != null, "zookeeper信息不能为空.")
    // 获取时间
    var gatherAdvanceTime: Integer = null
    // An Integer source.gather.day is used as epoch seconds as is; otherwise TimeUtil derives the
    // time from the advance-day offset.
    if (params.containsKey("source.gather.day") && params.get("source.gather.day").isInstanceOf[Integer]) {
      gatherAdvanceTime = params.get("source.gather.day").asInstanceOf[Int]
    } else {
      val gatherAdvanceDay = params.getOrDefault("source.advance.day", GatherKeys.GATHER_SOURCE_ADVANCE_DAY).asInstanceOf[Int]
      gatherAdvanceTime = TimeUtil.getAdvanceDayTime(gatherAdvanceDay)
    }
    // Seconds become milliseconds here, so the table suffix is the yyyyMM month of the gather
    // time.
    val tableName = GatherKeys.GATHER_STATUS_TABLE_PREFIX + dateFormat.format(gatherAdvanceTime * 1000L)

    log.info(s"start load source data from hbase. ${GatherKeys.HBASE_ZOOKEEPER_QUORUM}:${zk}, gather time:${gatherAdvanceTime}.")

    // 查询数据
    // 组装dataFrame
    val hbaseSourceRdd = readRddFromHbase(nameSpace, tableName, zk, slatBuckets.asInstanceOf[Int], rddPartitionNums, gatherAdvanceTime, sparkSession, isFullGather).distinct()

    log.info( s"车辆共${hbaseSourceRdd.count()}台." )
    val structType = getStructFields

    log.info(s"rdd:${hbaseSourceRdd.getNumPartitions}")
    sparkSession.createDataFrame(hbaseSourceRdd, structType)
  }

  protected def readRddFromHbase(nameSpace: String,
                                 tableName: String,
                                 zk: String,
                                 slatBuckets: Int,
                                 rddPartitionNums: Int,
                                 startDay: Int,
                                 sparkSession: SparkSession,
                                 isFullGather: Boolean): RDD[Row] = {
    val startBytes = PhTypeUtil.toBytes(startDay.asInstanceOf[Object], PhType.BIGINT)
    // Window spans exactly one day: from start seconds up to start plus 86400, with the stop row
    // exclusive.
    val endBytes = PhTypeUtil.toBytes((startDay + 24 * 3600).asInstanceOf[Object], PhType.BIGINT)

    var rdds: RDD[(Array[Byte], Array[Byte])] = sparkSession.sparkContext.emptyRDD[(Array[Byte], Array[Byte])]

    val hbaseHelper = new HbaseHelper(zk, HbaseHelper.ZOOKEEPER_ZNODE_PARENT_DEFAULT, nameSpace)

    (0 until slatBuckets).foreach(i => {
      val hbaseKeys = new ListBuffer[(Array[Byte], Array[Byte])]
      val scan = createScan(i.asInstanceOf[Byte], startBytes, endBytes)
      val it = hbaseHelper.scan(tableName, scan).iterator()
      while (it.hasNext()) {
        val result = it.next()
        hbaseKeys += ((result.getRow, result.getValue(ConfKeys.COLUMN_FAMILY, GatherStateControl.COLUMN_STATUS)))
      }
      val rdd = sparkSession.sparkContext.makeRDD(hbaseKeys)
      rdds = sparkSession.sparkContext.union(rdds, rdd)
    })

    // Unless full gather is set, rows with no status value or with the success marker are dropped.
    if (!isFullGather) {
      rdds = rdds.filter(tuple => {
        tuple._2 != null && !Bytes.equals(GatherStateControl.GATHER_SUCCESS, tuple._2)
      })
    }

    // Keys shorter than 25 bytes cannot hold the 9 bytes before the UUID plus its 16 and are
    // skipped; the empty string exists only because partitionBy needs pairs.
    rdds.map(_._1)
      .filter(_.size >= 25)
      // 行键第9位起16字节为车辆UUID
      .map(row => Bytes.copy(row, 9, 16))
      .map(vcIdBytes => (UuidUtils.getUUIDFromBytes(vcIdBytes) + "", ""))
      .partitionBy(new BalancePartitioner(rddPartitionNums))
      .map(tuple => RowFactory.create(startDay.asInstanceOf[Object], tuple._1))
  }


  /**
   * Start and stop rows are the salt byte followed by the encoded time, so each bucket returns
   * only its keys in the window; block caching is off so this one-pass scan does not fill the
   * cache.
   */
  private def createScan(salt: Byte, startTime: Array[Byte], endTime: Array[Byte]): Scan = {
    val scan = new Scan
    scan.addFamily(ConfKeys.COLUMN_FAMILY)
    scan.setCacheBlocks(false)
    scan.setStartRow(Bytes.add(Array[Byte](salt), startTime))
    scan.setStopRow(Bytes.add(Array[Byte](salt), endTime))
    scan
  }
}
