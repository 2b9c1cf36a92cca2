/*
 * Builds a run graph of jobs and tasks from a JSON flow description plus startup properties, then
 * runs it on Spark. `assemble` merges parameters in layers (properties, graph `params`, job
 * `params`, task `params`), each later layer overriding keys of the earlier one. It expands a
 * job's `rerunDate` into one job entry per day and checks every task's classes through
 * `FlowChartUtil`. `join` then runs the jobs one after another or concurrently, and each task
 * instantiates its source, transform and sink classes by reflection. Tasks on the newer API share
 * HBase settings on the SparkContext through a counter kept in the companion object.
 */
package com.zw.schedule

import java.util
import java.util.Properties

import com.zw.api.newapi.{SinkNewAPI, SourceNewAPI, TransformNewAPI}
import com.zw.api.{Sink, Source, Transform}
import com.zw.conf.ConfigKeys
import com.zw.service.util.RedisUtil
import com.zw.util.FlowChartUtil
import org.apache.commons.lang3.StringUtils
import org.apache.hadoop.conf.Configuration
import org.apache.spark.sql.{Row, SparkSession}
import org.joda.time.{DateTime, Days}
import org.joda.time.format.DateTimeFormat
import org.json.{JSONArray, JSONObject}
import org.slf4j.LoggerFactory

import scala.collection.JavaConverters._

/**
 * Holds no state besides the logger, so one instance can assemble and run any number of graphs;
 * the HBase coordination lives in the companion object and is shared across instances.
 */
class FlowChartManage {

  /**
    * 流程调度图中实体Graph
    * @param name
    * @param version
    * @param parallel
    * @param params
    * @param jobs
    */
  case class GraphEntity(name: String
                         , version: String
                         , parallel: Boolean
                         , params: util.Map[String, AnyRef]
                         , jobs: util.List[JobEntity])

  /**
    * 流程调度图中实体Job
    * @param jobName
    * @param jobOpen
    * @param jobParams
    * @param tasks
    */
  case class JobEntity(jobName: String
                       , jobOpen: Boolean
                       , jobParams: util.Map[String, AnyRef]
                       , tasks: util.List[TaskEntity])

  /**
    * 流程调度图中实体Task
    * @param taskName
    * @param taskOpen
    * @param taskParams
    * @param taskSource
    * @param taskTransform
    * @param taskSink
    */
  case class TaskEntity(taskName: String
                        , taskOpen: Boolean
                        , taskParams: util.Map[String, AnyRef]
                        , taskSource: String
                        , taskTransform: util.List[String]
                        , taskSink: String)

  private val log = LoggerFactory.getLogger(this.getClass)

  /**
    * 构建流程调度图图实体
    * @param props
    * @param json
    * @return
    */
  def assemble(props: Properties, json: JSONObject): GraphEntity = {

    //获取流程调度图公共变量
    val (name, version, parallel, publicParams) = assemblePublicEnv(props, json)

    //组装所有Job
    val jobEntitys = assembleJob(json, publicParams)

    val graphEntity = GraphEntity(name
      , version
      , parallel
      , publicParams
      , jobEntitys
    )

    //验证type类型  动态类型Source是否实现Source接口 Sink是否实现Sink接口 Transform是否实现Transform接口
    validateSubClass(graphEntity)

    graphEntity
  }

  //获取公共变量
  private def assemblePublicEnv(props: Properties, json: JSONObject): Tuple4[String, String, Boolean, util.Map[String, AnyRef]] = {

    // org.json `get` throws when the key is absent, so `name` and `version` are required, while
    // `isNull` below also returns true for an absent key, letting `parallel` default to false.
    val name = json.get(ConfigKeys.GATHER_JSON_NAME).asInstanceOf[String]
    val version = json.get(ConfigKeys.GATHER_JSON_VERSION).asInstanceOf[String]
    var parallel = false
    if (!json.isNull(ConfigKeys.GATHER_JSON_PARALLER)) {
      parallel = json.get(ConfigKeys.GATHER_JSON_PARALLER).asInstanceOf[Boolean]
    }

    val publicParams = new util.HashMap[String, AnyRef]()

    // Properties are copied first so that the JSON `params` block, added next with `putAll`,
    // overrides any key both define.
    props.keySet().asScala
      .foreach(key => {
        publicParams.put(key.asInstanceOf[String], props.getProperty(key.asInstanceOf[String]))
    })

    //全局变量设置
    if (!json.isNull(ConfigKeys.GATHER_JSON_PARAMS)) {
      publicParams.putAll(json.getJSONObject(ConfigKeys.GATHER_JSON_PARAMS).toMap)
    }

    (name, version, parallel, publicParams)
  }

  //组装所有Job
  private def assembleJob(json: JSONObject, params: util.Map[String, AnyRef]): util.List[JobEntity] = {

    val jobs = new util.ArrayList[JobEntity]()

    // The `jobs` key is required: `get` throws if it is missing, and the cast fails if it is not
    // an array.
    val jobArray = json.get(ConfigKeys.GATHER_JSON_JOBS).asInstanceOf[JSONArray]

    if (!jobArray.isEmpty) {
      jobArray.iterator().asScala
        .foreach(job => {
          val jobJson = job.asInstanceOf[JSONObject]

          //获取job名称
          val jobName = jobJson.getString(ConfigKeys.GATHER_JOB_NAME)

          //知否开启当前Job
          var jobOpen = true
          if (!jobJson.isNull(ConfigKeys.GATHER_JOB_OPEN)) {
            jobOpen = jobJson.get(ConfigKeys.GATHER_JOB_OPEN).asInstanceOf[Boolean]
          }

          if (jobOpen) {
            //job运行参数设置
            val jobParams = new util.HashMap[String, AnyRef]()
            // Each open job starts from a fresh copy of the graph parameters, so job-level
            // overrides never leak into other jobs.
            jobParams.putAll(params)

            if (!jobJson.isNull(ConfigKeys.GATHER_JOB_PARAMS) && !jobJson.get(ConfigKeys.GATHER_JOB_PARAMS).asInstanceOf[JSONObject].isEmpty) {
              jobParams.putAll(jobJson.getJSONObject(ConfigKeys.GATHER_JOB_PARAMS).toMap)
            }

            //如果rerunDate 不为空则进行数据重跑
            if (StringUtils.isNotBlank(jobParams.get("rerunDate").asInstanceOf[String])) {
              //需要重跑日期的列表,可以是单个，逗号分隔，或者~拼接
              val rerunTimes = jobParams.get("rerunDate").asInstanceOf[String]

              val dtFmt = DateTimeFormat.forPattern("yyyy-MM-dd")

              // Starts empty and collects every day to rerun; parsing uses the strict `yyyy-MM-dd`
              // pattern with no trimming, so a value such as "A, B" with a space throws from Joda
              // when parsing " B".
              var days = new Array[DateTime](0)
              if (rerunTimes.contains(",")) {
                days = rerunTimes.split(",").map(dtFmt.parseDateTime(_))
              }
              else if (rerunTimes.contains("~")) {
                // The range is inclusive at both ends: if B is two days after A, "A~B" yields
                // three days; if the start is after the end, the list stays empty and the job adds
                // nothing.
                var startDate = dtFmt.parseDateTime(rerunTimes.split("~")(0))
                val endDate = dtFmt.parseDateTime(rerunTimes.split("~")(1))
                while (!startDate.isAfter(endDate)) {
                  days = days :+ startDate
                  startDate = startDate.plusDays(1)
                }
              } else {
                days = days :+ dtFmt.parseDateTime(rerunTimes)
              }

              // All days reuse the same `jobParams` map, but `assembleTask` copies it into each
              // task's own map, so every task keeps the `source.advance.day` of its day. For
              // example, a date five days before or after today's midnight gives 5, because of
              // `Math.abs`.
              days.foreach(d => {
                jobParams.put("source.advance.day",Math.abs(Days.daysBetween(DateTime.now.withMillisOfDay(0), d).getDays).asInstanceOf[AnyRef])
                val tasks = assembleTask(jobName, jobJson.get(ConfigKeys.GATHER_JOB_TASKS).asInstanceOf[JSONArray], jobParams)
                // A job whose tasks are all closed is left out of the graph rather than added with
                // an empty task list.
                if (tasks.size() > 0) {
                  jobs.add(JobEntity(jobName
                    , jobOpen
                    , jobParams
                    , tasks
                  ))
                  log.info(s"add job:${jobName} to graph, and task num is ${tasks.size()}")
                } else {
                  log.warn(s"job:${jobName} has no task to run.")
                }
              })
            } else {
              val tasks = assembleTask(jobName, jobJson.get(ConfigKeys.GATHER_JOB_TASKS).asInstanceOf[JSONArray], jobParams)
              if (tasks.size() > 0) {
                jobs.add(JobEntity(jobName
                  , jobOpen
                  , jobParams
                  , tasks
                ))
                log.info(s"add job:${jobName} to graph, and task num is ${tasks.size()}")
              } else {
                log.warn(s"job:${jobName} has no task to run.")
              }
            }

          } else {
            log.warn(s"configuration:${ConfigKeys.GATHER_JOB_OPEN} is set to false, Skip Job:${jobName}.")
          }
        })
    }
    jobs
  }

  /**
   * Returns only the tasks whose `open` flag is absent or true, each with its own parameter map
   * built from a copy of the job parameters overlaid by the task's own `params`.
   */
  private def assembleTask(jobName: String, jobJson: JSONArray, jobParams: util.Map[String, AnyRef]): util.List[TaskEntity] = {

    val tasks = new util.ArrayList[TaskEntity]()
    jobJson.iterator().asScala
      .foreach(task => {
        val taskJson = task.asInstanceOf[JSONObject]

        val taskName = taskJson.get(ConfigKeys.GATHER_TASK_NAME).asInstanceOf[String]

        var taskOpen = true
        if (!taskJson.isNull(ConfigKeys.GATHER_TASK_OPEN)) {
          taskOpen = taskJson.get(ConfigKeys.GATHER_TASK_OPEN).asInstanceOf[Boolean]
        }

        if (taskOpen) {
          val taskSource = taskJson.get(ConfigKeys.GATHER_TASK_SOURCE).asInstanceOf[String]
          val taskSink = taskJson.get(ConfigKeys.GATHER_TASK_SINK).asInstanceOf[String]
          var taskTransform: util.List[String] = null
          if (!taskJson.isNull(ConfigKeys.GATHER_TASK_TRANSFORM)) {
            // The JSON array of class names becomes a Java list; a task without a transform key
            // keeps null, which `runTask` checks before iterating.
            taskTransform = taskJson.get(ConfigKeys.GATHER_TASK_TRANSFORM).asInstanceOf[JSONArray].iterator().asScala.toList.asJava.asInstanceOf[util.List[String]]
          }

          //组合配置
          val taskParams = new util.HashMap[String, AnyRef]()
          taskParams.putAll(jobParams)
          if (!taskJson.isNull(ConfigKeys.GATHER_TASK_PARAMS) && !taskJson.get(ConfigKeys.GATHER_TASK_PARAMS).asInstanceOf[JSONObject].isEmpty) {
            taskParams.putAll(taskJson.getJSONObject(ConfigKeys.GATHER_TASK_PARAMS).toMap)
          }

          tasks.add(TaskEntity(taskName
            , taskOpen
            , taskParams
            , taskSource
            , taskTransform
            , taskSink
          ))
        } else {
          log.warn(s"job:${jobName}, task:${taskName} is set to not open, skip it.")
        }
      })
    tasks
  }

  /**
    * 验证动态加载配置class的正确性
    * @param graphEntity
    */
  def validateSubClass(graphEntity: GraphEntity): Unit = {
    // Walks every task of every job and passes its source, transform list and sink names to the
    // matching `FlowChartUtil` check, so any handling of a bad class name comes from those checks
    // before anything runs.
    graphEntity.jobs.asScala
      .foreach(job => {
        job.tasks.asScala
          .foreach(task => {
            //验证Source
            FlowChartUtil.validateSourceClass(job.jobName, task.taskName, task.taskSource)
            //验证Transform
            FlowChartUtil.validateTransformClass(job.jobName, task.taskName, task.taskTransform)
            //验证Sink
            FlowChartUtil.validateSinkClass(job.jobName, task.taskName, task.taskSink)
          })
      })
  }

  /**
    * 解析graphEntity实体具体执行方法
    * @param graphEntity
    * @param sparkSession
    */
  def join(graphEntity: GraphEntity, sparkSession: SparkSession): Unit = {

    log.info(s"Start Run ${graphEntity.name},Version:${graphEntity.version},Parallel:${graphEntity.parallel}")

    val parallel = graphEntity.parallel

    // The `parallel` flag comes from the graph JSON and defaults to false in `assemblePublicEnv`.
    if (parallel) {
      multiThreadRun(graphEntity, sparkSession)
    } else {
      singleThreadRun(graphEntity, sparkSession)
    }

    log.info("End Of All.")

  }

  //单线程运行graph
  private def singleThreadRun(graphEntity: GraphEntity, sparkSession: SparkSession): Unit = {
    // Jobs run in list order, and so do the tasks within each job.
    graphEntity.jobs.asScala
      .foreach(job => {
        log.info(s"Start job:${job.jobName}")
        job.tasks.asScala
          .foreach(task => {
            log.info(s"Start job:${job.jobName}-->task:${task.taskName}")
            runTask(task, sparkSession)
          })
        log.info(s"End job:${job.jobName}")
      })
  }

  //多线程运行graph
  private def multiThreadRun(graphEntity: GraphEntity, sparkSession: SparkSession): Unit = {
    // `.par` spreads jobs over Scala's parallel collection pool, so several jobs can share the
    // SparkSession at once; tasks inside one job still run in order on one thread.
    graphEntity.jobs.asScala.par
      .foreach(job => {
        log.info(s"Start job:${job.jobName}")
        job.tasks.asScala
          .foreach(task => {
            log.info(s"Start task:${job.jobName}")
            runTask(task, sparkSession)
            log.info(s"End task:${job.jobName}")
          })
        log.info(s"End job:${job.jobName}")
      })
  }

  //执行task，整合source，transfrom，sink
  private def runTask(task: TaskEntity, sparkSession: SparkSession): Unit = {

    val params = task.taskParams

    // The branch is picked by testing a fresh instance of the source class; every test and use
    // calls `newInstance` again, and a class matching neither interface makes the task do nothing.
    val sourceClass = Class.forName(task.taskSource)
    if (sourceClass.newInstance().isInstanceOf[Source]) {
      val source = sourceClass.newInstance().asInstanceOf[Source]
      // Transforms are chained: each receives the previous transform's output, and the sink writes
      // the last one.
      var dataFrame = source.load(sparkSession, params)

      //transform
      if (task.taskTransform != null && task.taskTransform.size() > 0) {
        task.taskTransform.asScala.foreach(transformName => {
          val transformClass = Class.forName(transformName)
          val transform = transformClass.newInstance().asInstanceOf[Transform]
          dataFrame = transform.transform(dataFrame, params)
        })
      }

      val sinkClass = Class.forName(task.taskSink)
      val sink = sinkClass.newInstance().asInstanceOf[Sink]
      // Each partition calls `open`, then `process` for every row, then `close` on its copy of the
      // sink captured in the closure, so these run on the executors.
      dataFrame.foreachPartition((rows: Iterator[Row]) => {
        sink.open(params)
        rows.foreach(row => sink.process(row))
        sink.close()
      })

    } else if (sourceClass.newInstance().isInstanceOf[SourceNewAPI[_]]) {
      log.info("phoenix.url:" + params.get("phoenix.url").asInstanceOf[String])
      // 形如 jdbc:phoenix:<host>:<port>:<znode>
      val zkUrlPhoenix = params.get("phoenix.url").asInstanceOf[String]
      val zkUrl = params.get("hbase.zookeeper.quorum").asInstanceOf[String]
      // Splitting "jdbc:phoenix:<host>:<port>:<znode>" on ':' gives jdbc, phoenix, host, port,
      // znode, so index 3 is the port and index 4 the znode.
      val zkPort = zkUrlPhoenix.split(":")(3) //"2181"
      val hbaseMaster = params.get("hbase.master").asInstanceOf[String]
      val hbaseZnode = zkUrlPhoenix.split(":")(4) //"/hbase-unsecure"

      // These settings go on the shared SparkContext before source.load, so the source, the
      // transforms and the sink read HBase with them. In parallel mode a task with other settings
      // waits until the tasks on the current ones have ended.
      FlowChartManage.useHbaseSettings(sparkSession.sparkContext.hadoopConfiguration, Seq(
        "hbase.zookeeper.quorum" -> zkUrl, "hbase.zookeeper.property.clientPort" -> zkPort,
        "hbase.master" -> hbaseMaster, "zookeeper.znode.parent" -> hbaseZnode))
      // `useHbaseSettings` runs before the `try`, so `releaseHbaseSettings` in `finally` only runs
      // for a task that did take a slot. It runs even if loading or the sink throws, which keeps
      // the user count from staying above zero and blocking other settings forever.
      try {
        RedisUtil.createRedisConn(params)
        val source = sourceClass.newInstance().asInstanceOf[SourceNewAPI[Any]]
        val inputRDD = source.load(sparkSession, params)
        val sinkClass = Class.forName(task.taskSink)
        val sink = sinkClass.newInstance().asInstanceOf[SinkNewAPI]
        sink.open(params)
        //transform
        if (task.taskTransform != null && task.taskTransform.size() > 0) {
          task.taskTransform.asScala.foreach(transformName => {
            // Every transform receives the same `inputRDD` from the source, not the previous
            // transform's result, and each output goes straight to the sink. A failing transform
            // is logged, and the ones after it still run.
            try {
              val transformClass = Class.forName(transformName)
              val transform = transformClass.newInstance().asInstanceOf[TransformNewAPI[Any]]
              transform.open(params)
              val outputRDD = transform.process(inputRDD, params)
              sink.output(outputRDD._1, outputRDD._2)
            } catch {
              case e: Exception => log.error(s"${transformName}执行失败", e);
            }
          })
        }
      } finally FlowChartManage.releaseHbaseSettings()
    }
  }

}

/**
 * Its state is shared by every task in the JVM because the Hadoop configuration belongs to the one
 * SparkContext.
 */
object FlowChartManage {
  // The HBase settings on the shared Hadoop configuration, and how many running tasks read them.
  private var hbaseSettings: Seq[(String, String)] = Nil
  /**
   * Counts tasks between `useHbaseSettings` and `releaseHbaseSettings`; `hbaseSettings` stays set
   * after the count drops to zero, so a later task with equal settings never waits.
   */
  private var hbaseSettingsUsers = 0

  /** Waits until no running task reads other HBase settings, then sets these for one more task. */
  private def useHbaseSettings(conf: Configuration, settings: Seq[(String, String)]): Unit = synchronized {
    // The loop rechecks after each wake-up. For example, with task A on settings S1 (count 1),
    // task B with S2 waits, while task C with S1 passes and raises the count to 2; B proceeds only
    // when the count returns to 0.
    while (hbaseSettingsUsers > 0 && hbaseSettings != settings) wait()
    // Keys are written on the live configuration while holding the lock, and only once no running
    // task depends on different values.
    settings.foreach { case (key, value) => conf.set(key, value) }
    hbaseSettings = settings
    hbaseSettingsUsers += 1
  }

  private def releaseHbaseSettings(): Unit = synchronized {
    // Must be called exactly once per successful `useHbaseSettings`, or the count drifts and
    // waiters may block for good.
    hbaseSettingsUsers -= 1
    // `notifyAll` rather than `notify`, because waiters may hold different settings and each must
    // recheck the condition for itself.
    notifyAll()
  }
}
