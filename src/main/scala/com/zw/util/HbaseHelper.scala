/*
 * Wraps one HBase connection and one BufferedMutator per table. The connection and mutators are
 * transient, so a deserialized copy on an executor starts with neither, and getConnection builds
 * them on first use from the quorum, the znode parent and the extra settings. Puts are buffered
 * and reach HBase on flush or close. close drops both, so the next call reconnects.
 */
package com.zw.util

import java.util.concurrent.ConcurrentHashMap

import com.zw.conf.GatherKeys
import org.apache.hadoop.hbase.client._
import org.apache.hadoop.hbase.{HBaseConfiguration, TableName}

import scala.collection.JavaConverters._
import scala.collection.mutable

/**
  * HBase访问：连接在第一次使用时创建；写入经各表的BufferedMutator缓冲，flush/close时提交
  */
class HbaseHelper(zookeeperQuorum: String, znodeParent: String, nameSpace: String) extends Serializable {

  def this(zookeeperQuorum: String, znodeParent: String) = this(zookeeperQuorum, znodeParent, GatherKeys.HBASE_NAME_SPACE_DEFAULT)

  private val configurations = mutable.LinkedHashMap[String, String]()
  @transient private var connection: Connection = _
  @transient private var mutators: ConcurrentHashMap[TableName, BufferedMutator] = _

  /**
    * 设置连接参数；已有连接时关闭，下次使用时按新参数重建
    */
  def setConfigurations(key: String, value: String): Unit = synchronized {
    configurations.put(key, value)
    // Closing the mutators flushes their buffered puts first, so pending writes are sent before
    // the settings change.
    if (connection != null) close()
  }

  def scan(tableName: String, scan: Scan): ResultScanner = getConnection.getTable(qualify(nameSpace, tableName)).getScanner(scan)

  def tableExist(tableName: String): Boolean = tableExist(nameSpace, tableName)

  def tableExist(nameSpace: String, tableName: String): Boolean = {
    val admin = getConnection.getAdmin
    try admin.tableExists(qualify(nameSpace, tableName)) finally admin.close()
  }

  def put(tableName: String, put: Put): Unit = getMutator(tableName).mutate(put)

  def put(tableName: String, puts: java.util.List[Put]): Unit = getMutator(tableName).mutate(puts)

  def flush(): Unit = synchronized {
    if (mutators != null) mutators.values().asScala.foreach(_.flush())
  }

  def close(): Unit = synchronized {
    if (mutators != null) mutators.values().asScala.foreach(_.close())
    // Mutators are closed before the connection they were made from.
    mutators = null
    if (connection != null) connection.close()
    connection = null
  }

  private def getMutator(tableName: String): BufferedMutator = synchronized {
    // Called for its effect: it makes sure mutators is a map tied to a live connection.
    getConnection
    mutators.computeIfAbsent(qualify(nameSpace, tableName), t => connection.getBufferedMutator(t))
  }

  private def getConnection: Connection = synchronized {
    if (connection == null || connection.isClosed) {
      val conf = HBaseConfiguration.create()
      conf.set(GatherKeys.HBASE_ZOOKEEPER_QUORUM, zookeeperQuorum)
      conf.set(GatherKeys.ZOOKEEPER_ZNODE_PARENT, znodeParent)
      // Applied after the base keys, so entries set through setConfigurations override the quorum
      // and znode parent.
      configurations.foreach { case (k, v) => conf.set(k, v) }
      connection = ConnectionFactory.createConnection(conf)
      // A new connection starts an empty mutator map; mutators from a closed connection are never
      // reused.
      mutators = new ConcurrentHashMap[TableName, BufferedMutator]()
    }
    connection
  }

  /**
    * 表名已带命名空间或命名空间为default时原样使用
    */
  private def qualify(nameSpace: String, tableName: String): TableName = {
    // Example: namespace ns and table T give ns:T, while "x:T" is used as is.
    if (tableName.contains(":") || nameSpace == null || nameSpace == GatherKeys.HBASE_NAME_SPACE_DEFAULT) TableName.valueOf(tableName)
    else TableName.valueOf(nameSpace, tableName)
  }
}

object HbaseHelper {
  val ZOOKEEPER_ZNODE_PARENT_DEFAULT: String = GatherKeys.ZOOKEEPER_ZNODE_PARENT_VALUE
}
