/*
 * Loads the source data for an HBase table migration. It reads the ZooKeeper quorum and a
 * source-to-target table mapping from the parameter map, rejects missing or empty values, and
 * confirms that every source and target table exists. Only then does it build the Row RDD and wrap
 * it in a Dataset. Because validation runs first, a bad mapping fails before any Spark read work
 * is created. The companion object holds the parameter key for the mapping.
 */
package com.zw.service.source

import java.util

import com.zw.conf.GatherKeys
import com.zw.service.conf.ConfKeys
import com.zw.util.HbaseHelper
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.hbase.client.Scan
import org.apache.hadoop.hbase.protobuf.ProtobufUtil
import org.apache.hadoop.hbase.{HBaseConfiguration, TableNotFoundException}
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{DataFrame, Encoders, Row, SparkSession}
import org.slf4j.{Logger, LoggerFactory}

class MigrationSource extends AbstractSource {

  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  override def load(sparkSession: SparkSession, params: util.Map[String, Object]): DataFrame = {

    // 源表数据zookeeper地址
    val zk = params.get(GatherKeys.HBASE_ZOOKEEPER_QUORUM).asInstanceOf[String]
    // 源表名称与 新表名称对应关系
    val tableMapping = params.get(MigrationSource.TABLE_NAME_MAPPING).asInstanceOf[util.HashMap[String, Object]]

    // `require` throws IllegalArgumentException when either parameter is absent. A wrongly typed
    // value fails earlier, in the cast above.
    require(zk != null, s"zookeeper信息不能为空，请配置${GatherKeys.HBASE_ZOOKEEPER_QUORUM}")
    require(tableMapping != null, s"缺少表映射参数，请配置${MigrationSource.TABLE_NAME_MAPPING}")

    // A present but empty mapping is a separate case and throws a plain Exception.
    tableMapping.size() < 1 match {
      case true => throw new Exception(s"参数${MigrationSource.TABLE_NAME_MAPPING}, 至少包含一组对应关系。")
      case _ => // nothing
    }

    // 校验表名是否存在
    validateTableExist(tableMapping, zk)

    log.info(s"start load data from hbase. ${GatherKeys.HBASE_ZOOKEEPER_QUORUM}:${zk}, source table mapping:${tableMapping}.")

    // create hbase rdd
    val hbaseSourceRdd = readRddFromHbase(tableMapping, zk, sparkSession)
    log.info(s"rdd:${hbaseSourceRdd.getNumPartitions}")

    // transform rdd to dataFrame
    val rowEncoder = Encoders.kryo[Row]
    // The Kryo encoder serializes each Row into a single binary column, so the resulting schema
    // does not expose the Row's fields.
    sparkSession.createDataset(hbaseSourceRdd)(rowEncoder)

  }

  /**
    * 读取hbase数据，目前返回空RDD
    */
  private def readRddFromHbase(tableMapping: util.Map[String, Object], zk: String, sparkSession: SparkSession): RDD[Row] = {

    sparkSession.sparkContext.emptyRDD[Row]
  }

  /**
    * 创建hbase配置
    */
  private def createHbaseConf(tableName: String, zk: String): Configuration = {
    // Starts from the HBase defaults found on the classpath, then overrides the quorum and znode
    // parent.
    val conf = HBaseConfiguration.create()

    val scan = new Scan
    scan.addFamily(ConfKeys.COLUMN_FAMILY)
    scan.setCacheBlocks(false)
    val proto = ProtobufUtil.toScan(scan)
    java.util.Base64.getEncoder.encodeToString(proto.toByteArray)

    //设置zooKeeper集群地址
    conf.set(GatherKeys.HBASE_ZOOKEEPER_QUORUM, zk)
    // The znode parent is a fixed GatherKeys value, not a caller parameter.
    conf.set(GatherKeys.ZOOKEEPER_ZNODE_PARENT, GatherKeys.ZOOKEEPER_ZNODE_PARENT_VALUE)
    conf
  }

  /**
    * 校验原表和目标表是否在hbase中存在
    */
  private def validateTableExist(tableMapping: util.Map[String, Object], zk: String): Unit = {
    // The existence check connects with HbaseHelper's default znode parent.
    val hbaseUtil = new HbaseHelper(zk, HbaseHelper.ZOOKEEPER_ZNODE_PARENT_DEFAULT)

    import scala.collection.JavaConverters._
    for (oriTable <- tableMapping.keySet().asScala) {
      // Each value must be a non-null String, otherwise IllegalArgumentException. Names are
      // trimmed before lookup, so {"a " -> " b"} checks tables "a" and "b".
      if (tableMapping.get(oriTable) != null && tableMapping.get(oriTable).isInstanceOf[String]) {
        // 原表存在
        hbaseUtil.tableExist(oriTable.trim()) match {
          case true => // 目标表存在
            val sinkTable = tableMapping.get(oriTable).asInstanceOf[String].trim()
            hbaseUtil.tableExist(sinkTable) match {
              case false => throw new TableNotFoundException(s"${sinkTable} not exist in hbase.")
              case _ =>
            }
          // The source table is checked first, and the target is checked only when the source
          // exists.
          case false => throw new TableNotFoundException(s"${oriTable} not exist in hbase.")
        }
      } else {
        throw new IllegalArgumentException(s"The value corresponding to the key:${oriTable} must be String.")
      }
    }
  }

}

/**
 * Serializable, so closures that reference the key constant can be shipped to executors.
 */
object MigrationSource extends Serializable {
  /**
    * 原表与目标表对应关系
    * <p>
    * key:原表名， value : 现表名
    */
  val TABLE_NAME_MAPPING: String = "table.mapping"

}
