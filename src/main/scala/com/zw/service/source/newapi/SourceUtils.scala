/*
 * Loads the source data for Spark jobs: ids from Redis key patterns and a monthly HBase status
 * table, organisation lists and counts from Redis hashes, monitor metadata from Redis and MySQL,
 * last positions and last platform connections from Redis, and positional data joined with alarm
 * data. Most methods read Redis, MySQL and HBase settings by key from a shared params map, so
 * callers must fill those keys first. HBase reads build a Scan, serialize it with
 * convertScanToString and hand it to TableInputFormat inside a Configuration prepared by
 * setHbaseCommonParam. The Redis-based monitor RDD, the last-position map and the MySQL pool are
 * cached in object fields after their first load, so later calls in the same JVM reuse them
 * whatever params they pass.
 */
package com.zw.service.source.newapi

import java.sql.{DriverManager, SQLException}
import java.util
import java.util.regex.Pattern
import java.util.{Properties, UUID}
import javax.sql.DataSource

import com.alibaba.druid.pool.DruidDataSourceFactory
import com.redislabs.provider.redis._
import com.zw.conf.GatherKeys
import com.zw.conf.GatherKeys._
import com.zw.service.conf.ConfKeys
import com.zw.service.entity.{PhType, PlatformConnectInfo}
import com.zw.service.util.{CommonUtil, PhTypeUtil, RedisUtil}
import com.zw.platform.domain.basicinfo.{LastPositionalInfo, MonitorInfo}
import com.zw.platform.util.common.{UuidUtils, VehicleUtil}
import com.zw.util.TimeUtil
import org.apache.commons.lang3.StringUtils
import org.apache.commons.lang3.time.DateUtils
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.TableName
import org.apache.hadoop.hbase.client.{Admin, Connection, ConnectionFactory, Scan}
import org.apache.hadoop.hbase.io.ImmutableBytesWritable
import org.apache.hadoop.hbase.mapreduce.TableInputFormat
import org.apache.hadoop.hbase.protobuf.ProtobufUtil
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.SparkContext
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.apache.spark.storage.StorageLevel
import org.joda.time.DateTime
import org.json.JSONObject
import org.slf4j.{Logger, LoggerFactory}
import scala.collection.JavaConversions._
import scala.reflect._

object SourceUtils {
  private val log: Logger = LoggerFactory.getLogger(getClass)

  /**
   * Prefix of the monthly status tables; loadVcidsFromHBase puts the namespace prefix in front and
   * appends yyyyMM, so namespace dev gives dev:GATHER_STATUS_yyyyMM.
   */
  val tableGatherStatusPre = "GATHER_STATUS_"

  /**
    * 连接MYSQL的连接对象
    */
  private var mysqlConn: DataSource = _

  /**
    * 构建monitorID与企业ID关系的RDD
    */
  private var monitorRDD: RDD[(UUID, MonitorInfo)] = _

  /**
   * Filled on the first getLastPositionalMap call and returned unchanged afterwards; null until
   * then.
   */
  private var lastPositionalMap: Map[String, LastPositionalInfo] = _

  /**
   * Holds the result of the latest getLastPlatConnect call; each call reloads it from Redis and
   * replaces it.
   */
  private var lastPlatConnectMap: Map[String, PlatformConnectInfo] = _

  /**
    * 从redis和hbase获取UUID，并合并去重
    */
  def loadVcid(sparkSession: SparkSession,
               params: java.util.Map[String, AnyRef]): RDD[String] = {
    // The flag defaults to false, so ids come from Redis alone unless READ_VCID_FROM_HBASE is set
    // to true in params.
    if (params.getOrDefault(READ_VCID_FROM_HBASE, false.asInstanceOf[java.lang.Boolean])
      .asInstanceOf[Boolean]) {
      // An id found in both sources would appear twice in the union, so distinct() removes
      // duplicates, at the cost of a shuffle.
      SourceUtils
        .loadVcidsFromHBase(sparkSession, params)
        .union(SourceUtils.loadVcidsFromRedis(sparkSession, params))
        .distinct()
    } else {
      SourceUtils.loadVcidsFromRedis(sparkSession, params)
    }
  }

  /**
    * 从redis获取一个月内所有企业ID
    */
  def loadOrgIdsFromRedis(sparkSession: SparkSession,
                          params: java.util.Map[String, AnyRef]): RDD[String] = {
    val sc = SparkContext.getOrCreate()
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    val port = params.get(GatherKeys.REDIS_PORT).asInstanceOf[Int]
    val pw = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val db = 9
    // The month comes from CommonUtil.getTime(params), so a gather time in month yyyy-MM reads the
    // hash yyyy-MM_org_child_uuid_list from Redis database 9.
    val month = CommonUtil.getTime(params).toString("yyyy-MM")
    val pattern = month + "_org_child_uuid_list"
    val rConf =
      new RedisConfig(RedisEndpoint(host = host, port = port, auth = pw, dbNum = db, timeout = 20000))
    val rContext = new RedisContext(sc)
    // Only the field names of the hash are returned, one element per field; the values are
    // dropped.
    rContext.fromRedisHash(pattern)(rConf).map(t => t._1)
  }

  /**
    * 从redis获取企业下监控对象数
    */
  def loadOrgMonitorCntFromRedis(sparkSession: SparkSession,
                                 params: java.util.Map[String, AnyRef]): RDD[(String, String)] = {
    val sc = SparkContext.getOrCreate()
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    val port = params.get(GatherKeys.REDIS_PORT).asInstanceOf[Int]
    val pw = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val db = 9
    val month = CommonUtil.getTime(params).toString("yyyy-MM")
    val pattern = month + "_org_vehicle_num"
    val rConf =
      new RedisConfig(RedisEndpoint(host = host, port = port, auth = pw, dbNum = db, timeout = 20000))
    val rContext = new RedisContext(sc)
    // Returns the field and value pairs of the month's _org_vehicle_num hash unchanged, both as
    // strings; turning values into numbers is left to callers.
    rContext.fromRedisHash(pattern)(rConf)
  }

  /**
    * 从redis获取vId
    */
  def loadVcidsFromRedis(sparkSession: SparkSession,
                         params: java.util.Map[String, AnyRef]): RDD[String] = {
    val sc = SparkContext.getOrCreate()
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    val port = params.get(GatherKeys.REDIS_PORT).asInstanceOf[Int]
    val pw = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val db = 1
    // An Integer SOURCE_GATHER_DAY in params wins; absence or any other type falls back to a day
    // derived from SOURCE_ADVANCE_DAY, which defaults to GATHER_SOURCE_ADVANCE_DAY.
    val day = if (params.containsKey(SOURCE_GATHER_DAY)
      && params.get(SOURCE_GATHER_DAY).isInstanceOf[Integer]) {
      params.get(SOURCE_GATHER_DAY).asInstanceOf[Integer]
    } else {
      val gatherAdvanceDay =
        params.getOrDefault(SOURCE_ADVANCE_DAY, GATHER_SOURCE_ADVANCE_DAY).asInstanceOf[Int]
      TimeUtil.getAdvanceDayTime(gatherAdvanceDay)
    }

    // Matches keys shaped as id, D, day, D, abbreviation, where D is
    // GATHER_SOURCE_REDIS_KEY_DELIMITER; the leading * lets any id match, and the split below
    // keeps only the part before the first D.
    val pattern = "*" + GATHER_SOURCE_REDIS_KEY_DELIMITER +
      day + GATHER_SOURCE_REDIS_KEY_DELIMITER +
      GATHER_SOURCE_TABLE_ABBREVIATION
    val rConf =
      new RedisConfig(RedisEndpoint(host = host, port = port, auth = pw, dbNum = db, timeout = 20000))
    val rContext = new RedisContext(sc)
    // The ids are persisted to disk only, so reuse (for example in the union in loadVcid) does not
    // rescan Redis; setName labels the RDD in the Spark UI.
    rContext
      .fromRedisKeyPattern(pattern)(rConf)
      .map(k => k.split(GATHER_SOURCE_REDIS_KEY_DELIMITER).head)
      .persist(StorageLevel.DISK_ONLY)
      .setName("UUID_REDIS")

  }

  /**
    * 从提前天数对应那天的状态数据里获取vId
    */
  def loadVcidsFromHBase(ss: SparkSession,
                         params: java.util.Map[String, AnyRef]): RDD[String] = {
    // 环境命名空间前缀
    val nameSpaceHbase: String = getHbaseNameSpacePrefix(params)
    // Start of the day SOURCE_ADVANCE_DAY days before now: roundFloorCopy on dayOfYear truncates
    // to midnight in the default zone. With 1 this is yesterday's midnight; a missing key casts to
    // 0 and selects today.
    val time = new DateTime()
      .plusDays(-1 * params.get(SOURCE_ADVANCE_DAY).asInstanceOf[Int])
      .dayOfYear()
      .roundFloorCopy()
    val startTime = time.getMillis

    // Exclusive upper bound one day later, so the scan covers one calendar day; the table month is
    // taken from the start day.
    val endTime = time.plusDays(1).getMillis
    // Copies Spark's Hadoop configuration so the table and scan settings set below stay out of the
    // shared one.
    val conf = new Configuration(ss.sparkContext.hadoopConfiguration)
    setHbaseCommonParam(conf)
    // 带环境命名空间的按月状态表
    conf.set(TableInputFormat.INPUT_TABLE, nameSpaceHbase + tableGatherStatusPre + time.toString("yyyyMM"))

    val scan = new Scan()
    scan.setCacheBlocks(false)
    // At most 2 cells per Result and 2000 rows per RPC, capped at 10 MiB (10485760 bytes) per
    // response, with the block cache bypassed.
    scan.setBatch(2)
    scan.setCaching(2000)
    scan.setMaxResultSize(10485760)

    // Both bounds are a zero byte followed by the time in seconds encoded as BIGINT, so only rows
    // with that prefix and a time in [startTime, endTime) are returned; dividing by 1000 turns
    // millis into seconds.
    scan.setStartRow(
      Bytes.add(Array[Byte](0.toByte), PhTypeUtil.toBytes(startTime / 1000, PhType.BIGINT))
    )
    scan.setStopRow(
      Bytes.add(Array[Byte](0.toByte), PhTypeUtil.toBytes(endTime / 1000, PhType.BIGINT))
    )
    // Only the STATUS column of family 0 is fetched; the id is read from the row key, not from the
    // cell.
    scan.addColumn("0".getBytes, "STATUS".getBytes);
    val scanStr = convertScanToString(scan)
    conf.set(TableInputFormat.SCAN, scanStr)
    ss.sparkContext
      .newAPIHadoopRDD(
        conf,
        classOf[TableInputFormat],
        classOf[ImmutableBytesWritable],
        classOf[org.apache.hadoop.hbase.client.Result]
      )
      .map(
        r => {
          // The id is taken from bytes 9 through 24 of the row key, sixteen bytes, which UuidUtils
          // turns into a UUID string.
          UuidUtils.getUUIDFromBytes(r._2.getRow.slice(9, 25)).toString
        }
      )
      .persist(StorageLevel.DISK_ONLY)
      .setName("UUID_HBASE")
  }

  def getHbaseTableNameWithNameSpace(params: java.util.Map[String, AnyRef],
                                     tableName: String): String = {
    // Namespace dev and table T give dev:T; with the default namespace the table name is returned
    // as is.
    getHbaseNameSpacePrefix(params) + tableName
  }

  /**
   * HBASE_NAME_SPACE must be present in params, because equalsIgnoreCase is called on it directly;
   * the comparison with the default ignores case.
   */
  def getHbaseNameSpacePrefix(params: java.util.Map[String, AnyRef]): String = {
    // 默认命名空间时不加前缀
    if (params.get(GatherKeys.HBASE_NAME_SPACE)
      .asInstanceOf[String]
      .equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT)) {
      ""
    } else {
      params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String] + ":"
    }
  }
  def getHbaseTableNameDot(params: java.util.Map[String, AnyRef],
                                     tableName: String): String = {
    // Same as getHbaseTableNameWithNameSpace but joined with a dot, so dev and T give dev.T.
    getHbaseNameWithDot(params) + tableName
  }

  def getHbaseNameWithDot(params: java.util.Map[String, AnyRef]): String = {
    // 默认命名空间时不加前缀
    if (params.get(GatherKeys.HBASE_NAME_SPACE)
      .asInstanceOf[String]
      .equalsIgnoreCase(GatherKeys.HBASE_NAME_SPACE_DEFAULT)) {
      ""
    } else {
      params.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String] + "."
    }
  }

  /**
    * 将scan转换为string
    */
  def convertScanToString(scan: Scan): String = {
    // TableInputFormat reads its SCAN property as the Base64 form of a protobuf Scan, so every
    // scan handed to it goes through here.
    val proto = ProtobufUtil.toScan(scan)
    java.util.Base64.getEncoder.encodeToString(proto.toByteArray)
  }

  def setHbaseCommonParam(conf: Configuration): Unit = {
    // All timeouts are 600000 ms, ten minutes, for RPCs, client operations, scanner leases and the
    // Phoenix query settings; client IPC connections come from a round-robin pool of 10.
    conf.set("hbase.rpc.timeout", "600000")
    conf.set("hbase.client.operation.timeout", "600000")
    conf.set("hbase.client.scanner.timeout.period", "600000")
    conf.set("phoenix.query.timeoutMs", "600000")
    conf.set("phoenix.query.keepAliveMs", "600000")
    conf.set("hbase.client.ipc.pool.type", "RoundRobinPool")
    conf.set("hbase.client.ipc.pool.size", "10")
  }
  /**
    * 构建monitorID与企业ID关系的RDD
    *
    * @return 构建monitorID与企业ID关系的RDD
    */
  def getMonitorRdd(): RDD[(UUID, MonitorInfo)] = monitorRDD

  /**
    * 构建monitorID与企业ID关系的RDD
    *
    * @return 构建monitorID与企业ID关系的RDD
    */
  def getMonitorRDD(params: java.util.Map[String, AnyRef], ss: SparkSession): RDD[(UUID, MonitorInfo)] = {
    // Built once per JVM: later calls return the cached RDD and ignore params and ss;
    // getMonitorRdd returns null until this has run.
    if (null == monitorRDD) {

      val sql = new StringBuilder
      // Spark's JDBC reader accepts a parenthesised subquery with an alias, here t, in place of a
      // table name.
      sql ++= "(SELECT c.vehicle_id monitorId,c.access_network accessNetwork FROM zw_m_config c WHERE c.flag = 1)t"

      val jdbcProp = SourceUtils.initMysqlProp(params)
      val mysqlUrl = params.get("mysql.url").asInstanceOf[String]

      val mysqlDF = SparkSession.builder().getOrCreate().sqlContext.read.jdbc(mysqlUrl, sql.toString(), jdbcProp)
      // Collected to the driver as monitorId to accessNetwork, and toMap keeps the last pair for a
      // repeated id. The Dataset map needs an Encoder, which kryoEncoder below supplies.
      val accessMap = mysqlDF.map(res => {
        val id = res.getAs[String]("monitorId")
        val accessNetwork = res.getAs[Int]("accessNetwork")
        (id, accessNetwork)
      }).collect().toMap

      // Every hash under MONITOR_CONFIG_INFO keys is read into the driver; each value is a field
      // map whose names are the REDIS_10_ keys read below.
      val values = RedisUtil.hGetAll(ConfKeys.MONITOR_CONFIG_INFO + "*", 10)
        .asInstanceOf[util.Map[String, util.Map[String, String]]]

      val pattern = Pattern.compile(":")
      // Only entries whose bind-type field equals the string 1 are kept; all others are skipped.
      val result = values.toSeq
        .filter(k => k._2.get(ConfKeys.REDIS_10_BIND_TYPE) == "1")
        .map(r => {
        val monitorInfo = new MonitorInfo
        // Fields are copied only when present and not JSON null, so absent ones keep MonitorInfo's
        // defaults.
        val json = new JSONObject(r._2)
        if (!json.isNull(ConfKeys.REDIS_10_MONITOR_ID)) {
          monitorInfo.setMonitorId(json.getString(ConfKeys.REDIS_10_MONITOR_ID))
        }
        if (!json.isNull(ConfKeys.REDIS_10_MONITOR_NAME)) {
          monitorInfo.setMonitorName(json.getString(ConfKeys.REDIS_10_MONITOR_NAME))
        }
        if (!json.isNull(ConfKeys.REDIS_10_GROUP_NAME)) {
          monitorInfo.setAssignmentName(json.getString(ConfKeys.REDIS_10_GROUP_NAME))
        }
        if (!json.isNull(ConfKeys.REDIS_10_PLATE_COLOR)) {
          // The colour code is read as an int, stored as is and also turned into its name through
          // VehicleUtil.
          monitorInfo.setPlateColorName(VehicleUtil.getPlateColorStr(String.valueOf(json.getInt(ConfKeys.REDIS_10_PLATE_COLOR))))
          monitorInfo.setPlateColor(json.getInt(ConfKeys.REDIS_10_PLATE_COLOR))
        }
        if (!json.isNull(ConfKeys.REDIS_10_VEHICLE_TYPE_NAME)) {
          // Vehicle type prefers REDIS_10_VEHICLE_TYPE_NAME and falls back to REDIS_10_TYPE_NAME
          // only when the first is absent.
          monitorInfo.setVehicleType(json.getString(ConfKeys.REDIS_10_VEHICLE_TYPE_NAME))
        } else {
          if (!json.isNull(ConfKeys.REDIS_10_TYPE_NAME)) {
            monitorInfo.setVehicleType(json.getString(ConfKeys.REDIS_10_TYPE_NAME))
          }
        }
        if (!json.isNull(ConfKeys.REDIS_10_MONITOR_TYPE)) {
          monitorInfo.setMonitorType(json.getInt(ConfKeys.REDIS_10_MONITOR_TYPE))
        }
        if (!json.isNull(ConfKeys.REDIS_10_PROFESSIONAL_NAMES)) {
          monitorInfo.setProfessionalsName(json.getString(ConfKeys.REDIS_10_PROFESSIONAL_NAMES))
        }
        if (!json.isNull(ConfKeys.REDIS_10_ORG_ID)) {
          monitorInfo.setGroupId(json.getString(ConfKeys.REDIS_10_ORG_ID))
        }
        if (!json.isNull(ConfKeys.REDIS_10_ORG_NAME)) {
          monitorInfo.setGroupName(json.getString(ConfKeys.REDIS_10_ORG_NAME))
        }
        if (!json.isNull(ConfKeys.REDIS_10_IS_START)) {
          monitorInfo.setIsStart(json.getInt(ConfKeys.REDIS_10_IS_START))
        }
        // Access network comes from the MySQL map, so monitors without a flag = 1 config row keep
        // the default.
        if (accessMap.contains(monitorInfo.getMonitorId)) {
          monitorInfo.setAccessNetwork(accessMap(monitorInfo.getMonitorId))
        }

        // 从redis中获取省份地市
        if (!json.isNull(ConfKeys.REDIS_10_PROVINCE_ID)) {
          monitorInfo.setProvinceId(json.getString(ConfKeys.REDIS_10_PROVINCE_ID))
        }
        if (!json.isNull(ConfKeys.REDIS_10_CITY_ID)) {
          monitorInfo.setCityId(json.getString(ConfKeys.REDIS_10_CITY_ID))
        }
        if (!json.isNull(ConfKeys.REDIS_10_PROVINCE)) {
          monitorInfo.setProvince(json.getString(ConfKeys.REDIS_10_PROVINCE))
        }
        if (!json.isNull(ConfKeys.REDIS_10_CITY)) {
          monitorInfo.setCity(json.getString(ConfKeys.REDIS_10_CITY))
        }
        if (!json.isNull(ConfKeys.REDIS_10_COUNTY)) {
          monitorInfo.setCounty(json.getString(ConfKeys.REDIS_10_COUNTY))
        }
        if (!json.isNull(ConfKeys.REDIS_10_DEVICE_NUMBER)) {
          monitorInfo.setDeviceNumber(json.getString(ConfKeys.REDIS_10_DEVICE_NUMBER))
        }
        if (!json.isNull(ConfKeys.REDIS_10_TERMINAL_MANUFACTURER)) {
          monitorInfo.setTerminalManufacturer(json.getString(ConfKeys.REDIS_10_TERMINAL_MANUFACTURER))
        }
        if (!json.isNull(ConfKeys.REDIS_10_DEVICE_TYPE)) {
          monitorInfo.setDeviceType(json.getString(ConfKeys.REDIS_10_DEVICE_TYPE))
        }
        if (!json.isNull(ConfKeys.REDIS_10_TERMINAL_TYPE)) {
          monitorInfo.setTerminalType(json.getString(ConfKeys.REDIS_10_TERMINAL_TYPE))
        }
        if (!json.isNull(ConfKeys.REDIS_10_MONITOR_REGION_ID)) {
          monitorInfo.setMonitorRegionId(json.getInt(ConfKeys.REDIS_10_MONITOR_REGION_ID))
        }
        if (!json.isNull(ConfKeys.REDIS_10_MONITOR_REGION_NAME)) {
          monitorInfo.setMonitorRegionName(json.getString(ConfKeys.REDIS_10_MONITOR_REGION_NAME))
        }
        if (!json.isNull(ConfKeys.REDIS_10_ORG_REGION_ID)) {
          monitorInfo.setOrgRegionId(json.getInt(ConfKeys.REDIS_10_ORG_REGION_ID))
        }
        if (!json.isNull(ConfKeys.REDIS_10_ORG_REGION_NAME)) {
          monitorInfo.setOrgRegionName(json.getString(ConfKeys.REDIS_10_ORG_REGION_NAME))
        }
        if (!json.isNull(ConfKeys.REDIS_10_ORG_MAIL)) {
          monitorInfo.setOrgMail(json.getString(ConfKeys.REDIS_10_ORG_MAIL))
        }
        if (!json.isNull(ConfKeys.REDIS_10_SEND_MAIL)) {
          monitorInfo.setSendMail(json.getString(ConfKeys.REDIS_10_SEND_MAIL))
        }
        if (!json.isNull(ConfKeys.REDIS_10_OPERATION)) {
          monitorInfo.setOperation(json.getString(ConfKeys.REDIS_10_OPERATION))
        }
        (UUID.fromString(pattern.split(r._1).last), monitorInfo)
      })
      // Each id is the part of its Redis key after the last colon, parsed with UUID.fromString,
      // which throws IllegalArgumentException when that part is not a UUID. The list is
      // parallelized once and kept in monitorRDD.
      monitorRDD = ss.sparkContext.parallelize(result)
    }
    monitorRDD
  }

  def getLastPositionalMap(ss: SparkSession): Map[String, LastPositionalInfo] = {
    // Loaded once and then returned as is; values are read on the driver, parallelized and
    // collected back only to build the map.
    if (null == lastPositionalMap) {
      val values = RedisUtil.sGetAll("*"+ ConfKeys.MONITOR_LAST_LOCATION, 7)
      val result = values.toSeq.map(r => {
        val p = new LastPositionalInfo
        val json = new JSONObject(r._2)
        // Each value must hold data, data.msgBody and desc objects; getJSONObject throws when any
        // of them is missing.
        val data = json.getJSONObject("data")
        val desc = json.getJSONObject("desc")
        val msgBody = data.getJSONObject("msgBody")
        if (!desc.isNull(ConfKeys.REDIS_7_MONITOR_ID)) {
          p.setMonitorId(desc.getString(ConfKeys.REDIS_7_MONITOR_ID))
        }
        if (!msgBody.isNull(ConfKeys.REDIS_7_LONGITUDE)) {
          p.setLon(msgBody.getDouble(ConfKeys.REDIS_7_LONGITUDE))
        }
        if (!msgBody.isNull(ConfKeys.REDIS_7_LATITUDE)) {
          p.setLa(msgBody.getDouble(ConfKeys.REDIS_7_LATITUDE))
        }
        if (!msgBody.isNull(ConfKeys.REDIS_7_GPS_TIME)) {
          // The stored GPS time has a two-digit year, so 20 is prepended to fit yyyyMMddHHmmss: a
          // twelve-character yyMMddHHmmss value becomes fourteen and parses to epoch millis in the
          // default zone.
          val gpsTime: Long = DateUtils.parseDate("20" + msgBody.getString(ConfKeys.REDIS_7_GPS_TIME), "yyyyMMddHHmmss").getTime
          p.setGpsTime(gpsTime)
        }
        (p.getMonitorId, p)
      })
      // Keyed by monitor id, so entries with the same id collapse to one.
      lastPositionalMap = ss.sparkContext.parallelize(result).collectAsMap().toMap
    }
    lastPositionalMap
  }


  def getLastPlatConnect(params: java.util.Map[String, AnyRef],
                         rContext: RedisContext): Map[String, PlatformConnectInfo] = {
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    val port = params.get(GatherKeys.REDIS_PORT).asInstanceOf[Int]
    val pw = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    // Platform connection records are read from Redis database 12 through the caller's
    // RedisContext.
    val db = 12
    val rConf =
      new RedisConfig(RedisEndpoint(host = host, port = port, auth = pw, dbNum = db, timeout = 20000))
    // Reloaded on every call, unlike the other caches. Each record is keyed as
    // platformId_linkType, so platform p1 with link type 2 gives p1_2; records sharing a key
    // collapse to one in collectAsMap.
    lastPlatConnectMap = rContext
      .fromRedisKV(ConfKeys.LAST_PLAT_CONNECT + "*")(rConf)
      .map(r => {
        val connectInfo = new PlatformConnectInfo
        // Blank values skip parsing and yield an empty PlatformConnectInfo; a malformed value is
        // logged with its key and keeps the fields set before the failure.
        if (StringUtils.isNoneBlank(r._2)) {
          try {
            val json = new JSONObject(r._2)
            if (!json.isNull(ConfKeys.REDIS_12_LINK_TIME)) {
              connectInfo.setLinkTime(json.getLong(ConfKeys.REDIS_12_LINK_TIME))
            }
            if (!json.isNull(ConfKeys.REDIS_12_PLATFORM_ID)) {
              connectInfo.setPlatformId(json.getString(ConfKeys.REDIS_12_PLATFORM_ID))
            }
            if (!json.isNull(ConfKeys.REDIS_12_PLATFORM_NAME)) {
              connectInfo.setPlatformName(json.getString(ConfKeys.REDIS_12_PLATFORM_NAME))
            }
            if (!json.isNull(ConfKeys.REDIS_12_LINK_TYPE)) {
              connectInfo.setLinkType(json.getInt(ConfKeys.REDIS_12_LINK_TYPE))
            }
            if (!json.isNull(ConfKeys.REDIS_12_LINK_STATUS)) {
              connectInfo.setLinkStatus(json.getInt(ConfKeys.REDIS_12_LINK_STATUS))
            }
            if (!json.isNull(ConfKeys.REDIS_12_SOURCE_TYPE)) {
              connectInfo.setSourceType(json.getInt(ConfKeys.REDIS_12_SOURCE_TYPE))
            }
          }catch {
            case e : Exception => log.error(s"平台最后一次连接信息不完整，key:${r._1}", e)
          }
        }
        (connectInfo.getPlatformId + "_" + connectInfo.getLinkType, connectInfo)
      })
      .collectAsMap()
      .toMap
    lastPlatConnectMap
  }

  /**
    * 构建monitorID与企业ID关系的RDD
    *
    * @return 构建monitorID与企业ID关系的RDD
    */
  def getMysqlMonitorRDD(params: java.util.Map[String, AnyRef],
                         rContext: RedisContext): RDD[(UUID, MonitorInfo)] = {
    // Unlike getMonitorRDD, this rebuilds the RDD on every call and reads monitor details from
    // MySQL only.
    val jdbcProp = SourceUtils.initMysqlProp(params)
    val mysqlUrl = params.get("mysql.url").asInstanceOf[String]

    val sql = new StringBuilder
    // Inner joins drop monitors without an active vehicle, vehicle type or vehicle group row. Left
    // joins keep monitors with no assignment or professional, leaving those concatenated names
    // null. Only rows with flag = 1 take part.
    sql ++= "(SELECT DISTINCT c.monitor_type monitorType,vi.id,vi.brand,vi.plate_color plateColor,"
    sql ++= "vt.vehicle_type vehicleType,vt.vehicle_category vehicleCategoryId,vi.is_start isStart,vi.province, "
    // 去重
    sql ++= "GROUP_CONCAT(DISTINCT a.name SEPARATOR ',') AS assignmentName, "
    sql ++= "GROUP_CONCAT(DISTINCT pi.name SEPARATOR ',') AS professionalsName "
    sql ++= "FROM zw_m_config c "
    sql ++= "INNER JOIN zw_m_vehicle_info vi ON vi.id = c.vehicle_id AND vi.flag = 1 "
    sql ++= "INNER JOIN zw_m_vehicle_type vt ON vt.id = vi.vehicle_type AND vt.flag = 1 "
    sql ++= "INNER JOIN zw_c_vehicle_group vg ON vg.vehicle_id = vi.id AND vg.flag = 1 "
    sql ++= "LEFT JOIN zw_m_assignment_vehicle av ON av.vehicle_id = vi.id AND av.flag = 1 "
    sql ++= "LEFT JOIN zw_m_assignment a ON a.id = av.assignment_id AND a.flag = 1 "
    sql ++= "LEFT JOIN zw_m_config_professionals cp ON cp.config_id=c.id AND cp.flag = 1 "
    sql ++= "LEFT JOIN zw_m_professionals_info pi ON pi.id=cp.professionals_id AND pi.flag = 1 "
    // One row per monitor, its assignment and professional names concatenated.
    sql ++= "WHERE c.flag = 1 GROUP BY vi.id, c.monitor_type)t"

    val mysqlDF = SparkSession.builder().getOrCreate().sqlContext.read.jdbc(mysqlUrl, sql.toString(), jdbcProp)
    // Each row becomes a (UUID, MonitorInfo) pair; the UUID is rebuilt from the id string's bytes
    // by UuidUtils, and the pair is encoded with kryoEncoder before .rdd turns the Dataset into an
    // RDD.
    mysqlDF.map(res => {
      val monitorInfo = new MonitorInfo

      monitorInfo.setMonitorId(res.getAs[String]("id"))
      monitorInfo.setMonitorName(res.getAs[String]("brand"))

      monitorInfo.setVehicleCategoryId(res.getAs[String]("vehicleCategoryId"))
      monitorInfo.setIsStart(res.getAs[Int]("isStart"))
      monitorInfo.setMonitorType(res.getAs[Int]("monitorType"))
      monitorInfo.setPlateColor(res.getAs[Int]("plateColor"))
      monitorInfo.setProvince(res.getAs[String]("province"))

      // 从mysql中获取车辆类型
      monitorInfo.setVehicleType(res.getAs[String]("vehicleType"))
      monitorInfo.setAssignmentName(res.getAs[String]("assignmentName"))
      monitorInfo.setProfessionalsName(res.getAs[String]("professionalsName"))

      (UuidUtils.getUUIDFromBytes(UuidUtils.getBytesFromStr(monitorInfo.getMonitorId)), monitorInfo)
    }).rdd
  }

  /**
    * 获取当天的快照名称
    */
  def getSnapname(tableName: String): String = {
    // Uses today's date, not a gather date; colons from a namespace become dots, so dev:T gives
    // snap.dev.T_yyyyMMdd.
    val date = new DateTime().toString("yyyyMMdd")
    s"snap.${tableName}_$date".replace(":", ".")
  }

  /**
   * Same naming as getSnapname but for the day of the given time, so a caller can rebuild the name
   * for a past day.
   */
  def getCacheName(tableName: String, time: DateTime): String = {
    val date = time.toString("yyyyMMdd")
    s"snap.${tableName}_$date".replace(":", ".")
  }

  /**
    * 生成快照
    */
  def addSnapshot(snapName: String, tableName: String, conf: Configuration): Boolean = {
    // Returns true when the snapshot already exists or was just taken, false on any exception;
    // admin and connection are closed in either case.
    var connection: Connection = null
    var admin: Admin = null
    try {
      connection = ConnectionFactory.createConnection(conf)
      admin = connection.getAdmin

      // Only when no snapshot matches the name is a new one taken, so a second run on the same day
      // reuses the earlier snapshot.
      if (admin.listSnapshots(snapName).size() == 0) {
        admin.snapshot(snapName, TableName.valueOf(tableName))
        log.info(s"生成${tableName}快照${snapName}成功")
      } else {
        log.info(s"已存在快照${snapName}，跳过生成快照阶段")
      }
      true
    } catch {
      case e: Exception => {
        log.error(s"生成 sanpshot:${snapName},失败: ", e)
        false
      }
    } finally {
      if (admin != null) admin.close()
      if (connection != null) connection.close()
    }
  }

  /**
    * Whether the failure, or one of its causes, is MySQL's duplicate entry (error 1062): rows
    * already stored.
    */
  def isDuplicateKey(e: Throwable): Boolean = Iterator.iterate(e)(_.getCause).takeWhile(_ != null).exists {
    case s: SQLException => s.getErrorCode == 1062
    case _ => false
  }

  /**
    * 获取mysql的连接对象
    */
  def getMysqlConn(params: java.util.Map[String, AnyRef]): DataSource = {
    // Creates the Druid pool lazily on the first call; params passed on later calls are ignored.
    if (null == mysqlConn) {
      initMysqlConnection(params)
    }
    mysqlConn
  }

  /**
    * 初始化mysql的连接对象
    */
  def initMysqlConnection(params: java.util.Map[String, AnyRef]): Unit = {
    val jdbcUrl = params.get("mysql.url").asInstanceOf[String]
    // Fails with IllegalArgumentException when mysql.url is absent; username and password are
    // passed on as found in params.
    require(jdbcUrl != null, "参数:mysql.url主机不能为空.")
    log.info(s"start create mysql connection pool. phoenix.url:$jdbcUrl")
    val jdbcProp = new Properties()
    jdbcProp.put("driverClassName", GatherKeys.MYSQL_DRIVER)
    jdbcProp.put("url", params.get("mysql.url").asInstanceOf[String])
    jdbcProp.put("username", params.get("mysql.username").asInstanceOf[String])
    jdbcProp.put("password", params.get("mysql.password").asInstanceOf[String])
    //初始化连接大小
    jdbcProp.put("initialSize", "50")
    //连接池最大使用连接数量
    jdbcProp.put("maxActive", "300")
    //获取连接时等待超时的时间
    jdbcProp.put("maxWait", "3000")
    //连接池最大空闲
    jdbcProp.put("maxIdle", "6")
    //连接池最小空闲
    jdbcProp.put("minIdle", "3")
    mysqlConn = DruidDataSourceFactory.createDataSource(jdbcProp)
  }

  /**
    * 初始化mysql的连接属性
    */
  def initMysqlProp(params: java.util.Map[String, AnyRef]): Properties = {
    // User, password and driver are the property names Spark's JDBC reader expects; getMonitorRDD
    // and getMysqlMonitorRDD both use these properties.
    val properties = new Properties()
    properties.put("user", params.get("mysql.username").asInstanceOf[String])
    properties.put("password", params.get("mysql.password").asInstanceOf[String])
    properties.setProperty("driver", GatherKeys.MYSQL_DRIVER)
    properties
  }

  /**
    * 数据加载
    * 根据不同的加载方式所需不同的条件进行数据加载
    *
    * @param params 参数集合
    */
  def getUnionData(ss: SparkSession, params: java.util.Map[String, AnyRef]): RDD[(UUID, ((Iterable[com.zw.service.entity.Positional], MonitorInfo), Option[(Iterable[com.zw.service.entity.AlarmSourceEntity], MonitorInfo)]))] = {
    // 默认从HBase加载数据, DATA_LOAD_TYPE为 2 时 ，从HFILE 加载数据
    val loadType = params.getOrDefault(DATA_LOAD_TYPE, Integer.valueOf(1)).asInstanceOf[Int]
    import SourceUtils.kryoEncoder

    // Both branches left-outer-join the positional RDD with the alarm RDD by UUID, so every
    // positional key is kept and alarms are None where absent; any load type other than 2 reads
    // HBase tables.
    if (loadType == 2) {
      // 从Hbase HFile加载数据
      val positionalLoad = new PositionalDataFromHfile
      val positionalRdd = positionalLoad.load(ss, params)
      val alarmLoad = new AlarmDataFromHfile
      // 加载HFile数据
      val alarmRdd = alarmLoad.load(ss, params)
      positionalRdd.leftOuterJoin(alarmRdd)
    } else {
      // 从 Hbase表加载数据
      val positionalLoad = new PositionalHbaseSourceNewAPIBatch
      val positionalRdd = positionalLoad.load(ss, params)
      val alarmLoad = new AlarmHbaseSourceNewAPIBatch
      val alarmRdd = alarmLoad.load(ss, params)
      positionalRdd.leftOuterJoin(alarmRdd)
    }
  }

  /**
    * 以rowKey范围的形式获取给定时间段（天）的单天数据
    */
  def getDayScan(bytesStart: Array[Byte], bytesEnd: Array[Byte]): Scan = {
    // Row-range form of getTimeScan: the start row is included, the stop row excluded, with up to
    // 30 cells per Result.
    val scan = new Scan()
    scan.setStartRow(bytesStart)
    scan.setStopRow(bytesEnd)
    scan.setCacheBlocks(false)
    scan.setCaching(2000)
    scan.setBatch(30)
    scan.setMaxResultSize(10485760)
    scan
  }

  /**
    * 以时间范围的形式获取给定时间段（天）的单天数据
    */
  def getTimeScan(startTime: Long, endTime: Long): Scan = {
    val scan = new Scan()
    // HBase time ranges are [startTime, endTime), so cells stamped exactly at endTime are left
    // out.
    scan.setTimeRange(startTime, endTime)
    scan.setCacheBlocks(false)
    scan.setCaching(2000)
    scan.setBatch(30)
    scan.setMaxResultSize(10485760)
    scan
  }

  /**
    * 获取单天数据扫描配置对象
    */
  def getHBaseScanConf(ss: SparkSession, params: java.util.Map[String, AnyRef], time: DateTime, inputTable: String): Configuration = {
    // Covers one day starting at time, filtered by cell timestamp rather than row key; passing a
    // midnight gives that midnight up to the next one.
    val dayConf = new Configuration(ss.sparkContext.hadoopConfiguration)
    SourceUtils.setHbaseCommonParam(dayConf)
    val startTime = time.getMillis
    val endTime = time.plusDays(1).getMillis
    val scan = SourceUtils.getTimeScan(startTime, endTime)
    // 调时间范围API
    val scanStr = SourceUtils.convertScanToString(scan)
    dayConf.set(TableInputFormat.SCAN, scanStr)
    // 带环境命名空间的表名
    val dayInputTable: String = SourceUtils.getHbaseTableNameWithNameSpace(params, inputTable)
    dayConf.set(TableInputFormat.INPUT_TABLE, dayInputTable)
    dayConf
  }

  /**
    * 获取数据扫描配置对象
    */
  def getHBaseScanConfSimple(ss: SparkSession, scanStr: String): Configuration = {
    // Sets only the scan, so the caller must still set TableInputFormat.INPUT_TABLE before
    // reading.
    val conf = new Configuration(ss.sparkContext.hadoopConfiguration)
    SourceUtils.setHbaseCommonParam(conf)
    conf.set(TableInputFormat.SCAN, scanStr)
    conf
  }

  /**
   * Implicit Encoder for any type with a ClassTag, storing whole objects with Kryo in one binary
   * column; this is what lets the Dataset map calls above encode tuples and MonitorInfo.
   */
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  /**
    * 创建phoenix连接
    * @param phoenixUrl  phoenix的链接地址
    */
  def createPhoenixConn(phoenixUrl: String, nameSpace: String): java.sql.Connection = {
    // Loads PHOENIX_DRIVER so DriverManager can find it; each call opens a new connection, which
    // the caller must close.
    require(phoenixUrl != null, "参数:phoenix.url主机不能为空.")
    log.info(s"start create phoenix connection pool. phoenix.url:${phoenixUrl}")
    Class.forName(PHOENIX_DRIVER)

    // 获取连接参数
    var namePlaceFlag = GatherKeys.HBASE_NAME_SPACE_CLOSE
    val properties = new Properties()
    // Any namespace other than the default turns on both Phoenix namespace-mapping properties,
    // while the default keeps them off; this check is case-sensitive, unlike
    // getHbaseNameSpacePrefix.
    if (!GatherKeys.HBASE_NAME_SPACE_DEFAULT.equals(nameSpace)) {
      namePlaceFlag = GatherKeys.HBASE_NAME_SPACE_OPEN
    }
    properties.setProperty("phoenix.schema.isNamespaceMappingEnabled", namePlaceFlag)
    properties.setProperty("phoenix.schema.mapSystemTablesToNamespace", namePlaceFlag)
    DriverManager.getConnection(phoenixUrl, properties)
  }
}
