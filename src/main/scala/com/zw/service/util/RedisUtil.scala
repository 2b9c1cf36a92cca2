/*
 * Holds one JedisPool per JVM. createRedisConn checks the three params, records hosts and
 * password, and builds the pool for the chosen node; later calls keep the first pool. Every read
 * or delete borrows a connection, selects the db, runs, then returns it, so the pool must exist
 * first or withJedis fails on null. Batched reads queue commands in a pipeline and read the
 * responses only after sync.
 */
package com.zw.service.util

import java.util

import com.zw.conf.GatherKeys
import redis.clients.jedis.{Jedis, JedisPool, JedisPoolConfig, Pipeline, Response, ScanParams}

import scala.collection.JavaConverters._

/**
  * redis连接池：每个JVM只建一次，executor中可重复调用initConf/poolInit
  */
object RedisUtil {

  private val DEFAULT_PORT = 6379
  private val TIMEOUT = 10000

  @volatile private var hosts: String = _
  @volatile private var password: String = _
  @volatile private var pool: JedisPool = _

  /**
    * @param hosts    逗号分隔的 host[:port]
    * @param password 密码
    * @param host     使用的节点
    */
  def initConf(hosts: String, password: String, host: String): Unit = synchronized {
    // Once a pool exists, new settings are ignored; nothing here resets the pool.
    if (pool == null) {
      this.hosts = hosts
      this.password = password
    }
  }

  def poolInit(host: String): Unit = synchronized {
    if (pool == null) {
      val (name, port) = hostAndPort(host)
      // A blank password becomes null, so Jedis sends no AUTH.
      val poolPassword = if (password == null || password.isEmpty) null else password
      pool = new JedisPool(new JedisPoolConfig, name, port, TIMEOUT, poolPassword)
    }
  }

  def createRedisConn(params: util.Map[String, Object]): Unit = {
    val redisHosts = params.get(GatherKeys.REDIS_HOSTS).asInstanceOf[String]
    val redisPass = params.get(GatherKeys.REDIS_PWD).asInstanceOf[String]
    val host = params.get(GatherKeys.REDIS_HOST).asInstanceOf[String]
    require(redisHosts != null, "参数:redis.hosts不能为空.")
    require(redisPass != null, "参数:redis.password不能为空.")
    require(host != null && host != "", "参数:redis.host不能为空")
    initConf(redisHosts, redisPass, host)
    poolInit(host)
  }

  /**
    * 批量HGETALL，返回的键为redis键最后一个':'之后的id
    */
  def getHash(keys: util.List[String], db: Int): util.Map[String, Response[util.Map[String, String]]] = {
    withJedis(db) { jedis =>
      val pipeline = jedis.pipelined()
      val result = new util.HashMap[String, Response[util.Map[String, String]]]()
      // The result key is the text after the last ':', or the whole key when there is none. If two
      // keys share the same tail, only the later response is kept.
      keys.asScala.foreach(key => result.put(key.substring(key.lastIndexOf(':') + 1), pipeline.hgetAll(key)))
      pipeline.sync()
      result
    }
  }

  /**
    * 匹配pattern的所有hash，键为完整的redis键
    */
  def hGetAll(pattern: String, db: Int): util.Map[String, util.Map[String, String]] = getAll(pattern, db)(_.hgetAll(_))

  /**
    * 匹配pattern的所有字符串值
    */
  def sGetAll(pattern: String, db: Int): util.Map[String, String] = getAll(pattern, db)(_.get(_))

  /**
    * 以pipeline读取匹配pattern的所有键，键为完整的redis键
    */
  private def getAll[T](pattern: String, db: Int)(get: (Pipeline, String) => Response[T]): util.Map[String, T] = {
    withJedis(db) { jedis =>
      val pipeline = jedis.pipelined()
      // Responses can only be read after sync, hence the two passes.
      val responses = scanKeys(jedis, pattern).map(key => key -> get(pipeline, key))
      pipeline.sync()
      val result = new util.HashMap[String, T]()
      responses.foreach { case (key, response) => result.put(key, response.get()) }
      result
    }
  }

  def delSet(keys: util.Set[String], db: Int): Unit = {
    if (keys != null && !keys.isEmpty) {
      // DEL needs at least one key, hence the empty check above.
      withJedis(db)(_.del(keys.asScala.toSeq: _*))
    }
  }

  private def scanKeys(jedis: Jedis, pattern: String): Seq[String] = {
    // COUNT is only a per-step hint. SCAN may return a key more than once, and the LinkedHashSet
    // removes repeats while keeping order.
    val params = new ScanParams().`match`(pattern).count(1000)
    val keys = new util.LinkedHashSet[String]()
    var cursor = ScanParams.SCAN_POINTER_START
    do {
      val scan = jedis.scan(cursor, params)
      keys.addAll(scan.getResult)
      // The loop ends when the server returns cursor "0" again.
      cursor = scan.getCursor
    } while (cursor != ScanParams.SCAN_POINTER_START)
    keys.asScala.toSeq
  }

  private def withJedis[R](db: Int)(f: Jedis => R): R = {
    val jedis = pool.getResource
    try {
      // select runs on every borrow, so each call works on its own db whatever the connection used
      // before.
      jedis.select(db)
      f(jedis)
    } finally {
      jedis.close()
    }
  }

  /**
    * host自带端口时用之，否则取hosts中同名节点的端口，默认6379
    */
  private def hostAndPort(host: String): (String, Int) = {
    // Example: host "b" with hosts "a:7000,b:7001" gives ("b", 7001). Host "b:7002" matches its
    // own entry first and gives 7002. With no match, the port falls back to 6379.
    val entries = (host +: Option(hosts).map(_.split(",").toSeq).getOrElse(Seq.empty)).map(_.trim)
    val name = host.split(":")(0).trim
    val port = entries.collectFirst { case e if e.split(":")(0) == name && e.contains(":") => e.split(":")(1).toInt }
    (name, port.getOrElse(DEFAULT_PORT))
  }
}
