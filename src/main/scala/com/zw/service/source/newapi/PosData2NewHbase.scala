/*
 * Copies positional rows from one HBase table into another, replacing each row's leading 16-byte
 * UUID with a small sequential number. The load method first scans only the ID column to collect
 * the distinct UUIDs and numbers them on the driver starting at 1. It broadcasts that map, rescans
 * full rows, turns each into a Put through getPut, and writes them with HBaseSink. It returns an
 * empty RDD, so the copy is its only effect; load never calls loadVcidsFromRedis.
 */
package com.zw.service.source.newapi

import java.util
import java.util.UUID

import com.redislabs.provider.redis.{RedisConfig, RedisContext, RedisEndpoint}
import com.zw.api.newapi.SourceNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.UuidUtils
import com.zw.service.entity.{PhType, Positional}
import com.zw.service.sink.newapi.HBaseSink
import com.zw.service.util.{PhTypeUtil, RedisUtil}
import com.zw.util.TimeUtil
import org.apache.commons.lang3.StringUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.client.{Put, Result, Scan}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.SparkContext
import org.apache.spark.broadcast.Broadcast
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.apache.spark.storage.StorageLevel
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.reflect.ClassTag

/**
  * 将hbase表中的车辆ID重新编号后写入新的hbase表.
  *
  */
class PosData2NewHbase extends SourceNewAPI[Positional] {

  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  private val log = LoggerFactory.getLogger(getClass)

  override val sourceChinese: String = "redis车俩ID聚集到hbase"

  /**
   * Both names get the namespace prefix in load: the first is read, the second written.
   */
  var SINK_TABLE_NAME: String = "POSITIONAL"
  var SINK_TABLE_NAME_OUTPUT: String = "POSITIONAL_QX"

  private val COLUMN_STATUS = "STATUS".getBytes

  /** Redis上下文. */
  var rContext: RedisContext = _

  /**
   * loadVcidsFromRedis builds its own local RedisContext and does not use this field.
   */
  def initRedisConf(sparkSession: SparkSession): Unit = {
    rContext = new RedisContext(sparkSession.sparkContext)
  }

  /**
    * 采集起始时间.
    */
  var time: DateTime = _

  /**
    * 创建redisUtil的连接池.
    *
    * @param params 加载参数
    */
  def createRedisUtilConn(params: util.Map[String, Object]): Unit = {
    val redistHost = params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String]
    val redistPass = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]

    // A missing key yields null, which these checks reject; a value of another type fails the
    // earlier cast with ClassCastException instead.
    require(redistHost != null, "参数:redis.hosts不能为空.")
    require(redistPass != null, "参数:redis.password不能为空.")
    require(host != null && !"".equals(host), "参数:redis.host不能为空")

    RedisUtil.initConf(redistHost, redistPass, host)
    RedisUtil.poolInit(host)
  }

  /**
    * 设置hbase命名空间.
    *
    * @param params 参数
    * @return
    */
  private def getHbaseNameSpacePrefix(params: util.Map[String, Object]): String = if (params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String].equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT)) ""
  else params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String] + ":"

  def loadVcidsFromRedis(sparkSession: SparkSession, params: util.Map[String, Object]): RDD[String] = {
    val sc = SparkContext.getOrCreate()
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    val port = params.get(GatherKeys.REDIS_PORT).asInstanceOf[Int]
    val pw = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    // Keys are always read from Redis database 1, whatever the params hold.
    val db = 1 //默认从1库读取车辆数据
    var day: Integer = null

    // An Integer backfill day takes priority; otherwise the day comes from the advance-day
    // setting, using the GatherKeys default when that key is absent.
    if (params.containsKey(GatherKeys.SOURCE_GATHER_DAY) &&
      params.get(GatherKeys.SOURCE_GATHER_DAY).isInstanceOf[Integer]) { //补采
      day = params.get(GatherKeys.SOURCE_GATHER_DAY).asInstanceOf[Int]
    } else {
      //获取redis查询联网车辆-提前采集天数
      val gatherAdvanceDay = params.getOrDefault(GatherKeys.SOURCE_ADVANCE_DAY, GatherKeys.GATHER_SOURCE_ADVANCE_DAY).asInstanceOf[Int]
      day = TimeUtil.getAdvanceDayTime(gatherAdvanceDay)
    }

    //redis key 的模式匹配(使用 * 通配符).
    val pattern = "*" + GatherKeys.GATHER_SOURCE_REDIS_KEY_DELIMITER + day +
      GatherKeys.GATHER_SOURCE_REDIS_KEY_DELIMITER +
      GatherKeys.GATHER_SOURCE_TABLE_ABBREVIATION

    val rConf = new RedisConfig(new RedisEndpoint(host, port, pw, db, 20000))
    val rContext = new RedisContext(sc)
    // DISK_ONLY persistence lets later actions reuse the matched keys without scanning Redis
    // again.
    rContext.fromRedisKeyPattern(pattern)(rConf).persist(StorageLevel.DISK_ONLY)
  }

  private val FAMILY = "0".getBytes

  override def load(ss: SparkSession, params: util.Map[String, Object]): RDD[(UUID, (Iterable[Positional], MonitorInfo))] = {
    // A missing SOURCE_ADVANCE_DAY unboxes from null to 0, giving midnight today; 2 would give
    // midnight two days back.
    time = new DateTime().plusDays(-1 * params.get(GatherKeys.SOURCE_ADVANCE_DAY).asInstanceOf[Int]).dayOfYear().roundFloorCopy()
    log.info(s"+++$sourceChinese:${time.toString("yyyy-MM-dd HH:mm:ss")}")

    //初始化Redis配置
    initRedisConf(ss)
    // This overwrites the time set first, so the log line above reports the earlier time.
    time = initTime(params)
    createRedisUtilConn(params)
    val tableName = getHbaseNameSpacePrefix(params) + SINK_TABLE_NAME
    val outputTableName = getHbaseNameSpacePrefix(params) + SINK_TABLE_NAME_OUTPUT
    val conf = new Configuration(ss.sparkContext.hadoopConfiguration)
    SourceUtils.setHbaseCommonParam(conf)
    conf.set(TableInputFormat.INPUT_TABLE, tableName)
    val scan = new Scan()
    scan.setCacheBlocks(false)
    // Each Result holds at most 35 columns, each RPC fetches up to 2000 rows, and a response is
    // capped at 10 MiB.
    scan.setBatch(35)
    scan.setCaching(2000)
    scan.setMaxResultSize(10485760L)
    scan.addColumn(FAMILY, "ID".getBytes) //只扫描ID列, 用于收集车辆ID
    val scanStr = SourceUtils.convertScanToString(scan)
    conf.set(TableInputFormat.SCAN, scanStr)

    // Rows sharing a 16-byte prefix collapse into one key, so only distinct UUIDs reach the
    // driver.
    val idArray = ss.sparkContext.newAPIHadoopRDD(conf, classOf[TableInputFormat],
      classOf[ImmutableBytesWritable],
      classOf[Result]).map(r => {
      (UuidUtils.getUUIDFromBytes(r._2.getRow.slice(0, 16)), 1)
    }).reduceByKey(_ + _).map(i => i._1).collect

    // Numbers follow the collected array's order, which depends on partitioning, so the same UUID
    // may get a different number on another run.
    var i: Int = 1

    val idChangeMap = new scala.collection.mutable.HashMap[UUID, Int]()
    idArray.foreach(r => {
      idChangeMap.put(r, i)
      i += 1
    })

    log.info("set长度{}", idArray.length)
    log.info("Map长度{}", idChangeMap.size)
    log.info("我的车{}，数量{}", idChangeMap.contains(uuidMy), idChangeMap.get(uuidMy))

    //广播变量
    val idBroadCast = ss.sparkContext.broadcast(idChangeMap)

    //去掉扫描条件, 读取全部列
    conf.unset(TableInputFormat.SCAN)

    // With the SCAN setting removed, this second read returns full rows. Rows added after the
    // first scan have no mapped number.
    val putRDD = ss.sparkContext.newAPIHadoopRDD(conf, classOf[TableInputFormat],
      classOf[ImmutableBytesWritable],
      classOf[Result]).map(r => getPut(r._2, idBroadCast))

    val hbaseSink = new HBaseSink
    // The sink uses as many partitions as the input read produced.
    hbaseSink.numPartitions = putRDD.getNumPartitions
    hbaseSink.open(params)
    hbaseSink.output(putRDD, outputTableName)

    log.info(sourceChinese + "聚集完毕")
    ss.sparkContext.emptyRDD
  }


  val yyyyMMddHHmmssSSS = "yyyyMMddHHmmssSSS"

  val timeSecondCol = "TIME_SECOND".getBytes
  val veIdCol = "VEHICLE_ID".getBytes

  val oldVcIdCol = "OLD_VEHICLE_ID".getBytes

  val bytes0 = Array(0.toByte)

  /**
   * Number given to any UUID missing from the broadcast map; it is also written as VEHICLE_ID.
   */
  val default = 999999

  val padStr = "0"

  val uuidMy = UUID.fromString("39e9da3b-d0ae-4fe8-a81b-6d107cff67e3")

  private def getPut(result: Result, idBroadCast: Broadcast[scala.collection.mutable.HashMap[java.util.UUID, Int]]): Put = {
    val rowkey: Array[Byte] = result.getRow

    val uuid = UuidUtils.getUUIDFromBytes(rowkey.slice(0, 16))

    val idMap = idBroadCast.value
    val id = idMap.get(uuid).getOrElse(default)

    // The digits are reversed, then padded on the right to 10 characters: 123 becomes
    // "3210000000". Consecutive numbers such as 12 and 13 therefore start with different
    // characters ("21…" and "31…").
    val newId = StringUtils.rightPad(id.toString.reverse, 10, padStr)

    if (uuid == uuidMy) {
      log.info("有有有有{}", newId)
    }
    // Bytes 16 to 24 of the source rowkey hold the time in seconds, encoded as a BIGINT.
    val vtimeBytes = rowkey.slice(16, 24)
    val vtimeSecond = PhTypeUtil.toObject(vtimeBytes, PhType.BIGINT).asInstanceOf[Long]
    // The formatted digits use the JVM's default time zone. Bitwise NOT turns t into -t-1, so a
    // later time gives a smaller key part.
    val newTimeFmt = ~new DateTime(vtimeSecond * 1000).toString(yyyyMMddHHmmssSSS).toLong //按yyyyMMddHHmmssSSS格式化后取反
    // The new rowkey is 19 bytes long: 10 bytes of padded id, a zero separator byte, then 8 bytes
    // of inverted time.
    val put = new Put(Bytes.add(Bytes.toBytes(newId), bytes0, PhTypeUtil.toBytes(newTimeFmt, PhType.BIGINT)))

    put.addColumn(FAMILY, timeSecondCol, vtimeBytes)
    put.addColumn(FAMILY, veIdCol, Bytes.toBytes(id.toString))
    put.addColumn(FAMILY, oldVcIdCol, Bytes.toBytes(uuid.toString))

    // Every source cell goes into family 0 with its original timestamp, whatever its source
    // family. A source cell with the same qualifier as one added above is added alongside it.
    result.rawCells.foreach(cell => {
      val qua = Bytes.copy(cell.getQualifierArray, cell.getQualifierOffset, cell.getQualifierLength)
      val ts = cell.getTimestamp
      val value = Bytes.copy(cell.getValueArray, cell.getValueOffset, cell.getValueLength)
      put.addColumn(FAMILY, qua, ts, value)
    })
    put
  }
}
