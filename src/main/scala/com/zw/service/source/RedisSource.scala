/*
 * Builds a DataFrame of (gather day, vehicle id) rows from one Redis database. load checks the
 * connection parameters and settles the day, either given directly or computed by TimeUtil from an
 * advance-day count. loadSourceRddFromRedis then lists the matching keys on the driver and turns
 * them into a repartitioned RDD, and load applies the schema from getStructFields.
 */
package com.zw.service.source

import java.text.{DateFormat, SimpleDateFormat}

import com.zw.conf.GatherKeys
import com.zw.service.parition.BalancePartitioner
import com.zw.util.TimeUtil
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row, RowFactory, SparkSession}
import org.slf4j.LoggerFactory
import redis.clients.jedis.Jedis

import scala.collection.JavaConverters._

class RedisSource extends AbstractSource{

  lazy private val dateFormat: DateFormat = new SimpleDateFormat("yyyyMMdd")

  private val RESOURCE_SINGLE = "single"

  private val RESOURCE_MULTI = "multi"

  private val log = LoggerFactory.getLogger(this.getClass)

  override def load(sparkSession: SparkSession, params: java.util.Map[String,Object]): DataFrame = {

    val redisHost = params.get("redis.host").asInstanceOf[String]
    val redisPort = params.get("redis.port").asInstanceOf[Int]
    val redisPassword = params.get("redis.password").asInstanceOf[String]
    val redisDB = params.getOrDefault("redis.db",GatherKeys.GATHER_SOURCE_REDIS_DEFAULT_DB).asInstanceOf[Int]
    val rddPartitionNums = params.getOrDefault("rdd.partition.num",GatherKeys.GATHER_SOURCE_RDD_PARTITION_NUM).asInstanceOf[Int]
    val sourceType = params.getOrDefault("source.type",RESOURCE_SINGLE).asInstanceOf[String].trim.toLowerCase

    // A missing port unboxes to 0 through asInstanceOf[Int], so this check also catches an absent
    // redis.port.
    require(redisHost != null,"redis集群主机不能为空.")
    require(redisPort != 0,"redis集群端口不能为空或者0.")
    require(redisPassword != null,"redis集群密码不能为空.")

    // An explicit source.gather.day is used only when it is an Integer; any other type falls back
    // to the advance-day computation.
    val gatherAdvanceTime:Integer = if(params.containsKey("source.gather.day") && params.get("source.gather.day").isInstanceOf[Integer]){
      params.get("source.gather.day").asInstanceOf[Integer]
    }else{
      // 根据提前天数计算采集时间
      val gatherAdvanceDay = params.getOrDefault("source.advance.day",GatherKeys.GATHER_SOURCE_ADVANCE_DAY).asInstanceOf[Int]
      TimeUtil.getAdvanceDayTime(gatherAdvanceDay)
    }

    log.info(s"start load source data from redis. source.type$sourceType, redis host:${redisHost}, redis port:${redisPort}, redis password:******, redis db:${redisDB}, gather time:${gatherAdvanceTime}.")

    val redisSourceRdd = this.loadSourceRddFromRedis(redisHost,redisPort,redisPassword,redisDB,gatherAdvanceTime,rddPartitionNums,sparkSession)

    val structType = getStructFields()

    log.info(s"rdd:${redisSourceRdd.getNumPartitions}")

    sparkSession.createDataFrame(redisSourceRdd,structType)
  }

  /**
    * 从redis中获取原始的数据的RDD
    */
  def  loadSourceRddFromRedis(redisHost:String, redisPort:Int, redisPassword:String, redisDB:Int, day:Int, rddPartitionNums:Int, sparkSession: SparkSession):RDD[Row] = {
    val redisClient = new Jedis(redisHost,redisPort)
    try {
      // 验证
      redisClient.auth(redisPassword)
      // 选择数据
      redisClient.select(redisDB)

      // 筛选符合条件的key, 取出key的第一段作为车辆id
      val pattern=s"*${GatherKeys.GATHER_SOURCE_REDIS_KEY_DELIMITER}${day}${GatherKeys.GATHER_SOURCE_REDIS_KEY_DELIMITER}${GatherKeys.GATHER_SOURCE_TABLE_ABBREVIATION}"
      log.info(s"Redis筛选keys: ${pattern}")
      // KEYS scans the whole selected database for names ending in delimiter, day, delimiter,
      // table abbreviation, so only keys for that day and table come back.
      val keys = redisClient.keys(pattern)
      log.info(s"Redis数据库:${redisDB}，需要聚集车辆共${keys.size()}台.")

      // The first segment becomes the vehicle id. Because the mapping stays a Set, two matching
      // keys that share a first segment collapse into one entry. The empty string is a placeholder
      // value that turns each id into a key-value pair.
      val keysTransform = keys.asScala.map(_.split(GatherKeys.GATHER_SOURCE_REDIS_KEY_DELIMITER)).filter(_.length>=1).map(array => (array.head,"")).toArray

      // partitionBy works only on pairs, which is why the placeholder exists. The single starting
      // partition is redistributed by a BalancePartitioner built from rddPartitionNums, and each
      // row holds the day first and the id second, matching the schema's field order.
      sparkSession.sparkContext.parallelize(keysTransform,1).partitionBy(new BalancePartitioner(rddPartitionNums)).map(vdId=>RowFactory.create(day.asInstanceOf[Integer],vdId._1))
      // The keys were already copied into the driver-side array, so the client can close.
    } finally redisClient.close()
  }

}
