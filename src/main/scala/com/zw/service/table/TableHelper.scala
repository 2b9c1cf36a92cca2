/*
 * Creates month-suffixed Phoenix tables from DDL template files for each configured HBase
 * namespace. main loads gather.properties, reads the template list and texts, and works out the
 * month suffixes. It then opens one Phoenix connection and calls createTables for every month and
 * namespace pair. A failing statement is logged and skipped, while other errors inside the try end
 * the run, and the connection is closed either way.
 */
package com.zw.service.table

import java.io.{BufferedInputStream, FileInputStream}
import java.sql.{Connection, Statement}
import java.text.SimpleDateFormat
import java.util.{Calendar, Properties}

import com.zw.conf.GatherKeys
import com.zw.service.source.newapi.SourceUtils
import com.zw.util.StaticFunc
import org.slf4j.{Logger, LoggerFactory}

import scala.io.Source

object TableHelper{
  private val TABLE_TIME = "create.table.time"
  private val log: Logger = LoggerFactory.getLogger(this.getClass)

  def main(args: Array[String]): Unit = {
    val props: Properties = loadProps()
    var conn: Connection = null
    val nameSpaces = props.getProperty(GatherKeys.HBASE_NAME_SPACE, GatherKeys.HBASE_NAME_SPACE_DEFAULT).split(",").map(_.trim)

    val tableTime = getCreateTableTime(props)
    val createTableSentence = getCreateTableSentence()

    try {
      conn = SourceUtils.createPhoenixConn(props.getProperty("phoenix.url"),props.get(GatherKeys.HBASE_NAME_SPACE).asInstanceOf[String])
      for (time <- tableTime){
        log.info("start create tables, day:" + time)
        for (nameSpace <- nameSpaces){
          log.info("Hbase NameSpace-------->>>" + nameSpace)
          createTables(nameSpace, createTableSentence, time, conn)
        }
        log.info("End of create tables, day:" + time)
      }
    } catch {
      case e: Exception => log.error("建表异常。", e)
    } finally {
      if (conn != null) conn.close()
    }
  }

  /**
   * Reads gather.properties from the path StaticFunc.getFilePath resolves, closing the stream even
   * if load throws.
   */
  protected def loadProps(): Properties = {
    println("当前路径:" + System.getProperty("user.dir"))
    val file = StaticFunc.getFilePath("gather.properties")
    val props = new Properties()
    val in = new BufferedInputStream(new FileInputStream(file))
    try {
      props.load(in)
    } finally {
      if (in != null) in.close()
    }
    props
  }

  private def getCreateTableSentence():List[(String, String)] = {
    val tablesCodeFile = StaticFunc.getFilePath("tableCode.properties")
    val codeSource = Source.fromFile(tablesCodeFile)
    // Each non-blank trimmed line names one DDL file, whose base name is also the template table
    // name.
    val tables = try codeSource.getLines().toList.map(x => x.trim).filter(x => x != "") finally codeSource.close()
    log.info("tables: " + tables.mkString(","))
    // Unreadable files are logged and dropped, so the result can be shorter than the list, and
    // each kept pair holds the name and the whole file text.
    tables.map{
      tableName => try {
        val tablesFile = StaticFunc.getFilePath(tableName)
        val tableSource = Source.fromFile(tablesFile)
        try Some(tableName, tableSource.getLines().mkString("\n")) finally tableSource.close()
      } catch {
        case e: Exception => {
          log.error("获取建表语句异常。建表文件名：" + tableName, e)
          None
        }
      }
    }.filter(_.isDefined).map(_.get)
  }

  // Without a configured time, tables are created for last, current and next month
  private def getCreateTableTime(props: Properties): Array[String] = {
    val tableTimeStr = props.getProperty(TABLE_TIME)
    if (tableTimeStr == null){
      val dateFromat = new SimpleDateFormat("yyyyMM")
      val calendar = Calendar.getInstance()
      val thisMonth = calendar.getTime.getTime
      calendar.add(Calendar.MONTH, -1)
      val lastMonth = calendar.getTime.getTime
      // Adds two because the calendar was already moved back one month, so a run in March yields
      // February, March and April as yyyyMM.
      calendar.add(Calendar.MONTH, 2)
      val nextMonth = calendar.getTime.getTime
      Array(dateFromat.format(lastMonth),
        dateFromat.format(thisMonth),
        dateFromat.format(nextMonth))
    } else {
      // A configured value such as "202401, 202402" gives two trimmed suffixes.
      tableTimeStr.split(",").map(_.trim)
    }
  }

  private def createTables(nameSpace: String, createTableSentence: List[(String, String)], time: String, conn: Connection): Unit = {
    val statement: Statement = conn.createStatement()

    for (tuple <- createTableSentence) {

      var tableName = ""

      // Only the default namespace gets no prefix, so template t with time 202403 becomes t_202403
      // there and ns.t_202403 in namespace ns.
      if (GatherKeys.HBASE_NAME_SPACE_DEFAULT.equals(nameSpace)) {
        tableName = tuple._1 + "_" + time
      }
      else {
        tableName = nameSpace + "." + tuple._1 + "_" + time
      }

      // replaceFirst treats the template name as a regular expression and renames only its first
      // occurrence in the DDL.
      val createTableStr = tuple._2.replaceFirst(tuple._1, tableName)
      try {
        statement.execute(createTableStr)
        log.info("Success in building a table:" + tableName)
        // Commits after each successful statement, and a failure moves on to the next table.
        conn.commit()
      } catch {
        case e: Exception =>
          log.error("建表异常。建表语句:\n " + createTableStr, e)
      }
    }
    if (statement != null) statement.close()
  }
}
