/*
 * Reads a JSON text that describes named jobs made of tasks and checks its layout, stopping the
 * whole process if any rule is broken. parse builds the JSONObject and stores it in the shared
 * field json. It then calls validationJson, which checks the top-level keys and records the
 * top-level name in name. validationJson hands each job to validateJobConfiguration, which hands
 * each task to validateTaskConfiguration. Each broken rule throws an Exception whose message names
 * the key, and parse's catch turns every such failure into a log entry and exit status 1.
 */
package com.zw.util

import java.util.Properties

import com.zw.conf.ConfigKeys._
import org.json.{JSONArray, JSONObject}
import org.slf4j.LoggerFactory

import collection.JavaConverters._

object ParseJson {
  /**
   * Holds the top-level name of the last validated document. It stays null until validationJson
   * gets past the name check.
   */
  var name: String = _
  /**
   * Set before validation runs, so it already holds the new object while the checks are still
   * going on.
   */
  var json: JSONObject = _
  private val log = LoggerFactory.getLogger(ParseJson.getClass)

  /**
   * Malformed JSON from the constructor and every validation error reach the same catch. So this
   * method returns normally only for a document that passed all checks, and callers never see an
   * exception.
   */
  def parse(props:Properties,jsonStr: String): Unit = {
    try {
      json = new JSONObject(jsonStr)
      validationJson(json)
    } catch {
      case ex: Exception => {
        log.error(s"parse gather.json file exception. and jsonStr is \n $jsonStr", ex)
        // Ends the JVM rather than rethrowing, so no caller can recover from a bad document.
        System.exit(1)
      }
    }
 }
  /**
    * 1.name 是必须项  不能为空
    * 2.version 是必须项  不能为空
    * 3.paraller 是可选项，不为空时必须是boolean类型
    * 4.params 是可选项，不为空时必须是json对象，是公共配置
    * 5.Job：
    * 1）.name 是该job的名,是必须项，不能为空，必须是String类型
    * 2).params 是可选项，不为空时必须是json对象，是该job的配置
    * 3).open 是可选项，不为空时必须是boolean类型
    * a).Task:
    * 1).name 是该Task的名字，是必须项，不能为空，必须是String类型
    * 2),params 是可选项，不为空时必须是json对象，是该Task的配置
    * 3).open 是可选项，不为空时必须是boolean类型
    * 4).source 是该Task的数据来源，是必须项，不能为空，必须是String类型
    * 5).transform 是该Task的转换操作，该项是可选配置，不为空时必须是JSONArray类型，其中每一项必须是String类型
    * 6).sink 是该Task的存储操作，是必须项，不能为空，必须是String类型
    *
    */

  def validationJson(json: JSONObject): Unit = {
    //如果name选项为空值，则抛出异常
    if (json.isNull(GATHER_JSON_NAME)) {
      throw new Exception(s"data flow diagram file missing $GATHER_JSON_NAME configuration.")
    }
    // A name that is present but not a string makes this cast throw ClassCastException, which
    // parse also catches.
    name=json.get(GATHER_JSON_NAME).asInstanceOf[String]
    if (json.isNull(GATHER_JSON_VERSION)) {
      throw new Exception(s"data flow diagram missing $GATHER_JSON_VERSION configuration.")
    }
    // org.json's isNull is true both for a missing key and for an explicit JSON null, so optional
    // keys may be left out or set to null. A quoted "true" fails this check, because only a real
    // Boolean passes.
    if (!json.isNull(GATHER_JSON_PARALLER) && !json.get(GATHER_JSON_PARALLER).isInstanceOf[Boolean]) {
      throw new Exception(s"configuration:$GATHER_JSON_PARALLER is not boolean type.")
    }
    if (!json.isNull(GATHER_JSON_PARAMS) && !json.get(GATHER_JSON_PARAMS).isInstanceOf[JSONObject]) {
      throw new Exception(s"public configuration:$GATHER_JSON_PARAMS must be Json type.\n$json")
    }

    if (json.isNull(GATHER_JSON_JOBS)) {
      throw new Exception(s"data flow diagram file missing $GATHER_JSON_JOBS configuration.")
    }
    // Only a JSONArray is accepted. A single job object or a string falls to the default case, and
    // an empty array also aborts.
    json.get(GATHER_JSON_JOBS) match {
      case jobs: JSONArray => {
        if (jobs.isEmpty) {
          throw new Exception(s"there are no jobs to run.")
        } else {
          jobs.iterator().asScala.foreach(job => {
            validateJobConfiguration(job)
          })
        }
      }
      case _ => throw new Exception(s"configuration:$GATHER_JSON_JOBS is not JSONArray.")
    }
  }

  /**
   * Typed AnyRef because the Java iterator of JSONArray yields plain Objects. Checks run in order:
   * name present, name is a string, open, params, tasks.
   */
  private def validateJobConfiguration(job: AnyRef): Unit = {
    job match {
      case jobJson: JSONObject => {
        //job的名字不能为空
        if (jobJson.isNull(GATHER_JOB_NAME)) {
          throw new Exception(s"job configuration: $GATHER_JOB_NAME is empty.")
        } else {
          if (jobJson.get(GATHER_JOB_NAME).isInstanceOf[String]) {
            val jobName = jobJson.get(GATHER_JOB_NAME).asInstanceOf[String]
            //进行job的open配置选项验证，如果该配置项不为空，且不是Boolean类型的，不通过
            if (!jobJson.isNull(GATHER_JOB_OPEN) && !jobJson.get(GATHER_JOB_OPEN).isInstanceOf[Boolean]) {
              throw new Exception(s"job:$jobName -----> configuration: $GATHER_JOB_OPEN must be boolean type.")
            }
            //对job参数进行配置验证
            if (!jobJson.isNull(GATHER_JOB_PARAMS) && !jobJson.get(GATHER_JOB_PARAMS).isInstanceOf[JSONObject]) {
              throw new Exception(s"job:$jobName -----> configuration: $GATHER_JOB_PARAMS must be Json type.")
            }
            // Unlike the optional keys, tasks is read with get and no isNull guard. org.json's get
            // throws JSONException for a missing key, and parse's catch still handles it.
            jobJson.get(GATHER_JOB_TASKS) match {
              case tasks: JSONArray => {
                // An empty task list only logs a warning and passes, whereas an empty jobs list is
                // fatal.
                if (tasks.isEmpty) {
                  log.warn(s"job:$jobName has no task to run.")
                } else {
                  tasks.iterator().asScala.foreach(task => {
                    validateTaskConfiguration(jobName, task)
                  })
                }
              }
              case _ => {
                throw new Exception(s"job:$jobName ----->configuration: $GATHER_JOB_TASKS is not JSONArray.")
              }
            }
          } else {
            throw new Exception(s"job configuration: $GATHER_JOB_NAME is not string type.")
          }
        }
      }
      case _ => throw new Exception(s"job must be JSONObject type.")
    }
  }

  /**
   * Checks run in order: name, open, params, source, sink, transform, and the first failure wins.
   * For example, {"name":"t1","source":"s","sink":1} passes source and then throws the sink "is
   * not string type" message.
   */
  private def validateTaskConfiguration(jobName: String, task: AnyRef): Unit = {
    //对task进行验证
    task match {
      case taskJson: JSONObject => {
        //task的名字不能为空
        if (taskJson.isNull(GATHER_TASK_NAME)) {
          throw new Exception(s"job:$jobName -----> configuration: $GATHER_TASK_NAME is empty.")
        } else {
          if (taskJson.get(GATHER_TASK_NAME).isInstanceOf[String]) {
            val taskName = taskJson.get(GATHER_TASK_NAME).asInstanceOf[String]
            //进行task的open配置选项验证，如果该配置项不为空，且不是Boolean类型的，不通过
            if (!taskJson.isNull(GATHER_TASK_OPEN) && !taskJson.get(GATHER_TASK_OPEN).isInstanceOf[Boolean]) {
              throw new Exception(s"job:$jobName,task:$taskName -----> configuration: $GATHER_TASK_OPEN must be boolean type.")
            }
            //对task参数进行配置验证
            if (!taskJson.isNull(GATHER_TASK_PARAMS) && !taskJson.get(GATHER_TASK_PARAMS).isInstanceOf[JSONObject]) {
              throw new Exception(s"job:$jobName,task:$taskName -----> configuration: $GATHER_TASK_PARAMS must be Json type.")
            }
            //source不能为空，并且是String类型
            if (taskJson.isNull(GATHER_TASK_SOURCE)) {
              throw new Exception(s"job:$jobName,task:$taskName -----> configuration: $GATHER_TASK_SOURCE is empty.")
            }
            if (taskJson.get(GATHER_TASK_SOURCE).isInstanceOf[String]) {
              //sink不能为空，并且是String类型
              if (taskJson.isNull(GATHER_TASK_SINK)) {
                throw new Exception(s"job:$jobName,task:$taskName -----> configuration: $GATHER_TASK_SINK is empty.")
              }
              if (taskJson.get(GATHER_TASK_SINK).isInstanceOf[String]) {
                //transform可以为空，不为空的时候，必须是JSONArray类型
                if (!taskJson.isNull(GATHER_TASK_TRANSFORM)) {
                  taskJson.get(GATHER_TASK_TRANSFORM) match {
                    case transforms: JSONArray => {
                      // Every element must be a string. A JSON null element arrives as
                      // JSONObject.NULL, not a String, so it is rejected.
                      transforms.iterator().asScala.foreach {
                        case _: String => //验证通过
                        case _ => throw new Exception(s"job:$jobName,task:$taskName -----> transfrom name is not string type.")
                      }
                    }
                    case _ => throw new Exception(s"job:$jobName,task:$taskName -----> configuration: $GATHER_TASK_TRANSFORM is not JsonArray type.")
                  }
                }
              } else {
                throw new Exception(s"job $jobName ,task $taskName -->configuration: $GATHER_TASK_SINK is not string type.")
              }
            } else {
              throw new Exception(s"job:$jobName,task:$taskName -----> configuration: $GATHER_TASK_SOURCE is not string type.")
            }
          } else {
            throw new Exception(s"job:$jobName -----> configuration: $GATHER_TASK_NAME is not string type.")
          }
        }
      }
      case _ => throw new Exception(s"job $jobName is not Json type.")
    }
  }
}
