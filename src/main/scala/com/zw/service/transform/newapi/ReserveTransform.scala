/*
 * Groups vehicle position points by their truncated coordinates and left-joins them with rows of
 * the POSITION_INFO HBase table to attach province and city, alongside helpers that
 * reverse-geocode coordinates through the AMap web service. open stores the parameter map and
 * namespaces SINK_TABLE_NAME, and createRedisConn sets up RedisUtil from the same kind of map.
 * process flattens each monitor's points, keys them by (longitude, latitude), joins them with
 * HBase rows keyed the same way and returns null. The geocoding path runs from searchInGaoDeBatch
 * to one batch request per 40 points, and drops to one request per point when a batch fails.
 */
package com.zw.service.transform.newapi

import java.net.URLEncoder
import java.util.UUID

import org.apache.commons.httpclient.HttpClient
import org.apache.commons.httpclient.methods.GetMethod
import org.apache.commons.lang3.math.NumberUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.client.Put
import org.apache.hadoop.hbase.client.Result
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession
import org.apache.spark.storage.StorageLevel
import org.slf4j.LoggerFactory

import com.alibaba.fastjson.JSON
import com.zw.api.newapi.TransformNewAPI
import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.PhType
import com.zw.service.entity.PositionInfoEntity
import com.zw.service.entity.Positional
import com.zw.service.util.PhTypeUtil
import com.zw.service.util.RedisUtil

@deprecated
class ReserveTransform extends TransformNewAPI[Positional] {

  override var params: java.util.Map[String, Object] = null
  override var transformChinese: String = _

  /**
   * Derives a Kryo-based Spark Encoder for any type that has a ClassTag, so Datasets can hold
   * classes without a built-in encoder; because it is implicit, it is picked up wherever this
   * class needs an Encoder.
   */
  implicit def kryoEncoder[A](implicit ct: reflect.ClassTag[A]) =
    org.apache.spark.sql.Encoders.kryo[A](ct)

  /**
   * Column qualifiers are held as byte arrays, and getBytes encodes them with the platform default
   * charset.
   */
  val COLUMN_PLATE_NUMBER = "PLATE_NUMBER".getBytes()
  val COLUMN_GPS_MILE = "GPS_MILE".getBytes()
  val COLUMN_TRAVEL_TIME = "TRAVEL_TIME".getBytes()
  val COLUMN_DOWN_TIME = "DOWN_TIME".getBytes()
  val COLUMN_OVER_SPEED_TIMES = "OVER_SPEED_TIMES".getBytes()
  val COLUMN_TRAVEL_TIMES = "TRAVEL_TIMES".getBytes()
  val COLUMN_ALARM_TIMES = "ALARM_TIMES".getBytes()
  val COLUMN_NIGHT_TRAVEL_MILE = "NIGHT_TRAVEL_MILE".getBytes()
  val COLUMN_FIRST_DATA_TIME = "FIRST_DATA_TIME".getBytes()
  val ONLINE_DURATION = "ONLINE_DURATION".getBytes()
  val ONLINE_COUNT = "ONLINE_COUNT".getBytes()
  val COLUMN_TRAVEL_MILE = "TRAVEL_MILE".getBytes()
  val COLUMN_DOWN_MILE = "DOWN_MILE".getBytes()
  val COLUMN_DOWN_TIMES = "DOWN_TIMES".getBytes()

  // 写入明细hbase表名前缀
  override var SINK_TABLE_NAME: String = "INTEGRATED_STATISTICS_"
  // 离线时长阈值
  private val OFF_LINE_DURATION: Long = 300L

  private val log = LoggerFactory.getLogger(this.getClass)

  /**
   * A null, blank or default namespace leaves the table name alone, while a namespace such as ns
   * gives ns:INTEGRATED_STATISTICS_; each call adds the prefix again.
   */
  override def open(params: java.util.Map[String, Object]): Unit = {
    this.params = params
    // 配置了非默认命名空间时,表名加上命名空间前缀
    val namespace = params.getOrDefault(GatherKeys.HBASE_NAME_SPACE, "").asInstanceOf[String]
    if (namespace != null && !namespace.trim.equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT) && namespace.trim != "") {
      SINK_TABLE_NAME = namespace + ":" + SINK_TABLE_NAME
    }
  }

  override def close(): Unit = {

  }

  /**
   * All three Redis settings are required, and a missing one fails with IllegalArgumentException
   * before RedisUtil is touched; the configuration is set before the pool for the host is created.
   */
  def createRedisConn(params: java.util.Map[String, Object]): Unit = {
    val redistHost = params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String];
    val redistPass = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String];
    val host: String = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    require(redistHost != null, s"参数:redis.hosts不能为空.")
    require(redistPass != null, s"参数:redis.password不能为空.")
    require(host != "" && host != null, s"参数:redis.host不能为空")
    RedisUtil.initConf(redistHost, redistPass, host)
    RedisUtil.poolInit(host)
  }

  /**
   * 指标计算
   */
  override def process(positonalRDD: RDD[(UUID, (Iterable[Positional], MonitorInfo))], params: java.util.Map[String, Object]): (RDD[Put], String) = {
    // Points whose longitude or latitude is zero or less, or does not parse (NumberUtils.toFloat
    // then gives 0), are dropped before BigDecimal sees them; the rest are cut so that 116.4789
    // becomes 116.47, and are grouped as (UUID, vtime) pairs into 500 partitions.
    val sparkSession = SparkSession.builder().getOrCreate()
 
    // (经度,维度)作为新的key
    
    val pointsByCoordinate: RDD[((Float, Float), Iterable[(UUID, Long)])] = positonalRDD.flatMapValues(_._1).filter(r => NumberUtils.toFloat(r._2.getLongtitude) > 0 && NumberUtils.toFloat(r._2.getLatitude) > 0)
    // Coordinates cut to two decimals, whatever decimals they have.
    .map(r => ((new java.math.BigDecimal(r._2.getLongtitude).setScale(2, java.math.RoundingMode.DOWN).floatValue,
        new java.math.BigDecimal(r._2.getLatitude).setScale(2, java.math.RoundingMode.DOWN).floatValue),(r._1,r._2.getVtime))).groupByKey(500)
    // Copies the Hadoop configuration so the scan settings below stay off the SparkContext's
    // shared configuration.
    val conf: Configuration = new Configuration(sparkSession.sparkContext.hadoopConfiguration)
    // 设置查询的表名
    val nameSpaceHbase: String =
      // Unlike open, this needs the namespace parameter to be present; the default namespace reads
      // the bare POSITION_INFO table, and any other value such as ns reads ns:POSITION_INFO.
      if (params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String].equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT)) {
        ""
      } else {
        params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String] + ":";
      }
    val positionInfoTableNameHbase: String = nameSpaceHbase + "POSITION_INFO";
    conf.set(TableInputFormat.INPUT_TABLE, positionInfoTableNameHbase)
    // Scan settings: blocks read are not cached on the region servers, each Result holds at most 4
    // cells, and 1000 rows are fetched per scanner round trip.
    conf.set(TableInputFormat.SCAN_CACHEBLOCKS, "false")
    conf.set(TableInputFormat.SCAN_BATCHSIZE, "4")
    conf.set(TableInputFormat.SCAN_CACHEDROWS, "1000")
    // Each HBase row becomes ((lon, lat), (province, city)), decoded by PhTypeUtil as FLOAT and
    // VARCHAR.
    val posInfo = sparkSession.sparkContext.newAPIHadoopRDD(conf, classOf[TableInputFormat],
      classOf[ImmutableBytesWritable],
      classOf[Result]).map(r => {
        // Values come from column family "0"; only rows whose float (lon, lat) equals a key in pointsByCoordinate
        // exactly will match in the join below.
        val lon:Float = PhTypeUtil.toObject(r._2.getValue("0".getBytes(),"LONGTITUDE".getBytes()), PhType.FLOAT).asInstanceOf[Float]
        val lat:Float = PhTypeUtil.toObject(r._2.getValue("0".getBytes(),"LATITUDE".getBytes()), PhType.FLOAT).asInstanceOf[Float]
        val city:String = PhTypeUtil.toObject(r._2.getValue("0".getBytes(),"CITY".getBytes()), PhType.VARCHAR).asInstanceOf[String]
        val prov:String = PhTypeUtil.toObject(r._2.getValue("0".getBytes(),"PROVINCE".getBytes()), PhType.VARCHAR).asInstanceOf[String]
        ((lon,lat),(prov,city))
      })
      // Every coordinate key from pointsByCoordinate is kept, and keys with no POSITION_INFO row get None; the
      // result is spread over 500 partitions and persisted to disk only.
      pointsByCoordinate.leftOuterJoin(posInfo,500).persist(StorageLevel.DISK_ONLY)
    null
  }

  /**
   * 根据经纬度查询高德地图
   */
  private def searchInGaoDeBatch(key: String, lonlac: Array[(Float, Float)], httpClient: HttpClient): Array[((Float, Float), String, String)] = {
    // 批量请求异常只记录一次日志
    var logInitialization = false

    // Splits the points into groups of 40, one request each, so 95 points give groups of 40, 40
    // and 15; the results keep the input order because each group's answers come back in list
    // order.
    lonlac.grouped(40).flatMap[((Float, Float), String, String)] { list =>
      // Each group becomes one URL-encoded string of lon,lat pairs joined by a pipe, so the comma
      // and the pipe are sent as %2C and %7C.
      val locparas = URLEncoder.encode(list.map(r => r._1 + "," + r._2).mkString("|"), "utf-8")
      val urlNotGo = "http://restapi.amap.com/v3/geocode/regeo?key=" + key + "&batch=true&location=" + locparas

      // 批量
      var batch: Array[PositionInfoEntity] = new Array[PositionInfoEntity](0)
      try {
        // An exception leaves batch as the empty array, which the size check below sends to
        // per-point requests; only the first such exception in this call is logged.
        batch = sendHttpToGaoDeBatch(key, urlNotGo, list.toList, httpClient)
      } catch {
        case e: Exception =>
          if (!logInitialization) {
            log.error("send http to gaode exception. " + urlNotGo, e)
            logInitialization = true
          }
      }
      // 失败: no answer, or not one entry per point of the group
      if (batch == null || batch.size != list.size) {
        // 逐个请求
        list.map { i =>
          val urlsingle = "http://restapi.amap.com/v3/geocode/regeo?key=" + key + "&location=" + i._1 + "," + i._2 + ""

          val pie = sendHttpToGaoDeSingle(key, urlsingle, i, httpClient)
          // A point without an answer has no city or province.
          if (pie == null) (i, null, null) else (i, pie.getCity, pie.getProvince)
        }
      } else {
        // Pairs each answer with its point by position, which relies on the batch response listing
        // its results in request order.
        batch.indices.map(i => (list(i), batch(i).getCity, batch(i).getProvince))
      }
    }.toArray
  }

  /**
   * 请求高德地图获取经纬度对应的位置信息
   */
  private def sendHttpToGaoDeSingle(key: String, urlNotGo: String, lonlat: (Float, Float), client: HttpClient): PositionInfoEntity = {
    val getMethod = new GetMethod(urlNotGo)

    // 发送请求
    client.executeMethod(getMethod)
    // 获取状态码
    val state: Int = getMethod.getStatusCode
    // 获取返回数据
    if (state != 200) {
      // A non-200 status yields null, which searchInGaoDeBatch turns into a point with null city
      // and province.
      return null
    }
    val address: String = getMethod.getResponseBodyAsString

    val addJson = JSON.parseObject(address).getJSONObject("regeocode")

    // The entity is built from the whole response body string together with the requested
    // coordinates.
    new PositionInfoEntity(address, lonlat._1, lonlat._2)
  }

  /**
   * 请求高德地图获取经纬度对应的位置信息
   */
  private def sendHttpToGaoDeBatch(key: String, urlNotGo: String, lonlat: List[(Float, Float)], client: HttpClient): Array[PositionInfoEntity] = {
    val getMethod = new GetMethod(urlNotGo)

    // 发送请求
    client.executeMethod(getMethod)
    // 获取状态码
    val state: Int = getMethod.getStatusCode
    // 获取返回数据
    if (state != 200) {
      // A non-200 status returns null, which searchInGaoDeBatch treats like a batch of the wrong
      // size and answers with per-point requests.
      return null
    }
    val address: String = getMethod.getResponseBodyAsString

    // Entry i of the returned array belongs to lonlat(i).
    val positionInfoEntityList = getPositionInfoEntityBatch(address, lonlat)
    positionInfoEntityList.toArray
  }

  /**
   * 获取PositionInfoEntity集合
   */
  def getPositionInfoEntityBatch(address: String, locList: List[(Float, Float)]): List[PositionInfoEntity] = {

    var list: List[PositionInfoEntity] = List()

    // A body without a regeocodes array gives null here, so size() below throws;
    // searchInGaoDeBatch catches that and falls back to per-point requests.
    val jsonArray = JSON.parseObject(address).getJSONArray("regeocodes")

    // Results are appended, so the returned list runs in response order, entry i built with
    // locList(i); a response with more entries than locList throws IndexOutOfBoundsException.
    for (i <- 0 to jsonArray.size() - 1) {
      list = list :+ new PositionInfoEntity(jsonArray.getJSONObject(i), locList(i)._1, locList(i)._2)
    }

    list
  }
}
