/*
 * Deletes HBase snapshots whose names end in an eight-digit date older than a cutoff, then
 * unpersists cached RDDs and yields no records. load sets time from params before deleteSnap runs,
 * because deleteSnap builds its cutoff from that field.
 */
package com.zw.service.source.newapi

import java.util

import com.redislabs.provider.redis._
import com.zw.api.newapi.SourceNewAPI
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.entity.Positional
import org.apache.hadoop.hbase.HBaseConfiguration
import org.apache.hadoop.hbase.client.ConnectionFactory
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.{Encoder, Encoders, SparkSession}
import org.joda.time.DateTime
import org.slf4j.LoggerFactory
import java.util.regex.Pattern

import scala.collection.JavaConverters._
import scala.reflect.ClassTag

class DeleteSnapSource extends SourceNewAPI[Positional] {
  implicit def kryoEncoder[A](implicit ct: ClassTag[A]): Encoder[A] = Encoders.kryo[A](ct)

  private val log = LoggerFactory.getLogger(getClass)

  override val sourceChinese: String = "删除运行时间7天之前的快照"

  var rContext:RedisContext = _
  var time:DateTime = _

  override def load(ss: SparkSession, params: util.Map[String, Object]): RDD[(util.UUID, (Iterable[Positional], MonitorInfo))] = {
    time = initTime(params)
    val hconf = HBaseConfiguration.create()
    hconf.set("hbase.zookeeper.quorum", params.get("hbase.zookeeper.quorum").toString)
    hconf.set("zookeeper.znode.parent", "/hbase-unsecure")
    deleteSnap(hconf)
    // This removes every RDD that the Spark context has persisted, not only RDDs created here.
    ss.sparkContext.getPersistentRDDs.foreach{rdd =>
      rdd._2.unpersist()
    }
    ss.sparkContext.emptyRDD
  }

  def deleteSnap(conf: org.apache.hadoop.conf.Configuration) = {
    val connection = ConnectionFactory.createConnection(conf)
    val admin = connection.getAdmin()
    // matches() must cover the whole name: "snap." first, then anything, then an underscore and
    // exactly eight trailing digits, which group(1) captures.
    val pattern = Pattern.compile("snap[.].*_(\\d{8})")
    // Only snapshots dated more than 7 days before the run day are deleted.
    val limit = time.minusDays(7).toString("yyyyMMdd")
    admin.listSnapshots(pattern).asScala.map(_.getName).filter { name =>
      val m = pattern.matcher(name)
      // Comparing strings works because both sides are fixed-width yyyyMMdd digits, so lexical
      // order equals date order. A snapshot dated exactly on the limit day is kept.
      m.matches() && m.group(1) < limit
    }.foreach { name =>
      admin.deleteSnapshot(name)
      log.info(s"删除snaphost:$name")
    }
    admin.close()
    connection.close()
  }
}
