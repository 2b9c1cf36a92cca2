package com.zw.service.util

import java.util.Properties

import com.zw.service.entity.monitor.TaskStateEntity
import org.apache.spark.rdd.RDD
import org.apache.spark.util.LongAccumulator
import org.slf4j.LoggerFactory

/**
  * 任务运行记录：任务开始、结束各写一行日志
  */
object DevOpsUtil {

  private val log = LoggerFactory.getLogger(this.getClass)

  @volatile private var props: Properties = new Properties()

  def init(props: Properties): Unit = {
    if (props != null) this.props = props
  }

  def pushStartTaskMessage(messageType: String, taskId: String, nameSpace: String): TaskStateEntity = {
    val entity = new TaskStateEntity
    try {
      entity.setMessageType(messageType)
      entity.setTaskId(taskId)
      entity.setNameSpace(nameSpace)
      entity.setStartTime(System.currentTimeMillis())
      entity.setState("running")
      log.info(s"task start: taskId=$taskId, messageType=$messageType, nameSpace=$nameSpace, startTime=${entity.getStartTime}")
    } catch {
      case e: Exception => log.error("push start task message failed.", e)
    }
    entity
  }

  def pushEndTaskMessage(taskEntity: TaskStateEntity, messageType: String, errorNum: Int, nameSpace: String): Unit = {
    try {
      taskEntity.setEndTime(System.currentTimeMillis())
      taskEntity.setErrorNum(errorNum)
      taskEntity.setState(if (errorNum > 0) "failed" else "success")
      log.info(s"task end: taskId=${taskEntity.getTaskId}, messageType=$messageType, nameSpace=$nameSpace, " +
        s"startTime=${taskEntity.getStartTime}, endTime=${taskEntity.getEndTime}, errorNum=$errorNum, state=${taskEntity.getState}")
    } catch {
      case e: Exception => log.error("push end task message failed.", e)
    }
  }

  /**
    * The end message of a task whose failed records are counted in errorNum on the executors while
    * `rdds` are computed. Each of them is cached and computed first, so the count is whole when it
    * is sent, and the sink then reads the cached rows.
    */
  def pushEndTaskMessage(taskEntity: TaskStateEntity, messageType: String, errorNum: LongAccumulator, nameSpace: String,
                         rdds: RDD[_]*): Unit = {
    rdds.foreach(_.cache().count())
    pushEndTaskMessage(taskEntity, messageType, errorNum.value.toInt, nameSpace)
  }
}
