package com.zw

import java.io.FileInputStream
import java.sql.{Connection, DriverManager, PreparedStatement}
import java.util.{Properties, UUID}

import com.zw.schedule.FlowChartManage
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.table.TableHelper
import com.zw.util.{HbaseHelper, ParseJson, StaticFunc}
import org.apache.hadoop.hbase.HBaseConfiguration
import org.apache.hadoop.hbase.client.ConnectionFactory
import org.joda.time.DateTime
import org.json.JSONObject
import redis.clients.jedis.Jedis

import scala.collection.JavaConverters._

/**
  * The local services of scripts/services-start.sh, reached with the settings of conf/gather.properties,
  * and the vehicle fixture every job test shares.
  *
  * SourceUtils caches the monitor configs on first use, so the fixture writes all of them before any
  * job runs. A persisted positional RDD is reused per day within the session, so each test class
  * works on a day of its own (source.advance.day), within last month or this one.
  */
object Services {

  lazy val props: Properties = {
    val props = new Properties()
    val in = new FileInputStream(StaticFunc.getFilePath("gather.properties"))
    try props.load(in) finally in.close()
    props
  }

  /** The params a task gets from conf/gather.properties plus the typed redis.port, for calling a util directly. */
  def params(extra: (String, AnyRef)*): java.util.Map[String, AnyRef] = {
    val params = new java.util.HashMap[String, AnyRef]()
    props.asScala.foreach { case (k, v) => params.put(k, v) }
    params.put("redis.port", Int.box(6379))
    extra.foreach { case (k, v) => params.put(k, v) }
    params
  }

  /** Local midnight advance days before today: the day of a task with that source.advance.day. */
  def day(advance: Int): DateTime = new DateTime().plusDays(-advance).withTimeAtStartOfDay()

  /**
    * Two vehicles in two organisations and regions, bound (bindType 1), and one unbound vehicle; V4, bound in a third
    * organisation and region 1, has no plate colour.
    */
  val V1: UUID = UUID.fromString("00000000-0000-0000-0000-0000000000a1")
  val V2: UUID = UUID.fromString("00000000-0000-0000-0000-0000000000a2")
  val UNBOUND: UUID = UUID.fromString("00000000-0000-0000-0000-0000000000a3")
  val V4: UUID = UUID.fromString("00000000-0000-0000-0000-0000000000a4")
  val ORG1 = "00000000-0000-0000-0000-0000000000b1"
  val ORG2 = "00000000-0000-0000-0000-0000000000b2"
  val ORG4 = "00000000-0000-0000-0000-0000000000b4"

  lazy val fixture: Unit = {
    TableHelper.main(Array())
    redis(10) { jedis =>
      def config(id: UUID, name: String, org: String, orgName: String, region: Int, bindType: String, plateColor: Option[String] = Some("2")): Unit =
        jedis.hset("MONITOR:INFO:" + id, (plateColor.map("plateColor" -> _) ++ Map("id" -> id.toString, "name" -> name, "bindType" -> bindType,
          "groupName" -> "分组1", "vehicleTypeName" -> "货车", "monitorType" -> "0",
          "professionalNames" -> "张三", "orgId" -> org, "orgName" -> orgName, "isStart" -> "1",
          "provinceId" -> "51", "cityId" -> "5101", "province" -> "四川省", "city" -> "成都市", "county" -> "武侯区",
          "deviceNumber" -> ("D" + name), "terminalManufacturer" -> "T1", "deviceType" -> "1", "terminalType" -> "TT",
          "monitorRegionId" -> region.toString, "monitorRegionName" -> ("区域" + region), "orgRegionId" -> region.toString,
          "orgRegionName" -> ("区域" + region), "orgMail" -> "org@localhost", "sendMail" -> "1", "operation" -> "营运")).toMap.asJava)
      config(V1, "川A00001", ORG1, "企业1", 1, "1")
      config(V2, "川A00002", ORG2, "企业2", 2, "1")
      config(UNBOUND, "川A00003", ORG1, "企业1", 1, "0")
      config(V4, "川A00004", ORG4, "企业4", 1, "1", plateColor = None)
    }
    mysql("DELETE FROM zw_m_config")
    Seq(V1 -> 1, V2 -> 0, UNBOUND -> 1, V4 -> 1).foreach { case (id, access) =>
      mysql("INSERT INTO zw_m_config (id, vehicle_id, access_network, flag) VALUES (?, ?, ?, 1)", id.toString, id.toString, access)
    }
  }

  /** An HBase client connection to the local stand-in, shared by the tests and closed with the JVM. */
  lazy val hbase: org.apache.hadoop.hbase.client.Connection = {
    val conf = HBaseConfiguration.create()
    conf.set("hbase.zookeeper.quorum", props.getProperty("hbase.zookeeper.quorum"))
    conf.set("zookeeper.znode.parent", HbaseHelper.ZOOKEEPER_ZNODE_PARENT_DEFAULT)
    ConnectionFactory.createConnection(conf)
  }

  def redis[R](db: Int)(f: Jedis => R): R = {
    val jedis = new Jedis(props.getProperty("redis.host"), 6379)
    try {
      jedis.auth(props.getProperty("redis.password"))
      jedis.select(db)
      f(jedis)
    } finally jedis.close()
  }

  private def bind(statement: PreparedStatement, args: Seq[Any]): PreparedStatement = {
    args.zipWithIndex.foreach {
      case (null, i) => statement.setObject(i + 1, null)
      case (b: Array[Byte], i) => statement.setBytes(i + 1, b)
      case (v, i) => statement.setObject(i + 1, v)
    }
    statement
  }

  private def withConnection[R](connect: => Connection)(f: Connection => R): R = {
    val connection = connect
    try f(connection) finally connection.close()
  }

  private def mysqlConnection = DriverManager.getConnection(props.getProperty("mysql.url"),
    props.getProperty("mysql.username"), props.getProperty("mysql.password"))

  private def phoenixConnection = SourceUtils.createPhoenixConn(props.getProperty("phoenix.url"), props.getProperty("hbase.name.space"))

  private def rows(connection: Connection, sql: String, args: Seq[Any]): List[Map[String, AnyRef]] = {
    val resultSet = bind(connection.prepareStatement(sql), args).executeQuery()
    val meta = resultSet.getMetaData
    Iterator.continually(resultSet).takeWhile(_.next())
      .map(r => (1 to meta.getColumnCount).map(i => meta.getColumnLabel(i).toUpperCase -> r.getObject(i)).toMap).toList
  }

  def mysql(sql: String, args: Any*): Unit = withConnection(mysqlConnection)(c => bind(c.prepareStatement(sql), args).executeUpdate())

  def mysqlQuery(sql: String, args: Any*): List[Map[String, AnyRef]] = withConnection(mysqlConnection)(rows(_, sql, args))

  def phoenix(sql: String, args: Any*): Unit = withConnection(phoenixConnection) { c =>
    bind(c.prepareStatement(sql), args).executeUpdate()
    c.commit()
  }

  /** UPSERT of one row, e.g. upsert("POSITIONAL", "VEHICLE_ID" -> bytes, "VTIME" -> 1700000000L, ...). */
  def upsert(table: String, columns: (String, Any)*): Unit =
    phoenix(s"UPSERT INTO $table (${columns.map(_._1).mkString(", ")}) VALUES (${columns.map(_ => "?").mkString(", ")})",
      columns.map(_._2): _*)

  def phoenixQuery(sql: String, args: Any*): List[Map[String, AnyRef]] = withConnection(phoenixConnection)(rows(_, sql, args))

  /**
    * Runs one task as GatherServer does: conf/gather.properties, then the graph params (the typed
    * redis.port and the given ones), through ParseJson and FlowChartManage.
    */
  def run(source: String, sink: String, params: String, transforms: String*): Unit = {
    fixture
    val transform = transforms.map("\"" + _ + "\"").mkString("[", ",", "]")
    val json = new JSONObject(
      s"""{"name": "test", "version": "1", "params": {"redis.port": 6379, $params},
         | "jobs": [{"name": "job", "tasks": [{"name": "task", "source": "$source", "transform": $transform, "sink": "$sink"}]}]}""".stripMargin)
    ParseJson.validationJson(json)
    val manage = new FlowChartManage()
    manage.join(manage.assemble(props, json), TestSpark.session)
  }
}
