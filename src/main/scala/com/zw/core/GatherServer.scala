/*
 * Drives one gather run: load gather.properties, read the data-flow JSON with comments and blank
 * lines removed, apply key=value arguments as overrides, build a Kryo-serializing Spark session,
 * then let FlowChartManage assemble the graph and join it. run and testRun each time one call to
 * running. The session is stopped whether the run succeeds or fails.
 */
package com.zw.core

import java.io.{BufferedInputStream, FileInputStream}
import java.util.Properties

import com.zw.conf.GatherKeys
import com.zw.schedule.FlowChartManage
import com.zw.service.util.DevOpsUtil
import com.zw.util.{ParseJson, StaticFunc, TimeUtil}
import org.apache.spark.SparkConf
import org.apache.spark.sql.SparkSession
import org.slf4j.LoggerFactory

import scala.io.Source

/**
  * 数据采集的入口类
  */
class GatherServer {
  private val DEFAULT_NAME = "zwkj"
  private val DEFAULT_DATA_FLOW_JSON_NAME = "gather.json"
  private val log = LoggerFactory.getLogger(this.getClass)
  /**
   * Set by running and then changed by argument overrides; stays null until running is called.
   */
  private var props: Properties = _

  /**
    * 初始化配置目录
    *
    * @param thisPath
    */
  def this(thisPath: String) {
    this()
    // Sets the user.dir property that loadProps prints as the current path.
    System.setProperty("user.dir", thisPath)
  }

  /**
    * 启动集成程序
    *
    * @param args
    */
  def run(args: Array[String]): Unit = {

    val startTime = System.currentTimeMillis()

    running(args, false)
    val endTime = System.currentTimeMillis()

    log.info(s"Program time consuming:${TimeUtil.timeMillisToString(endTime - startTime)}")
  }

  /**
    * 本地模式启动程序
    *
    * @param args
    */
  def testRun(args: Array[String]): Unit = {
    val startTime = System.currentTimeMillis()

    // Runs with a local[16] master and the test warehouse directory.
    running(args, true, true)
    val endTime = System.currentTimeMillis()

    log.info(s"Program time consuming:${TimeUtil.timeMillisToString(endTime - startTime)}")
  }

  /**
    * 运行程序
    *
    * @param args
    * @param isLocal
    * @param isTest
    */
  def running(args: Array[String], isLocal: Boolean, isTest: Boolean = false): Unit = {
    log.info("Run Big Data Gather.")

    var sparkSession: SparkSession = null
    try {
      // A missing gather.properties throws here. The catch below logs it and throws it on.
      props = loadProps()
      //json file
      var jsonFile = props.getProperty(GatherKeys.DATA_FLOW_JSON_FILE)
      if (jsonFile == null) jsonFile = DEFAULT_DATA_FLOW_JSON_NAME
      log.info(s"isLocal:$isLocal,isTest:$isTest")
      log.info(s"data flow json file:$jsonFile\n")

      //读取json配置
      readJsonFile(jsonFile, props)

      //传递参数覆盖
      args.foreach(elem => {
        // Only arguments with exactly one '=' count, so "a=b" sets a to b and "a=" sets a to ""
        // (limit -1 keeps the empty tail), while "a=b=c" and "flag" are skipped. These overrides
        // come after the JSON was parsed, so later steps such as assemble see them but the parse
        // does not.
        if (elem.count(_ == '=') == 1) {
          val kv = elem.split("=", -1)
          props.put(kv(0), kv(1))
        }
      })

      //spark参数设置
      val sparkConf = new SparkConf()

      sparkConf.set("spark.ui.showConsoleProgress", "false")
      if (isLocal) sparkConf.setMaster("local[16]")
      if (isTest) {
        sparkConf.set("spark.sql.warehouse.dir", "file:///D://test")
      }
      if (!isLocal || !isTest) sparkConf.set("spark.ui.showConsoleProgress", "false")
      sparkSession = initSpark(sparkConf, ParseJson.name)

      val flowChartMange = new FlowChartManage()
      val graphEntity = flowChartMange.assemble(props, ParseJson.json)
      //记录日志的方式初始化
      DevOpsUtil.init(props)
      flowChartMange.join(graphEntity, sparkSession)

      log.info("End of Gather.")
    } catch {
      // Logged and thrown on, so that the caller sees the run fail.
      case e: Exception =>
        log.error("gather exception.", e)
        throw e
    } finally {
      if (null != sparkSession) sparkSession.stop()

    }
  }

  /**
    * 初始化spark的参数
    *
    * @param sparkConf
    * @param name
    * @return
    */
  def initSpark(sparkConf: SparkConf, name: String): SparkSession = {

    SparkSession.builder().config(sparkConf)
      //更改序列化机制
      .config("spark.serializer", "org.apache.spark.serializer.KryoSerializer")
      .appName(name).getOrCreate()

  }

  /**
    * 读取数据流json文件，去掉注释和空行后解析
    *
    * @param fileName
    * @param props
    */
  def readJsonFile(fileName: String, props: Properties) {
    // Counts non-overlapping occurrences of des, e.g. 2 for the double quotes in a"b"c.
    val funcCountStr = (str: String, des: String) => {
      var cnt = 0
      var offset = str.indexOf(des, 0)
      while (offset != -1) {
        cnt += 1
        offset = str.indexOf(des, offset + des.length())
      }
      cnt
    }

    val text = new StringBuilder()
    Source.fromFile(StaticFunc.getFilePath(fileName)).getLines()
      //解决含有注释的行
      .map(line => line.split("//").reduce((x1, x2) => if (funcCountStr(x1, "\"") % 2 == 0) x1 else x1 + "//" + x2))
      //解决空行
      .filter(_.trim != "")
      .foreach(line => text.append(line).append("\n"))
    println(text)
    ParseJson.parse(props, text.toString())
  }

  /**
   * Throws if the file cannot be opened. The stream is closed even when load fails.
   */
  protected def loadProps(): Properties = {
    println("当前路径:" + System.getProperty("user.dir"))
    val file = StaticFunc.getFilePath("gather.properties")
    val props = new Properties()
    val in = new BufferedInputStream(new FileInputStream(file))
    try
      props.load(in)
    finally if (in != null) in.close()
    props
  }

}
