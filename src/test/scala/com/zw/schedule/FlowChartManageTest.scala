/*
 * Tests FlowChartManage: assemble builds a graph of jobs and tasks from a Properties object and a
 * validated gather JSON, and join runs that graph on the shared local SparkSession. The helpers
 * build the JSON from string templates. task writes one task, json wraps jobs in a named,
 * versioned graph and validates it, and graph assembles it with a fresh manager.
 */
package com.zw.schedule

import java.util.Properties
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

import com.zw.TestSpark
import com.zw.demo.PrintSink
import com.zw.util.ParseJson
import org.apache.spark.sql.Row
import org.joda.time.{DateTime, Days}
import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.collection.JavaConverters._

/** PrintSink that also records the rows that reach it as "day,vcId" (the sink runs in this JVM under local mode). */
class RecordingSink extends PrintSink {
  /**
   * Counts before delegating, so an open that fails inside PrintSink is still counted.
   */
  override def open(params: java.util.Map[String, AnyRef]): Unit = {
    RecordingSink.opens.incrementAndGet()
    super.open(params)
  }

  override def process(row: Row): Unit = {
    RecordingSink.rows.add(row.mkString(","))
    super.process(row)
  }
}

/**
 * Shared by every RecordingSink in the JVM and thread-safe, because local[2] runs two partitions
 * at once. Nothing in these tests resets opens; OldApiSourcesTest clears rows.
 */
object RecordingSink {
  val opens = new AtomicInteger()
  val rows = new ConcurrentLinkedQueue[String]()
}

class FlowChartManageTest {

  /**
   * extra is pasted right after the sink value, so it must start with a comma, e.g. `, "open":
   * false`.
   */
  private def task(name: String, extra: String = "", source: String = "com.zw.demo.TestSource",
                   sink: String = "com.zw.demo.PrintSink"): String =
    s"""{"name": "$name", "source": "$source", "sink": "$sink"$extra}"""

  private def json(jobs: String, top: String = ""): JSONObject = {
    val json = new JSONObject(s"""{"name": "g", "version": "1"$top, "jobs": [$jobs]}""")
    ParseJson.validationJson(json)
    json
  }

  private def graph(jobs: String, top: String = "", props: Properties = new Properties()) =
    new FlowChartManage().assemble(props, json(jobs, top))

  @Test
  def demoPipelineRunsThroughTransformIntoSink(): Unit = {
    val manage = new FlowChartManage()
    // vcIds repeats a, yet the rows expected below hold a and b once each.
    val g = manage.assemble(new Properties(), json(s"""{"name": "demo", "tasks": [${task("print",
      """, "params": {"day": 1700000000, "vcIds": "a,b,a", "partition.num": -1},
        | "transform": ["com.zw.demo.PartitionTransform"]""".stripMargin, sink = "com.zw.schedule.RecordingSink")}]}"""))
    manage.join(g, TestSpark.session)
    // TestSource gives one partition; PartitionTransform doubles it, so the sink opens twice.
    assertEquals(2, RecordingSink.opens.get())
    // Sorted because the two partitions may reach the sink in either order.
    assertEquals(List("1700000000,a", "1700000000,b"), RecordingSink.rows.asScala.toList.sorted)
  }

  @Test
  def paramsAreLayeredPropsThenGraphThenJobThenTask(): Unit = {
    // Each key is set one level deeper than the one before it: a only in props, b up to the graph,
    // c up to the job, d up to the task. The deepest level that sets a key wins.
    val props = new Properties()
    Seq("a", "b", "c", "d").foreach(props.setProperty(_, "props"))
    val g = graph(
      s"""{"name": "j", "params": {"c": "job", "d": "job"}, "tasks": [${task("t", """, "params": {"d": "task"}""")}]}""",
      """, "params": {"b": "graph", "c": "graph", "d": "graph"}""", props)
    val params = g.jobs.get(0).tasks.get(0).taskParams
    assertEquals(List("props", "graph", "job", "task"), List("a", "b", "c", "d").map(params.get))
  }

  @Test
  def closedJobsAndTasksAreLeftOutAndParallelIsRead(): Unit = {
    // Job off is closed itself, and allClosed has only a closed task, so both are dropped; on
    // keeps only its open task t2.
    val g = graph(
      s"""{"name": "off", "open": false, "tasks": [${task("t")}]},
         |{"name": "allClosed", "tasks": [${task("t", """, "open": false""")}]},
         |{"name": "on", "tasks": [${task("t1", """, "open": false""")}, ${task("t2", """, "open": true""")}]}""".stripMargin,
      """, "paraller": true""")
    assertTrue(g.parallel)
    assertEquals(List("on"), g.jobs.asScala.map(_.jobName).toList)
    assertEquals(List("t2"), g.jobs.get(0).tasks.asScala.map(_.taskName).toList)
    // Without the paraller key the graph is not parallel.
    assertFalse(graph(s"""{"name": "j", "tasks": [${task("t")}]}""").parallel)
  }

  @Test
  def rerunDateClonesTheJobPerDate(): Unit = {
    val today = DateTime.now.withMillisOfDay(0)
    // rerunDate takes one date, a comma list kept in its order, or a start~end range that gives
    // one job per day. Each job's source.advance.day is its days back from today, e.g. d(4)~d(2)
    // gives 4, 3, 2.
    def days(rerun: String): List[Any] = graph(s"""{"name": "j", "params": {"rerunDate": "$rerun"}, "tasks": [${task("t")}]}""")
      
      .jobs.asScala.map(_.tasks.get(0).taskParams.get("source.advance.day")).toList
    def d(n: Int) = today.minusDays(n).toString("yyyy-MM-dd")
    assertEquals(List(3), days(d(3)))
    assertEquals(List(1, 5), days(s"${d(1)},${d(5)}"))
    assertEquals(List(4, 3, 2), days(s"${d(4)}~${d(2)}"))
    // A date two days ahead is expected to give Days.daysBetween(today, today + 2), that is 2.
    assertEquals(Days.daysBetween(today, today.plusDays(2)).getDays, days(today.plusDays(2).toString("yyyy-MM-dd")).head)
  }

  @Test
  def classesOfTheWrongKindAreRefused(): Unit = {
    // A known class of the wrong kind and a class that does not exist are both refused with
    // IllegalArgumentException; for the sink, the message names the class.
    val wrongSink = assertThrows(classOf[IllegalArgumentException],
      () => graph(s"""{"name": "j", "tasks": [${task("t", sink = "com.zw.demo.TestSource")}]}"""))
    assertTrue(wrongSink.getMessage.contains("com.zw.demo.TestSource"))
    assertThrows(classOf[IllegalArgumentException],
      () => graph(s"""{"name": "j", "tasks": [${task("t", """, "transform": ["com.zw.demo.PrintSink"]""")}]}"""))
    assertThrows(classOf[IllegalArgumentException],
      () => graph(s"""{"name": "j", "tasks": [${task("t", source = "com.zw.NoSuchSource")}]}"""))
  }
}
