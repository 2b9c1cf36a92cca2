package com.zw.service.util

import java.util

import com.zw.platform.domain.oil.AlarmHandle
import com.zw.service.conf.ConfKeys
import com.zw.service.entity.AlarmHandleEntity
import org.apache.hadoop.hbase.client.Result
import org.apache.hadoop.hbase.util.Bytes
import org.apache.spark.sql.types.{DataTypes, StructField}
import scala.collection.JavaConverters._

object AlarmReportWorkerUtil {

  /**
   * Returns one entity per (plate, alarm type) group, in no fixed order.
   */
  def calculationAlarmHandleRecords(vcId: String, vcIdBytes: Array[Byte], records: util.List[Result]): util.List[AlarmHandleEntity] = {
    // Records without a plate number are dropped and the rest are sorted by start time from earliest
    // to latest; inside each (plate, alarm type) group, head is the earliest record and last is
    // the latest.
    records.asScala.map { record =>
      val row = record.getRow
      // 截取数据的行键 里面的部分数据 分别为报警类型、报警开始时间
      val alarmTypeByte = Bytes.copy(row, 24, 4)
      val alarmStartTime = Bytes.copy(row, 16, 8)
      // Both copies have their first byte set to zero before they are decoded, so that byte never
      // affects the alarm type or the start time.
      alarmTypeByte(0) = 0.toByte
      alarmStartTime(0) = 0.toByte
      val alarmType = Bytes.toInt(alarmTypeByte)

      val plateNumBytes = record.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_HANDLE_PLATE_NUMBER)
      val speed = record.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_HANDLE_SPEED)
      var alarmEndTime = record.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_END_TIME)
      // With no end time, the end time is the start time, so the record adds 0 to the duration.
      if (alarmEndTime == null) {
        alarmEndTime = alarmStartTime
      } else {
        alarmEndTime(0) = 0.toByte
      }
      val alarmStartLocation = record.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_START_LOCATION)
      val alarmEndLocation = record.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_END_LOCATION)
      val plateNum = Bytes.toString(plateNumBytes)
      val alarmSouce = record.getValue(ConfKeys.COLUMN_FAMILY, ConfKeys.ALARM_SOURCE)
      if (alarmSouce != null) {
        alarmSouce(0) = 0.toByte
      }
      (plateNum, alarmType, speed, alarmStartTime, alarmEndTime, alarmStartLocation, alarmEndLocation, alarmSouce)
      //去除车牌号为空的情况 然后进行排序
    }.filter(_._1 != null).sortBy(x => Bytes.toLong(x._4)).groupBy(x => (x._1, x._2)).map { line =>
      // Records without a speed are left out of the speed list only, so the record count can be
      // larger than the speed count. The start and end speeds are those of the earliest and the
      // latest record, null where that record has none.
      val rows = line._2
      // 车牌号  报警类型 记录数 车速 报警起始时间 报警结束时间 报警起始位置 报警结束位置 报警持续时间
      // 报警来源 首条车速 末条车速
      (line._1._1, line._1._2, rows.length, rows.map(_._3).filter(_ != null).map(x => Bytes.toString(x).toDouble), rows.map(_._4), rows.map(_._5), rows.map(_._6), rows.map(_._7), rows.map(y => Bytes.toLong(y._5) - Bytes.toLong(y._4)), rows.map(_._8),
        speedOf(rows.head._3), speedOf(rows.last._3))
      // 车牌号 报警类型 记录数 车速集合不能为空
    }.filter(_._4.nonEmpty).map { x =>
      //  计算车辆最小、最大、总计、次数
      // 车牌号  报警类型 报警次数 车速最小值 车速最大值 车速总和 车速个数 第一个报警开始时间 第一个报警开始位置 第一次对应车速 最后一个报警结束时间 最后一条报警结束位置 最后一条对应车速 报警时长 报警来源
      // A head record without an alarm source counts as source 0, as in AlarmReportTransform.
      (x._1, x._2, x._3, x._4.min, x._4.max, x._4.sum, x._4.length, Bytes.toLong(x._5.head), Bytes.toString(x._7.head), x._11, Bytes.toLong(x._6.last), Bytes.toString(x._8.last), x._12, x._9.sum,
        if (x._10.head == null) 0 else Bytes.toInt(x._10.head))
    }.map { alarmReport =>
      val plate = alarmReport._1
      val alarmType = alarmReport._2
      val count = alarmReport._3
      val minSpeed = alarmReport._4
      val maxSpeed = alarmReport._5
      val totalSpeed = alarmReport._6
      val totalNum = alarmReport._7
      val alarmStartTime = alarmReport._8
      val alarmStartLocation = alarmReport._9
      val alarmStartSpeed = alarmReport._10
      val alarmEndTime = alarmReport._11
      val alarmEndLocation = alarmReport._12
      val alarmEndSpeed = alarmReport._13
      val duration = alarmReport._14
      val alarmSource = alarmReport._15

      val alarmHandleEntity = new AlarmHandleEntity
      val alarmHandle = new AlarmHandle
      alarmHandle.setVehicleId(vcId)
      alarmHandle.setVehicleIdHbase(vcIdBytes)
      // 车牌号、报警类型、报警条数
      alarmHandle.setPlateNumber(plate)
      alarmHandle.setAlarmType(alarmType)
      alarmHandle.setAlarmNumber(count)
      //最小、最大、总计、次数
      alarmHandleEntity.setMinSpeed(minSpeed)
      alarmHandleEntity.setMaxSpeed(maxSpeed)
      alarmHandleEntity.setTotalSpeed(totalSpeed)
      alarmHandleEntity.setTotalNum(totalNum)

      alarmHandleEntity.setAlarmStartTime(alarmStartTime)
      alarmHandleEntity.setAlarmStartLocation(alarmStartLocation)
      alarmHandleEntity.setAlarmStartSpeed(alarmStartSpeed)

      alarmHandleEntity.setAlarmEndTime(alarmEndTime)
      alarmHandleEntity.setAlarmEndLocation(alarmEndLocation)
      alarmHandleEntity.setAlarmEndSpeed(alarmEndSpeed)

      alarmHandleEntity.setDuration(duration)
      alarmHandleEntity.setAlarmSource(getAlarmSourceName(alarmSource))
      alarmHandleEntity.setAlarmHandle(alarmHandle)
      alarmHandleEntity
      //处理报警统计完成
    }.toList.asJava
  }

    // Prints (1,1,2,10.0,10.0,10.0): two records, but only one has a speed.
    def main(args: Array[String]): Unit = {
      val a = Array(("1", 1, Bytes.toBytes(10.toString)), ("1", 1, null))
      a.groupBy(x => (x._1, x._2)).map { x =>
        (x._1._1, x._1._2, x._2.length, x._2.map(_._3).filter(_ != null).map(x => Bytes.toString(x).toDouble))
      }.map { x =>
        (x._1, x._2, x._3, x._4.min, x._4.max, x._4.sum / x._4.length)
      }.foreach(println(_))
  }

  private def speedOf(speed: Array[Byte]): java.lang.Double = if (speed == null) null else Bytes.toString(speed).toDouble

  /**
   * Any code other than 0 or 1 becomes an empty name.
   */
  private def getAlarmSourceName(alarmSource: Int): String ={
    alarmSource match {
      case 0 => "终端报警"
      case 1 => "平台报警"
      case _ => ""
    }
  }

  //获取AlarmReport表结构
  def getAlarmReportSchema(): Array[StructField] ={
    // Rows built for this schema must supply their values in this order.
    Array(
      DataTypes.createStructField("ORG_ID", DataTypes.StringType, false),
      DataTypes.createStructField("DAY", DataTypes.LongType, false),
      DataTypes.createStructField("MONITOR_ID", DataTypes.StringType, false),
      DataTypes.createStructField("MONITOR_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("ORG_NAME", DataTypes.StringType, true),
      DataTypes.createStructField("PLATE_COLOR", DataTypes.IntegerType, true),
      DataTypes.createStructField("MONITOR_TYPE", DataTypes.StringType, true),
      DataTypes.createStructField("ALARM_START_TIME", DataTypes.LongType, true),
      DataTypes.createStructField("ALARM_END_TIME", DataTypes.LongType, true),
      DataTypes.createStructField("MAX_SPEED", DataTypes.DoubleType, true),
      DataTypes.createStructField("SPEED_LIMIT", DataTypes.DoubleType, true),
      DataTypes.createStructField("SEVERITY", DataTypes.DoubleType, true),
      DataTypes.createStructField("ALARM_START_LOCATION", DataTypes.StringType, true),
      DataTypes.createStructField("ALARM_END_LOCATION", DataTypes.StringType, true),
      DataTypes.createStructField("SPEED_TIME", DataTypes.IntegerType, true),
      DataTypes.createStructField("ALARM_TYPE", DataTypes.IntegerType, true),
      DataTypes.createStructField("ALARM_START_HHMM", DataTypes.IntegerType, true)
    )
  }
}
