/*
 * Builds a DataFrame of (fill time, vehicle id) rows from two backfill times whose vehicles are
 * stored in Redis sets. load checks the connection parameters, and getFillTime stores both times
 * in instance fields. loadSourceRddFromRedis then reads the set for each time, merges the pairs
 * and repartitions them with BalancePartitioner. The schema comes from getStructFields.
 */
package com.zw.service.source

import java.text.{DateFormat, SimpleDateFormat}
import java.util.Calendar

import com.zw.conf.GatherKeys
import com.zw.service.parition.BalancePartitioner
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Row, RowFactory, SparkSession}
import org.slf4j.LoggerFactory
import redis.clients.jedis.Jedis

import scala.collection.JavaConverters._

class SupplementaryDataRedisSource extends AbstractSource {
  lazy private val dateFormat: DateFormat = new SimpleDateFormat("yyyy-MM-dd")

  private val RESOURCE_SINGLE = "single"

  private val RESOURCE_MULTI = "multi"

  private val log = LoggerFactory.getLogger(this.getClass)

  /**
   * These fields are written by getFillTime inside load and read right after it, so they hold the
   * values of the most recent load call.
   */
  private var fillOneTime: Integer = _

  private var fillTwoTime: Integer = _

  override def load(sparkSession: SparkSession, params: java.util.Map[String, Object]): DataFrame = {
    val redisHost = params.get("redis.host").asInstanceOf[String]
    val redisPort = params.get("redis.port").asInstanceOf[Int]
    val redisPassword = params.get("redis.password").asInstanceOf[String]
    val redisDB = params.getOrDefault("redis.db", GatherKeys.GATHER_SOURCE_REDIS_DEFAULT_DB).asInstanceOf[Int]
    val rddPartitionNums = params.getOrDefault("rdd.partition.num", GatherKeys.GATHER_SOURCE_RDD_PARTITION_NUM).asInstanceOf[Int]
    val sourceType = params.getOrDefault("source.type", RESOURCE_SINGLE).asInstanceOf[String]

    require(redisHost != null, "redis集群主机不能为空.")
    require(redisPort != 0, "redis集群端口不能为空或者0.")
    require(redisPassword != null, "redis集群密码不能为空")
    // This must run before the log line and the load call, because both read the two fields it
    // sets.
    getFillTime(params)
    log.info(s"start load source data from redis. source.type$sourceType, redis host:$redisHost, redis port:$redisPort, redis password:******, redis db:$redisDB, gather time:$fillOneTime,$fillTwoTime.")

    val redisSourceRdd = this.loadSourceRddFromRedis(redisHost, redisPort, redisPassword, redisDB, rddPartitionNums, sparkSession, fillOneTime, fillTwoTime)

    val structType = getStructFields()

    sparkSession.createDataFrame(redisSourceRdd, structType)
  }

  private def getFillTime(params: java.util.Map[String, Object]): Unit = {
    fillOneTime = params.get("fill.one.time").asInstanceOf[Integer]
    fillTwoTime = params.get("fill.two.time").asInstanceOf[Integer]
    // Each absent time takes its default.
    if (fillOneTime == null || fillTwoTime == null) {
      val date = Calendar.getInstance()
      date.set(Calendar.HOUR_OF_DAY, 0)
      date.set(Calendar.MINUTE, 0)
      date.set(Calendar.SECOND, 0)
      date.add(Calendar.DATE, -2)
      // Milliseconds are never reset on the Calendar, but the integer division by 1000 truncates
      // them away.
      if (fillOneTime == null) fillOneTime = (date.getTime.getTime / 1000).toInt
      date.add(Calendar.DATE, -1)
      if (fillTwoTime == null) fillTwoTime = (date.getTime.getTime / 1000).toInt
    }
  }

  /**
    * 从redis中获取原始的数据的RDD
    */
  def loadSourceRddFromRedis(redisHost: String, redisPort: Int, redisPassword: String, redisDB: Int, rddPartitionNums: Int, sparkSession: SparkSession, fillOneTime: Int, fillTwoTime: Int): RDD[Row] = {
    val redisClient = new Jedis(redisHost, redisPort)
    try {
      // 验证
      redisClient.auth(redisPassword)
      // 选择数据
      redisClient.select(redisDB)

      // 读取两个补数时间对应的车辆集合
      val fillOneSet = redisClient.smembers("supplement_" + fillOneTime)
      val fillTwoSet = redisClient.smembers("supplement_" + fillTwoTime)
      var fillOnelist=List[(String, Int)]()
      var fillTwolist=List[(String, Int)]()
      // A null or empty set leaves its list empty, so either time may contribute no vehicles.
      if(fillOneSet !=null && !fillOneSet.isEmpty){
        fillOnelist= fillOneSet.asScala.map(vcId => (vcId, fillOneTime)).toList
      }
      if(fillTwoSet !=null && !fillTwoSet.isEmpty){
        fillTwolist= fillTwoSet.asScala.map(vcId => (vcId, fillTwoTime)).toList
      }
      // The second time's pairs come first. Nothing is deduplicated, so a vehicle in both sets
      // produces two rows, one per time.
      val fillTransform = fillTwolist ++: fillOnelist
      log.info(s"Redis数据库:${redisDB}，需要聚集车辆共${fillTransform.size}台.")
      val fillRdd = sparkSession.sparkContext.parallelize(fillTransform, 1)
      // The vehicle id is the partitioning key, and each row puts the fill time first and the
      // vehicle id second.
      fillRdd.partitionBy(new BalancePartitioner(rddPartitionNums)).map(vdId => RowFactory.create(vdId._2.asInstanceOf[Integer], vdId._1))
    } finally redisClient.close()
  }
}
