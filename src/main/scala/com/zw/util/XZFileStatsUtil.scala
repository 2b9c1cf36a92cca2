/*
 * Builds company and region reports from daily statistics and delivers them. The loaders decode
 * HBase rows into per-day stats objects, and the stats methods add them into caller-owned excel
 * and word maps through excelOf and wordOf, which create one entry per key on first use. Weekly
 * and monthly runs rebuild the alarm details from the daily CSV files on FTP. The file writers
 * then produce one file per key, upload it and record its URL in fileMap, which sendMail reads
 * last.
 */
package com.zw.util

import java.io.{ByteArrayOutputStream, File, FileInputStream, FileOutputStream, IOException}
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.util
import java.util.{Properties, UUID}

import com.zw.conf.GatherKeys
import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.platform.util.common.{UuidUtils, VehicleUtil}
import com.zw.service.conf.ConfKeys
import com.zw.service.entity._
import com.zw.service.source.newapi.SourceUtils
import com.zw.service.util.PhTypeUtil
import jakarta.mail.internet.{InternetAddress, MimeMessage}
import jakarta.mail.{Message, Session, Transport}
import org.apache.commons.lang3.StringUtils
import org.apache.commons.net.ftp.{FTP, FTPClient}
import org.apache.hadoop.hbase.client.Result
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

/**
  * 车企日报、周报、月报：统计数据整理成excel/word/csv文件，上传ftp，发送邮件
  *
  * excel统计Map的值为ExcelDetailInfo，word统计Map的值为WordDetailInfo，key按统计类型：
  * 1 日报、2 周报、3 企业月报为企业id；4 区域月报为区域id；5 汇总月报为"all"。
  * 每日的报警明细写入ftp上的csv（ftp.csv.path/yyyyMMdd.csv），周报和月报从中合并。
  */
object XZFileStatsUtil {

  private val log = LoggerFactory.getLogger(this.getClass)

  /**
   * Every generated file is written here before upload. File names repeat per key and period, so a
   * rerun overwrites them, and delLocalFile empties the folder.
   */
  private val LOCAL_DIR = new File(System.getProperty("java.io.tmpdir"), "gather-report")

  // 报警类型：疲劳、超速、终端故障、异常驾驶（异常移动）
  private val TIRE_ALARM = Set(2, 79, 203)
  /**
   * The four alarm sets share no code, so handleUnionData puts each alarm in at most one list;
   * codes in none of the sets are dropped.
   */
  private val OVER_SPEED_ALARM = Set(1, 76, 164)
  private val DEVICE_ALARM = AlarmTypeUtil.deviceException
  private val EX_ALARM = Set(77, 7702, 7703)

  /**
   * Keys match the sheet numbers used in excel files and in the first CSV column. Map.apply throws
   * for any other key, as do KIND_NAMES and FILE_KINDS for a statsType outside 1 to 5.
   */
  private val SHEET_NAMES = Map(1 -> "离线车辆", 2 -> "行驶统计", 3 -> "疲劳驾驶", 4 -> "超速报警", 5 -> "终端报警", 6 -> "异常位置", 7 -> "异常驾驶")
  private val KIND_NAMES = Map(1 -> "企业日报", 2 -> "企业周报", 3 -> "企业月报", 4 -> "区域月报", 5 -> "汇总月报")
  private val FILE_KINDS = Map(1 -> "day", 2 -> "week", 3 -> "month", 4 -> "region", 5 -> "all")

  /** 统计对象的企业与区域信息 */
  private case class Meta(orgId: String, orgName: String, regionId: Integer, regionName: String,
                          orgMail: String, sendMail: String)

  /**
   * The row key is 8 bytes of Phoenix BIGINT day in seconds, then the 16-byte monitor id. Count
   * columns go through num, so a missing cell reads as 0; other columns stay null when absent.
   */
  def loadMonitorInfoStatsData(result: Result): MonitorStatsInfo = {
    val s = new MonitorStatsInfo
    val row = result.getRow
    s.setDay(PhTypeUtil.toObject(row.slice(0, 8), PhType.BIGINT).asInstanceOf[java.lang.Long])
    s.setMonitorId(row.slice(8, 24))
    s.setMonitorIdStr(UuidUtils.getUUIDFromBytes(row.slice(8, 24)).toString)
    s.setMonitorName(col(result, "MONITOR_NAME", PhType.VARCHAR))
    s.setPlateColor(col(result, "PLATE_COLOR", PhType.INTEGER))
    s.setVehicleType(col(result, "VEHICLE_TYPE", PhType.VARCHAR))
    s.setGroupId(col(result, "GROUP_ID", PhType.VARCHAR))
    s.setGroupName(col(result, "GROUP_NAME", PhType.VARCHAR))
    s.setAccessStatus(num(col(result, "ACCESS_STATUS", PhType.INTEGER)).intValue())
    s.setUplineStatus(num(col(result, "UPLINE_STATUS", PhType.INTEGER)).intValue())
    s.setPositionalNum(num(col(result, "POSITIONAL_NUM", PhType.INTEGER)).intValue())
    s.setMonitorRegionId(col(result, "MONITOR_REGION_ID", PhType.INTEGER))
    s.setMonitorRegionName(col(result, "MONITOR_REGION_NAME", PhType.VARCHAR))
    s.setOrgMail(col(result, "ORG_MAIL", PhType.VARCHAR))
    s.setSendMail(col(result, "SEND_MAIL", PhType.VARCHAR))
    s.setOrgOperation(col(result, "ORG_OPERATION", PhType.VARCHAR))
    s
  }

  def loadTrackFullStatsData(result: Result): TrackMonitorDayInfo = {
    val row = result.getRow
    // Uses the same row-key layout as the monitor stats loader. The twelfth constructor argument
    // is always null, and the mileage and rate columns default to 0.
    new TrackMonitorDayInfo(UuidUtils.getUUIDFromBytes(row.slice(8, 24)).toString,
      PhTypeUtil.toObject(row.slice(0, 8), PhType.BIGINT).asInstanceOf[java.lang.Long],
      col(result, "MONITOR_NAME", PhType.VARCHAR), col(result, "PLATE_COLOR", PhType.VARCHAR),
      col(result, "VEHICLE_TYPE", PhType.VARCHAR), col(result, "GROUP_ID", PhType.VARCHAR),
      col(result, "GROUP_NAME", PhType.VARCHAR), col(result, "MONITOR_REGION_ID", PhType.INTEGER),
      col(result, "MONITOR_REGION_NAME", PhType.VARCHAR), col(result, "OPERATION", PhType.VARCHAR),
      num(col(result, "TRACK_TOTAL_MILE_FULL", PhType.DOUBLE)).doubleValue(), null,
      num(col(result, "TRACK_TOTAL_MILE", PhType.DOUBLE)).doubleValue(),
      num(col(result, "TRACK_FULL_RATE", PhType.DOUBLE)).doubleValue(),
      col(result, "START_TIME", PhType.BIGINT), col(result, "START_LOCATION", PhType.VARCHAR),
      col(result, "END_TIME", PhType.BIGINT), col(result, "END_LOCATION", PhType.VARCHAR),
      col(result, "MONITOR_TYPE", PhType.INTEGER))
  }

  /**
    * 接入、上线、定位车辆数；窗口[startTime, endTime]（毫秒，按天）内从未上线的车辆进入离线明细
    */
  def offlineStats(ss: SparkSession, rdd: RDD[MonitorStatsInfo], excelMap: util.Map[_, _], wordMap: util.Map[_, _],
                   onlineList: util.List[_], hbaseHelper: HbaseHelper, statsType: Int, startTime: Long, endTime: Long): Unit = {
    // onlineList is shared with the caller and only grows: each id with an upline day is added
    // once.
    val online = onlineList.asInstanceOf[util.List[AnyRef]]
    // All rows are collected to the driver. getDay is in seconds and the window edges are in
    // milliseconds, so the edges are divided down; both ends are inclusive.
    rdd.collect().filter(s => s.getDay >= startTime / 1000 && s.getDay <= endTime / 1000)
      .groupBy(_.getMonitorIdStr).foreach { case (monitorId, days) =>
      // The newest day in the window supplies the names, org and region for the vehicle.
      val s = days.maxBy(_.getDay.longValue())
      val meta = Meta(s.getGroupId, s.getGroupName, s.getMonitorRegionId, s.getMonitorRegionName, s.getOrgMail, s.getSendMail)
      val (excel, word) = (excelOf(excelMap, statsType, meta), wordOf(wordMap, statsType, meta))
      word.setMonitorNum(word.getMonitorNum + 1)
      // Each vehicle counts once per key: it is accessed, positioned or online if any one day in
      // the window says so.
      if (days.exists(_.getAccessStatus == 1)) word.setAccessMonitorNum(word.getAccessMonitorNum + 1)
      else word.setUnAccessMonitorNum(word.getUnAccessMonitorNum + 1)
      if (days.exists(_.getPositionalNum > 0)) word.setOperatorMonitorNum(word.getOperatorMonitorNum + 1)
      else word.setUnOperatorMonitorNum(word.getUnOperatorMonitorNum + 1)
      if (days.exists(_.getUplineStatus == 1)) {
        word.setUplineMonitorNum(word.getUplineMonitorNum + 1)
        if (!online.contains(monitorId)) online.add(monitorId)
      } else {
        word.setOfflineMonitorNum(word.getOfflineMonitorNum + 1)
        val info = new OfflineMonitorInfo
        info.setMonitorName(s.getMonitorName)
        info.setPlateColor(plateColor(s.getPlateColor))
        info.setVehicleType(s.getVehicleType)
        info.setOrgId(s.getGroupId)
        info.setOrgName(s.getGroupName)
        info.setMonitorRegionId(s.getMonitorRegionId)
        info.setMonitorRegionName(s.getMonitorRegionName)
        info.setOperation(s.getOrgOperation)
        // endTime is the start of the last day, so one day is added. A one-day window with
        // startTime equal to endTime gives 86,400,000 ms, shown as 24小时0分0秒.
        info.setOfflineTimeLong(endTime - startTime + 86400000L)
        info.setOfflineTime(duration(info.getOfflineTimeLong / 1000))
        excel.getList1.add(info)
      }
    }
  }

  /**
    * 每个监控对象窗口内的里程合计与监管率（监管里程/总里程，百分比）；80%以上、30%以下的车辆计入word
    */
  def trackFullStats(ss: SparkSession, infos: Array[TrackMonitorDayInfo], excelMap: util.Map[_, _], wordMap: util.Map[_, _],
                     onlineList: util.List[_], statsType: Int): Unit = {
    // Days are sorted so that the first day supplies the start time and place, and the last day
    // supplies the end time, place and org.
    infos.groupBy(_.getMonitorId).foreach { case (_, days) =>
      val sorted = days.sortBy(_.getDay.longValue())
      val (first, t) = (sorted.head, sorted.last)
      val meta = Meta(t.getOrgId, t.getOrgName, t.getMonitorRegionId, t.getMonitorRegionName, null, null)
      val (excel, word) = (excelOf(excelMap, statsType, meta), wordOf(wordMap, statsType, meta))
      val full = sorted.map(_.getTrackTotalMileFull.doubleValue()).sum
      val total = sorted.map(_.getTrackTotalMile.doubleValue()).sum
      // The rate is full over total as a percentage, rounded half up to 2 places. For example, 45
      // of 60 km gives 75.0, which is in neither word set; a zero total gives 0.
      val rate = if (total == 0) 0D else BigDecimal(full / total * 100).setScale(2, BigDecimal.RoundingMode.HALF_UP).toDouble
      excel.getList2.add(new TrackMonitorDayInfo(t.getMonitorId, t.getDay, t.getMonitorName, t.getPlateColor, t.getVehicleType,
        t.getOrgId, t.getOrgName, t.getMonitorRegionId, t.getMonitorRegionName, t.getOperation, full, null, total, rate,
        first.getStartTime, first.getStartLocation, t.getEndTime, t.getEndLocation, t.getMonitorType))
      // The sets hold monitor names, so two vehicles with one name count once. A rate of exactly
      // 80 counts as high, but exactly 30 does not count as low.
      if (rate >= 80) word.getTrackRate80MonitorSet.add(t.getMonitorName)
      if (rate < 30) word.getTrackRate30MonitorSet.add(t.getMonitorName)
      word.setTrackRate80MonitorNum(word.getTrackRate80MonitorSet.size)
      word.setTrackRate30MonitorNum(word.getTrackRate30MonitorSet.size)
    }
  }

  /**
    * 报警按类型分到疲劳、超速、终端、异常驾驶集合；经纬度或速度异常的位置进入adas位置集合。元素为(MonitorInfo, 报警或位置)
    */
  def handleUnionData(unionRdd: RDD[(UUID, ((Iterable[Positional], MonitorInfo), Option[(Iterable[AlarmSourceEntity], MonitorInfo)]))],
                      tireAlarmList: util.List[AnyRef], overSpeedAlarmList: util.List[AnyRef], deviceAlarmList: util.List[AnyRef],
                      apInfoList: util.List[AnyRef], exAlarmList: util.List[AnyRef]): Unit = {
    // Runs on the driver after collect. The alarm side is an Option, and None adds no alarms.
    unionRdd.collect().foreach { case (_, ((positions, monitor), alarms)) =>
      // A position with several bad fields is still added only once; apInfoStats counts its fields
      // later.
      positions.filter(abnormal(_).nonEmpty).foreach(p => apInfoList.add((monitor, p)))
      alarms.foreach(_._1.foreach { a =>
        val t = a.getAlarmType
        // Sets are tried in the order fatigue, overspeed, device, abnormal driving; null means the
        // code is not reported.
        val list = if (TIRE_ALARM(t)) tireAlarmList else if (OVER_SPEED_ALARM(t)) overSpeedAlarmList
        else if (DEVICE_ALARM(t)) deviceAlarmList else if (EX_ALARM(t)) exAlarmList else null
        if (list != null) list.add((monitor, a))
      })
    }
  }

  /**
    * 报警明细进入excel第sheetType页（3 疲劳、4 超速、5 终端、7 异常驾驶），并计入word
    */
  def handleAlarmDetail(alarms: util.List[_], excelMap: util.Map[_, _], wordMap: util.Map[_, _], hbaseHelper: HbaseHelper,
                        sheetType: Int): Unit = {
    // Each element must be a (MonitorInfo, AlarmSourceEntity) pair as added by handleUnionData;
    // anything else throws MatchError.
    alarms.asScala.foreach { case (m: MonitorInfo, a: AlarmSourceEntity) =>
      val meta = metaOf(m)
      // Alarm times are in milliseconds, and integer division drops the fraction, so 1999 ms
      // counts as 1 second.
      val seconds = (a.getAlarmEndTime - a.getAlarmStartTime) / 1000
      val data = new XZAlarmData(m.getMonitorId, m.getMonitorName, m.getGroupId, plateColor(m.getPlateColor), m.getVehicleType,
        m.getGroupName, m.getMonitorRegionName, m.getOperation, seconds, duration(seconds), time(a.getAlarmStartTime),
        a.getAlarmStartLocation, time(a.getAlarmEndTime), a.getAlarmEndLocation, a.getDescription, a.getMaxSpeed,
        a.getMileage, Option(a.getSpeedTime).map(_.longValue()).getOrElse(0L))
      // Always keyed as a daily report, that is, by the monitor's org id.
      addAlarm(excelOf(excelMap, 1, meta), wordOf(wordMap, 1, meta), sheetType, data)
    }
  }

  /**
    * 异常位置按监控对象计数（经度、纬度、速度）
    */
  def apInfoStats(apInfos: util.List[_], excelMap: util.Map[_, _]): Unit = {
    apInfos.asScala.foreach { case (m: MonitorInfo, p: Positional) =>
      val info = new AbnormalPositionalInfo(m.getMonitorId, m.getMonitorName, m.getGroupId, m.getGroupName,
        plateColor(m.getPlateColor), m.getVehicleType, m.getMonitorRegionName, m.getOperation)
      // abnormal is computed again here because handleUnionData kept only the position.
      val fields = abnormal(p)
      info.setLonNum(if (fields("lon")) 1 else 0)
      info.setLaNum(if (fields("lat")) 1 else 0)
      info.setSpeedNum(if (fields("speed")) 1 else 0)
      // addApInfo folds repeated rows of one monitor into a single entry, so the 0/1 flags add up
      // to per-monitor counts.
      addApInfo(excelOf(excelMap, 1, metaOf(m)), info)
    }
  }

  /**
    * 窗口内（秒）的上级督办报警：MySQL表zw_supervise_data
    */
  def getSuperviseSource(startSecond: Long, endSecond: Long, params: util.Map[String, Object]): util.List[SuperviseData] = {
    // The window is half-open in seconds, so an alarm_time equal to endSecond falls outside it.
    // The connection is closed in finally even if the query fails.
    val conn = SourceUtils.getMysqlConn(params).getConnection
    try {
      val ps = conn.prepareStatement("SELECT monitor_id, org_id, result, alarm_type FROM zw_supervise_data WHERE alarm_time >= ? AND alarm_time < ?")
      ps.setLong(1, startSecond)
      ps.setLong(2, endSecond)
      val rs = ps.executeQuery()
      val list = new util.ArrayList[SuperviseData]()
      while (rs.next()) {
        // getObject keeps SQL NULL as null instead of 0, and getSuperviseData reads a null result
        // as not yet handled.
        list.add(new SuperviseData(rs.getString(1), rs.getString(2), rs.getObject(3).asInstanceOf[Integer], rs.getObject(4).asInstanceOf[Integer]))
      }
      list
    } finally conn.close()
  }

  /**
    * 督办数按报警类型（1 疲劳、2 不良驾驶计入超速、3 疑似肇事计入终端）与是否有处理结果计入word
    */
  def getSuperviseData(superviseList: util.List[SuperviseData], wordMap: util.Map[_, _], statsType: Int): Unit = {
    val words = wordMap.values().asScala.map(_.asInstanceOf[WordDetailInfo])
    // A record is counted in every word entry whose org set holds its org. A region or all entry
    // that absorbed many orgs therefore collects supervision for all of them.
    superviseList.asScala.foreach(s => words.filter(_.getOrgIdSet.contains(s.getOrgId)).foreach { w =>
      w.setSuperviseNum(w.getSuperviseNum + 1)
      // Other or null alarm types raise only the total.
      Option(s.getAlarmType).map(_.intValue()) match {
        case Some(1) => w.setTireSuperviseNum(w.getTireSuperviseNum + 1)
        case Some(2) => w.setOverSpeedSuperviseNum(w.getOverSpeedSuperviseNum + 1)
        case Some(3) => w.setDeviceSuperviseNum(w.getDeviceSuperviseNum + 1)
        case _ =>
      }
      if (s.getResult != null) w.setDealSuperviseNum(w.getDealSuperviseNum + 1)
      else w.setUnDealSuperviseNum(w.getUnDealSuperviseNum + 1)
    })
  }

  /** 周报：合并time往前days天至time的每日csv */
  def handleFTPUnionData(excelMap: util.Map[_, _], wordMap: util.Map[_, _], time: DateTime, days: Int, ftpUserName: String,
                         ftpPassword: String, ftpHost: String, ftpPort: Integer, ftpCsvPath: String): Unit =
    // Reads days+1 files, from time back to time minus days, so days 6 reads 7 files; missing
    // files are skipped. statsType 2 keys rows by org.
    readCsv(time, days + 1, ftpUserName, ftpPassword, ftpHost, ftpPort, ftpCsvPath).foreach(mergeCsv(_, excelMap, wordMap, 2))

  /** 月报：合并time往前monthDays天（含time）的每日csv到企业、区域、汇总三组Map */
  def handleFTPUnionDataMonth(excelDetail: util.Map[_, _], wordDetail: util.Map[_, _], excelRegion: util.Map[_, _],
                              wordRegion: util.Map[_, _], excelAll: util.Map[_, _], wordAll: util.Map[_, _], time: DateTime,
                              monthDays: Int, ftpUserName: String, ftpPassword: String, ftpHost: String, ftpPort: Integer,
                              ftpCsvPath: String): Unit =
    // Reads monthDays files: time and the monthDays-1 days before it. Each line goes into the org,
    // region and all maps, so one alarm appears in all three reports.
    readCsv(time, monthDays, ftpUserName, ftpPassword, ftpHost, ftpPort, ftpCsvPath).foreach { line =>
      mergeCsv(line, excelDetail, wordDetail, 3)
      mergeCsv(line, excelRegion, wordRegion, 4)
      mergeCsv(line, excelAll, wordAll, 5)
    }

  /**
    * 每个统计对象一个excel（各sheet页明细），上传ftp，url记入fileMap
    */
  def createDetailExcel(excelMap: util.Map[_, _], fileMap: util.Map[_, MonitorOrgFileInfo], time: DateTime, startTime: DateTime,
                        ftpUserName: String, ftpPassword: String, ftpHost: String, ftpPort: Integer, ftpPath: String,
                        statsType: Int): Unit = {
    // A shared header for the alarm sheets 3, 4, 5 and 7.
    val alarmHeader = Seq("报警开始时间", "开始位置", "报警结束时间", "结束位置", "持续时长", "最高速度", "描述")
    // One FTP session uploads every workbook; a failed upload throws and stops the remaining keys.
    ftp(ftpUserName, ftpPassword, ftpHost, ftpPort) { client =>
      excelMap.asScala.foreach { case (key, value) =>
        val e = value.asInstanceOf[ExcelDetailInfo]
        val wb = new XSSFWorkbook()
        // Row 0 holds the four common columns plus the header, and data rows follow from row 1.
        def sheet(n: Int, header: Seq[String], rows: Seq[Seq[Any]]): Unit = {
          val s = wb.createSheet(SHEET_NAMES(n))
          ((Seq("监控对象", "车牌颜色", "车辆类型", "所属企业") ++ header) +: rows).zipWithIndex.foreach { case (cells, i) =>
            val r = s.createRow(i)
            cells.zipWithIndex.foreach {
              // Number values go into numeric cells, null into an empty text cell, and anything
              // else as its string.
              case (v: Number, j) => r.createCell(j).setCellValue(v.doubleValue())
              case (v, j) => r.createCell(j).setCellValue(if (v == null) "" else String.valueOf(v))
            }
          }
        }
        def alarms(list: util.List[XZAlarmData]): Seq[Seq[Any]] = list.asScala.map(a => Seq(a.getMonitorName, a.getPlateColor,
          a.getVehicleType, a.getOrgName, a.getAlarmStartTimeStr, a.getAlarmStartLocation, a.getAlarmEndTimeStr,
          a.getAlarmEndLocation, a.getTotalTimeStr, a.getMaxSpeed, a.getDescription))
        sheet(1, Seq("运营状态", "离线时长"), e.getList1.asScala.map(o => Seq(o.getMonitorName, o.getPlateColor, o.getVehicleType,
          o.getOrgName, o.getOperation, o.getOfflineTime)))
        sheet(2, Seq("总里程(km)", "监管里程(km)", "监管率(%)"), e.getList2.asScala.map(t => Seq(t.getMonitorName, t.getPlateColor,
          t.getVehicleType, t.getOrgName, t.getTrackTotalMile, t.getTrackTotalMileFull, t.getTrackFullRate)))
        sheet(3, alarmHeader, alarms(e.getList3))
        sheet(4, alarmHeader, alarms(e.getList4))
        sheet(5, alarmHeader, alarms(e.getList5))
        sheet(6, Seq("经度异常", "纬度异常", "速度异常", "合计"), e.getList6.asScala.map(p => Seq(p.getMonitorName, p.getPlateColor,
          p.getVehicleType, p.getOrgName, p.getLonNum, p.getLaNum, p.getSpeedNum, p.getNumTotal)))
        sheet(7, alarmHeader, alarms(e.getList7))
        // The name is kind, key and period: statsType 3 with key k gives month_k_ plus yyyyMM, so
        // reruns for the same month overwrite the file.
        val file = localFile(fileName(statsType, String.valueOf(key), time) + ".xlsx")
        val out = new FileOutputStream(file)
        // out is closed first and then the workbook, even when the write fails.
        try wb.write(out) finally { out.close(); wb.close() }
        // fileInfo returns the same entry for a key that createDetailWord uses, so one entry ends
        // up with both URLs.
        val info = fileInfo(fileMap, key, statsType, time, startTime, e.getOrgName, e.getRegionId, e.getRegionName, e.getSendMail)
        info.setExcelUrl(upload(client, ftpHost, ftpPort, ftpPath, file))
      }
    }
  }

  /** 当日报警明细（excel第3、4、5、7页与异常位置）写成csv上传ftp，供周报、月报合并 */
  def createDetailCSV(excelMap: util.Map[_, _], time: DateTime, ftpUserName: String, ftpPassword: String, ftpHost: String,
                      ftpPort: Integer, ftpCsvPath: String): Unit = {
    // Alarm rows have 21 fields (the sheet, six org fields and fourteen alarm fields) and sheet-6
    // rows have 15. mergeCsv reads them by these positions, so both must change together. Nulls
    // become empty, commas become full-width commas and line breaks become spaces, so plain splits
    // on ',' and '\n' recover the fields.
    val lines = excelMap.values().asScala.map(_.asInstanceOf[ExcelDetailInfo]).flatMap { e =>
      val org = Seq(e.getOrgId, e.getOrgName, e.getRegionId, e.getRegionName, e.getOrgMail, e.getSendMail)
      Seq(3 -> e.getList3, 4 -> e.getList4, 5 -> e.getList5, 7 -> e.getList7).flatMap { case (sheet, list) =>
        list.asScala.map(a => Seq(sheet) ++ org ++ Seq(a.getMonitorId, a.getMonitorName, a.getPlateColor, a.getVehicleType,
          a.getOperation, a.getTotalTime, a.getAlarmStartTimeStr, a.getAlarmStartLocation, a.getAlarmEndTimeStr,
          a.getAlarmEndLocation, a.getDescription, a.getMaxSpeed, a.getMileTotal, a.getSpeedTime))
      } ++ e.getList6.asScala.map(p => Seq(6) ++ org ++ Seq(p.getMonitorId, p.getMonitorName, p.getPlateColor,
        p.getVehicleType, p.getOperation, p.getLonNum, p.getLaNum, p.getSpeedNum))
    }.map(_.map(v => if (v == null) "" else String.valueOf(v).replace(",", "，").replaceAll("[\r\n]", " ")).mkString(","))
    // The file is named by day so readCsv can find it by date; a rerun for the same day replaces
    // it.
    val file = localFile(time.toString("yyyyMMdd") + ".csv")
    Files.write(file.toPath, lines.asJava, StandardCharsets.UTF_8)
    ftp(ftpUserName, ftpPassword, ftpHost, ftpPort)(upload(_, ftpHost, ftpPort, ftpCsvPath, file))
  }

  /**
    * 每个统计对象一个word概要，上传ftp，url记入fileMap
    */
  def createDetailWord(wordMap: util.Map[_, _], fileMap: util.Map[_, MonitorOrgFileInfo], time: DateTime, startTime: DateTime,
                       ftpUserName: String, ftpPassword: String, ftpHost: String, ftpPort: Integer, ftpPath: String,
                       statsType: Int): Unit =
    ftp(ftpUserName, ftpPassword, ftpHost, ftpPort) { client =>
      wordMap.asScala.foreach { case (key, value) =>
        val w = value.asInstanceOf[WordDetailInfo]
        val doc = new XWPFDocument()
        // Only the first line, the title, is bold.
        wordLines(w, statsType, time, startTime).zipWithIndex.foreach { case (text, i) =>
          val run = doc.createParagraph().createRun()
          run.setBold(i == 0)
          run.setText(text)
        }
        // Uses the same base name as the excel file, with .docx.
        val file = localFile(fileName(statsType, String.valueOf(key), time) + ".docx")
        val out = new FileOutputStream(file)
        try doc.write(out) finally { out.close(); doc.close() }
        val info = fileInfo(fileMap, key, statsType, time, startTime, w.getOrgName, w.getRegionId, w.getRegionName, w.getSendMail)
        // Fills wordUrl in the entry that createDetailExcel may already have made for this key.
        info.setWordUrl(upload(client, ftpHost, ftpPort, ftpPath, file))
      }
    }

  /**
    * 给每个企业邮箱发送word概要与文件地址；smtp服务器为gather.properties的sendMail.host、sendMail.port
    */
  def sendMail(excelMap: util.Map[_, _], wordMap: util.Map[_, _], fileMap: util.Map[_, MonitorOrgFileInfo], subject: String,
               userName: String, password: String): Unit = {
    val conf = new Properties()
    // gather.properties is read on every call, from the conf folder or user.dir as StaticFunc
    // resolves it; the port defaults to 25.
    val in = new FileInputStream(StaticFunc.getFilePath("gather.properties"))
    try conf.load(in) finally in.close()
    val props = new Properties()
    props.put("mail.smtp.host", conf.getProperty(GatherKeys.SENDMAIL_HOST))
    props.put("mail.smtp.port", conf.getProperty(GatherKeys.SENDMAIL_PORT, "25"))
    props.put("mail.smtp.auth", "true")
    val session = Session.getInstance(props)
    fileMap.asScala.foreach { case (key, info) =>
      val w = wordMap.get(key).asInstanceOf[WordDetailInfo]
      // A missing word entry or a blank address skips the key and leaves isSend unchanged.
      val to = Option(w).map(_.getOrgMail).orNull
      if (StringUtils.isNotBlank(to)) try {
        val message = new MimeMessage(session)
        message.setFrom(new InternetAddress(userName))
        // The address string may list several recipients separated by commas.
        message.setRecipients(Message.RecipientType.TO, to)
        message.setSubject(s"${subject}_${info.getOrgName}", "UTF-8")
        // The title line is dropped (time is null, so it has no period), and the two file URLs
        // follow the summary.
        message.setText((wordLines(w, info.getTableType, null, null).tail ++ Seq(info.getExcelUrl, info.getWordUrl)).mkString("\n"), "UTF-8")
        Transport.send(message, userName, password)
        // Set only after Transport.send returns; a failure is logged and the loop goes on to the
        // next key.
        info.setIsSend(1)
      } catch {
        case e: Exception => log.error(s"邮件发送失败：$to", e)
      }
    }
  }

  /**
   * listFiles gives null when the folder is missing, and the Option turns that into a no-op.
   */
  def delLocalFile(): Unit = Option(LOCAL_DIR.listFiles()).foreach(_.foreach(_.delete()))

  /**
   * An absent cell decodes to null. The cast to A is unchecked, so a wrong type fails only where
   * the value is used.
   */
  private def col[A](result: Result, name: String, phType: PhType): A =
    PhTypeUtil.toObject(result.getValue(ConfKeys.COLUMN_FAMILY, name.getBytes), phType).asInstanceOf[A]

  private def num(n: Number): Number = if (n == null) 0 else n

  /**
   * A null code gives null; otherwise VehicleUtil maps the code's text to a colour name.
   */
  private def plateColor(code: Integer): String = if (code == null) null else VehicleUtil.getPlateColorStr(String.valueOf(code))

  private def time(millis: Long): String = new DateTime(millis).toString("yyyy-MM-dd HH:mm:ss")

  /**
   * Hours do not wrap into days: 90061 s gives 25小时1分1秒.
   */
  private def duration(seconds: Long): String = s"${seconds / 3600}小时${seconds % 3600 / 60}分${seconds % 60}秒"

  private def metaOf(m: MonitorInfo): Meta =
    Meta(m.getGroupId, m.getGroupName, m.getMonitorRegionId, m.getMonitorRegionName, m.getOrgMail, m.getSendMail)

  /** 经度、纬度为空/0/越界，速度为负或超过220km/h */
  private def abnormal(p: Positional): Set[String] = {
    def bad(v: String, max: Double): Boolean = !StringUtils.isNumeric(v.replaceFirst("^-", "").replaceFirst("\\.", "")) ||
      v.toDouble == 0 || v.toDouble.abs > max
    // Returns the names of the bad fields, such as Set("lon", "speed"); a blank speed is never
    // abnormal.
    Set("lon" -> bad(Option(p.getLongtitude).getOrElse(""), 180), "lat" -> bad(Option(p.getLatitude).getOrElse(""), 90),
      "speed" -> Option(p.getSpeed).exists(s => StringUtils.isNotBlank(s) && (s.toDouble < 0 || s.toDouble > 220)))
      .filter(_._2).map(_._1)
  }

  /**
   * statsType 4 keys by region id text, which is "null" when the region is null. Type 5 puts
   * everything under "all", and types 1 to 3 key by org id.
   */
  private def key(statsType: Int, meta: Meta): String = statsType match {
    case 4 => String.valueOf(meta.regionId)
    case 5 => "all"
    case _ => meta.orgId
  }

  private def excelOf(excelMap: util.Map[_, _], statsType: Int, meta: Meta): ExcelDetailInfo =
    // The first meta seen for a key names the entry, and later metas with other names are ignored,
    // so the all entry carries the first org's name.
    excelMap.asInstanceOf[util.Map[String, ExcelDetailInfo]].computeIfAbsent(key(statsType, meta), _ => {
      val e = new ExcelDetailInfo
      e.setOrgId(meta.orgId)
      e.setOrgName(meta.orgName)
      e.setRegionId(meta.regionId)
      e.setRegionName(meta.regionName)
      e.setOrgMail(meta.orgMail)
      e.setSendMail(meta.sendMail)
      e
    })

  private def wordOf(wordMap: util.Map[_, _], statsType: Int, meta: Meta): WordDetailInfo = {
    val w = wordMap.asInstanceOf[util.Map[String, WordDetailInfo]].computeIfAbsent(key(statsType, meta), _ => {
      val w = new WordDetailInfo
      w.setOrgName(meta.orgName)
      w.setRegionId(meta.regionId)
      w.setRegionName(meta.regionName)
      w
    })
    // Mail fields are filled from the first meta that has them, and every org id mapped to this
    // key is recorded for getSuperviseData.
    if (w.getOrgMail == null) w.setOrgMail(meta.orgMail)
    if (w.getSendMail == null) w.setSendMail(meta.sendMail)
    w.getOrgIdSet.add(meta.orgId)
    w
  }

  private def addAlarm(excel: ExcelDetailInfo, word: WordDetailInfo, sheetType: Int, data: XZAlarmData): Unit = sheetType match {
    // Fatigue also adds its seconds to tireTime and refreshes the text. Sheet 5 goes to excel
    // only, and any value other than 3, 4, 5 or 7 throws MatchError.
    case 3 =>
      excel.getList3.add(data)
      word.getTireMonitorSet.add(data.getMonitorName)
      word.setTireMonitorNum(word.getTireMonitorSet.size)
      word.setTireTime(word.getTireTime + data.getTotalTime)
      word.setTireTimeStr(duration(word.getTireTime))
    case 4 =>
      excel.getList4.add(data)
      word.getOverSpeedMonitorSet.add(data.getMonitorName)
      word.setOverSpeedMonitorNum(word.getOverSpeedMonitorSet.size)
    case 5 => excel.getList5.add(data)
    case 7 =>
      excel.getList7.add(data)
      word.getExMoveMonitorSet.add(data.getMonitorName)
      word.setExMoveMonitorNum(word.getExMoveMonitorSet.size)
  }

  private def addApInfo(excel: ExcelDetailInfo, info: AbnormalPositionalInfo): Unit = {
    // map6 keeps one entry per monitor id, and later rows add into it. For example, lon 1 followed
    // by lon 1 and speed 1 gives lon 2 and speed 1, and list6 holds that same entry once.
    val old = excel.getMap6.get(info.getMonitorId)
    if (old == null) {
      excel.getMap6.put(info.getMonitorId, info)
      excel.getList6.add(info)
    } else {
      old.setLonNum(old.getLonNum + info.getLonNum)
      old.setLaNum(old.getLaNum + info.getLaNum)
      old.setSpeedNum(old.getSpeedNum + info.getSpeedNum)
    }
  }

  /** createDetailCSV写出的一行：sheet、企业与区域、监控对象，之后为报警明细或异常位置计数 */
  private def mergeCsv(line: String, excelMap: util.Map[_, _], wordMap: util.Map[_, _], statsType: Int): Unit = {
    // Limit -1 keeps trailing empty fields, so "a,," gives three fields and index 20 exists even
    // when the last values were empty. Empty fields become null.
    val v = line.split(",", -1).map(s => if (s.isEmpty) null else s)
    // Fields 1 to 6 are the org and region columns written by createDetailCSV; an empty region id
    // becomes null.
    val meta = Meta(v(1), v(2), Option(v(3)).map(r => Integer.valueOf(r)).orNull, v(4), v(5), v(6))
    val excel = excelOf(excelMap, statsType, meta)
    if (v(0) == "6") {
      // Positions follow createDetailCSV: 7 is the id, 8 the name, 9 the plate colour, 10 the
      // vehicle type, 11 the operation, and 12 to 14 the three counts.
      val info = new AbnormalPositionalInfo(v(7), v(8), v(1), v(2), v(9), v(10), v(4), v(11))
      info.setLonNum(v(12).toInt)
      info.setLaNum(v(13).toInt)
      info.setSpeedNum(v(14).toInt)
      addApInfo(excel, info)
    } else {
      // Field 12 holds the total seconds, and the duration text is rebuilt from it. Fields 13 to
      // 17 are times, places and the description, 18 the max speed, 19 the mileage and 20 the
      // speed time.
      val data = new XZAlarmData(v(7), v(8), v(1), v(9), v(10), v(2), v(4), v(11), v(12).toLong, duration(v(12).toLong), v(13),
        v(14), v(15), v(16), v(17), Option(v(18)).map(d => java.lang.Double.valueOf(d)).orNull,
        Option(v(19)).map(d => java.lang.Double.valueOf(d)).orNull, v(20).toLong)
      // Field 0 is the sheet number 3, 4, 5 or 7, and it chooses the excel list and word counters.
      addAlarm(excel, wordOf(wordMap, statsType, meta), v(0).toInt, data)
    }
  }

  private def readCsv(time: DateTime, days: Int, ftpUserName: String, ftpPassword: String, ftpHost: String, ftpPort: Integer,
                      ftpCsvPath: String): Seq[String] = ftp(ftpUserName, ftpPassword, ftpHost, ftpPort) { client =>
    (0 until days).flatMap { d =>
      val out = new ByteArrayOutputStream()
      // retrieveFile returns false when a day's file cannot be fetched, and that day is skipped
      // rather than failing the report.
      if (client.retrieveFile(s"$ftpCsvPath/${time.plusDays(-d).toString("yyyyMMdd")}.csv", out))
        // Blank lines are dropped, so a trailing newline adds no empty row.
        new String(out.toByteArray, StandardCharsets.UTF_8).split("\n").filter(_.nonEmpty).toSeq
      else Nil
    }
  }

  private def wordLines(w: WordDetailInfo, statsType: Int, time: DateTime, startTime: DateTime): Seq[String] = {
    // Names are sorted so the text does not depend on set order.
    def names(set: util.Set[String]): String = set.asScala.toSeq.sorted.mkString("、")
    val name = if (statsType == 4) w.getRegionName else if (statsType == 5) "全部" else w.getOrgName
    // A null time gives an empty period, as in mail text. Daily reports show one date; others show
    // startTime to time.
    val period = if (time == null) "" else if (statsType == 1) time.toString("yyyy-MM-dd")
    else s"${startTime.toString("yyyy-MM-dd")}~${time.toString("yyyy-MM-dd")}"
    Seq(s"$name${KIND_NAMES(statsType)} $period",
      s"监控对象总数：${w.getMonitorNum}，已接入：${w.getAccessMonitorNum}，未接入：${w.getUnAccessMonitorNum}",
      s"上线：${w.getUplineMonitorNum}，离线：${w.getOfflineMonitorNum}",
      s"已定位：${w.getOperatorMonitorNum}，未定位：${w.getUnOperatorMonitorNum}",
      s"回传率80%以上：${w.getTrackRate80MonitorNum}（${names(w.getTrackRate80MonitorSet)}）",
      s"回传率30%以下：${w.getTrackRate30MonitorNum}（${names(w.getTrackRate30MonitorSet)}）",
      s"超速报警：${w.getOverSpeedMonitorNum}（${names(w.getOverSpeedMonitorSet)}）",
      s"疲劳驾驶：${w.getTireMonitorNum}（${names(w.getTireMonitorSet)}），合计时长：${Option(w.getTireTimeStr).getOrElse("0小时0分0秒")}",
      s"异常驾驶：${w.getExMoveMonitorNum}（${names(w.getExMoveMonitorSet)}）",
      s"报警督办：${w.getSuperviseNum}，超速：${w.getOverSpeedSuperviseNum}，疲劳：${w.getTireSuperviseNum}，" +
        s"终端：${w.getDeviceSuperviseNum}，已处理：${w.getDealSuperviseNum}，未处理：${w.getUnDealSuperviseNum}")
  }

  private def fileName(statsType: Int, key: String, time: DateTime): String =
    // Types 1 and 2 stamp the day, and types 3 to 5 the month of time.
    s"${FILE_KINDS(statsType)}_${key}_${time.toString(if (statsType <= 2) "yyyyMMdd" else "yyyyMM")}"

  /** 1-3 按天（time）与企业（MONITOR_ORG_FILE），4、5 按time所在月的1日与区域（REGION_FILE、ALL_REGION_FILE） */
  private def fileInfo(fileMap: util.Map[_, MonitorOrgFileInfo], key: Any, statsType: Int, time: DateTime, startTime: DateTime,
                       orgName: String, regionId: Integer, regionName: String, sendMail: String): MonitorOrgFileInfo =
    // Created once per key and shared by the excel and word writers. Types 1 to 3 take time in
    // seconds and the key's text converted by UuidUtils. Types 4 and 5 take the first day of
    // time's month at the same clock time, plus the region.
    fileMap.asInstanceOf[util.Map[Any, MonitorOrgFileInfo]].computeIfAbsent(key, _ => {
      val now = System.currentTimeMillis()
      val info = if (statsType <= 3) new MonitorOrgFileInfo(time.getMillis / 1000, UuidUtils.getBytesFromStr(String.valueOf(key)),
        statsType, orgName, now, null)
      else new MonitorOrgFileInfo(time.withDayOfMonth(1).getMillis / 1000, regionId, regionName, now, null)
      info.setSendMail(sendMail)
      info
    })

  private def localFile(name: String): File = {
    // mkdirs runs on every call, so the folder is recreated if it was removed.
    LOCAL_DIR.mkdirs()
    new File(LOCAL_DIR, name)
  }

  private def ftp[R](userName: String, password: String, host: String, port: Integer)(f: FTPClient => R): R = {
    val client = new FTPClient()
    client.setControlEncoding("UTF-8")
    // connect runs outside try, so a failed connect throws without calling disconnect.
    client.connect(host, port)
    try {
      // A refused login throws IOException, and f never runs.
      if (!client.login(userName, password)) throw new IOException(s"ftp登录失败：$host:$port")
      // Passive mode and binary type are set before f, so files are sent byte for byte.
      client.enterLocalPassiveMode()
      client.setFileType(FTP.BINARY_FILE_TYPE)
      f(client)
    } finally client.disconnect()
  }

  /** 上传到path目录（逐级创建），返回文件的ftp地址 */
  private def upload(client: FTPClient, host: String, port: Integer, path: String, file: File): String = {
    // Creates each prefix in turn, so "/r/csv" makes "/r" and then "/r/csv". makeDirectory's
    // result is ignored, so folders that already exist do not stop the upload.
    path.split("/").filter(_.nonEmpty).scanLeft("")(_ + "/" + _).tail.foreach(client.makeDirectory)
    val remote = s"$path/${file.getName}"
    val in = new FileInputStream(file)
    // A failed store throws with the server's last reply; the input stream closes either way.
    try if (!client.storeFile(remote, in)) throw new IOException(s"ftp上传失败：$remote ${client.getReplyString}")
    finally in.close()
    s"ftp://$host:$port$remote"
  }
}
