/*
 * Collects vehicle IDs from Redis key names for one day, records each as a status row in a monthly
 * HBase table, then deletes those keys. load drives the flow: it sets the target day in time, sets
 * up the RedisUtil pool, scans database 1 for matching keys, and turns each key's leading segment
 * into an HBase Put. It writes these through HBaseSink and only then removes the keys in batches.
 * The returned RDD is always empty, so all output is a side effect.
 */
package com.zw.service.source.newapi

import java.util
import java.util.UUID

import com.redislabs.provider.redis.{RedisConfig, RedisContext, RedisEndpoint}
import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.conf.ConfKeys.COLUMN_FAMILY
import com.zw.service.entity.{PhType, Positional}
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.util.{PhTypeUtil, RedisUtil}
import com.zw.util.TimeUtil
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.apache.spark.storage.StorageLevel
import org.joda.time.DateTime
import org.slf4j.{Logger, LoggerFactory}

import scala.collection.JavaConverters._

class RedisVcIdGatherAndClean extends SourceNewAPI[Positional] {
  /**
   * Supplies a Kryo-based Encoder implicitly for any type that has a ClassTag.
   */
  implicit def kryoEncoder[A](implicit ct: scala.reflect.ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  private val log: Logger = LoggerFactory.getLogger(RedisVcIdGatherAndClean.this.getClass)
  /**
    * 数据源中文名
    */
  override val sourceChinese: String = "redis车俩ID聚集到hbase"

  /**
   * The namespace prefix goes before this and the yyyyMM of time after it; namespace "ns" gives
   * "ns:GATHER_STATUS_" followed by the month.
   */
  var SINK_TABLE_NAME = "GATHER_STATUS_"
  private val COLUMN_STATUS = "STATUS".getBytes

  var rContext: RedisContext = _

  def initRedisConf(sparkSession: SparkSession): Unit ={
    this.rContext = new RedisContext(sparkSession.sparkContext)
  }

  /**
   * Day-start timestamp set by load, used for both the row key and the table's month suffix.
   */
  var time: DateTime = _

  /**
   * Throws IllegalArgumentException if hosts or password is null, or if host is null or empty;
   * cleanRedisVcids deletes through the pool created here.
   */
  def createRedisUtilConn(params: util.Map[String, AnyRef]): Unit ={
    val redistHost = params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String]
    val redistPass = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    require(redistHost != null, s"参数:redis.hosts不能为空.")
    require(redistPass != null, s"参数:redis.password不能为空.")
    require(host != null && !"".equals(host), s"参数:redis.host不能为空")
    RedisUtil.initConf(redistHost, redistPass, host)
    RedisUtil.poolInit(host)
  }

  /**
    * hbase表名前缀: 默认命名空间为空, 否则为"命名空间:"
    */
  private def getHbaseNameSpacePrefix(params: util.Map[String, AnyRef]): String = {
    // A namespace equal to the default, ignoring case, gives no prefix.
    if(params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String].equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT)) {
      ""
    }else{
      params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String] + ":"
    }
  }

  def loadVcidsFromRedis(sparkSession: SparkSession, params: util.Map[String, AnyRef]): RDD[String] ={
    val sc = SparkContext.getOrCreate()
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    val port = params.get(GatherKeys.REDIS_PORT).asInstanceOf[Int]
    val pw = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val db = 1
    var day: Integer = null
    // An explicit Integer gather day wins; otherwise the day comes from the advance-day setting,
    // which defaults to GATHER_SOURCE_ADVANCE_DAY.
    if(params.containsKey(GatherKeys.SOURCE_GATHER_DAY) && params.get(GatherKeys.SOURCE_GATHER_DAY).isInstanceOf[Integer]){
      day = params.get(GatherKeys.SOURCE_GATHER_DAY).asInstanceOf[Int]
    }else {
      // 高级设置天数
      val gatherAdvanceDay = params.getOrDefault(GatherKeys.SOURCE_ADVANCE_DAY, GatherKeys.GATHER_SOURCE_ADVANCE_DAY).asInstanceOf[Int]
      // 处理指定天前时间
      day = TimeUtil.getAdvanceDayTime(gatherAdvanceDay)
    }
    // Matches keys ending in delimiter, day, delimiter and abbreviation, so the segment before the
    // first delimiter is the vehicle ID.
    val pattern = s"*${GatherKeys.GATHER_SOURCE_REDIS_KEY_DELIMITER}$day${GatherKeys.GATHER_SOURCE_REDIS_KEY_DELIMITER}${GatherKeys.GATHER_SOURCE_TABLE_ABBREVIATION}"
    val rConf = new RedisConfig(new RedisEndpoint(host, port, pw, db, 20000))
    val rContext: RedisContext = new RedisContext(sc)
    // Persisting to disk lets count, isEmpty, the Put mapping and the deletion reuse one scan
    // instead of querying Redis again.
    rContext.fromRedisKeyPattern(pattern)(rConf).persist(StorageLevel.DISK_ONLY)
  }

  override def load(sparkSession: SparkSession, params: util.Map[String, AnyRef]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    // Only the log line below reads this value; initTime replaces it before any row is built.
    time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    log.info(s"+++$sourceChinese:" + time.toString("yyyy-MM-dd HH:mm:ss"))
    initRedisConf(sparkSession)
    time = initTime(params)
    createRedisUtilConn(params)
    val tableName = getHbaseNameSpacePrefix(params) + SINK_TABLE_NAME
    val vcids = loadVcidsFromRedis(sparkSession, params)
    log.info(s"vcid数量:${vcids.count()}")
    if (vcids.isEmpty()){
      sparkSession.sparkContext.emptyRDD[(UUID, (Iterable[Positional], MonitorInfo))]
    }else {
      // String.split treats the delimiter as a regular expression, and head keeps the leading
      // segment.
      val outRDD: RDD[Put] = vcids.map(k => k.split(GatherKeys.GATHER_SOURCE_REDIS_KEY_DELIMITER).head)
        .filter(_ != null).map { m =>
        val vcIdBytes = UuidUtils.getBytesFromStr(m)
        // The row key is a zero byte, then time in epoch seconds as BIGINT, then the ID bytes; for
        // example, 86,400,000 ms becomes 86,400.
        val row = Bytes.add(Array[Byte](0), PhTypeUtil.toBytes(time.getMillis() / 1000, PhType.BIGINT), vcIdBytes)
        val put = new Put(row)
        put.addColumn(COLUMN_FAMILY, COLUMN_STATUS, PhTypeUtil.toBytes("1", PhType.VARCHAR))
        put
      }
      //输出
      val sink = new HBaseSink()
      sink.open(params)
      // The write comes before the Redis cleanup, so keys are removed only after output returns.
      sink.output(outRDD, tableName + time.toString("yyyyMM"))
      // 清空redis中车id数据
      cleanRedisVcids(vcids)
      log.info(s"$sourceChinese" + "聚集完毕")
      sparkSession.sparkContext.emptyRDD[(UUID, (Iterable[Positional], MonitorInfo))]
    }
  }

  /**
    * 清除redis数据
    *
    * @param vcids redis中的key
    */
  private def cleanRedisVcids(vcids: RDD[String]): Unit = {
    vcids.foreachPartition{p =>
      // Each call deletes at most 2000 keys, in database 1, the same database that was scanned.
      p.grouped(2000).foreach{ g =>
        RedisUtil.delSet(new util.HashSet(g.asJavaCollection), 1)
      }
    }
  }
}
