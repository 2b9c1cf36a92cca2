/*
 * Checks ParseJson.validationJson, which vets a graph JSON of name, version and jobs, where each
 * job has tasks that need a source and a sink. Refused documents throw, and the tests match words
 * of the message; accepted documents just return.
 */
package com.zw.util

import org.json.JSONObject
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ParseJsonTest {

  /**
   * The smallest task the rules accept, reused wherever a test needs a valid job.
   */
  private val okTask = """{"name": "t", "source": "S", "sink": "K"}"""

  /**
   * assertThrows with Exception matches any subclass and returns it, so only the message is
   * compared.
   */
  private def refused(json: String): String =
    assertThrows(classOf[Exception], () => ParseJson.validationJson(new JSONObject(json))).getMessage

  private def accepted(json: String): Unit = ParseJson.validationJson(new JSONObject(json))

  @Test
  def graphLevelRules(): Unit = {
    assertTrue(refused(s"""{"version": "1", "jobs": [{"name": "j", "tasks": [$okTask]}]}""").contains("name"))
    assertTrue(refused(s"""{"name": "n", "jobs": [{"name": "j", "tasks": [$okTask]}]}""").contains("version"))
    assertTrue(refused("""{"name": "n", "version": "1"}""").contains("jobs"))
    // A jobs array that is present but empty has its own exact message.
    assertEquals("there are no jobs to run.", refused("""{"name": "n", "version": "1", "jobs": []}"""))
    assertTrue(refused(s"""{"name": "n", "version": "1", "paraller": "yes", "jobs": [{"name": "j", "tasks": [$okTask]}]}""")
      .contains("paraller"))
    assertTrue(refused(s"""{"name": "n", "version": "1", "params": [], "jobs": [{"name": "j", "tasks": [$okTask]}]}""")
      .contains("must be Json type"))
  }

  @Test
  def jobAndTaskRules(): Unit = {
    def job(body: String) = s"""{"name": "n", "version": "1", "jobs": [$body]}"""
    // A job with an empty task list only warns.
    accepted(job("""{"name": "j", "tasks": []}"""))
    accepted(job(s"""{"name": "j", "tasks": [{"name": "t", "source": "S", "sink": "K", "transform": []}]}"""))
    // A job without a tasks key is refused; only the exception type is checked, not its message.
    assertThrows(classOf[Exception], () => ParseJson.validationJson(new JSONObject(job("""{"name": "j"}"""))))
    assertTrue(refused(job("""{"name": "j", "open": "no", "tasks": []}""")).contains("open"))
    assertTrue(refused(job("""{"name": "j", "tasks": [{"name": "t", "sink": "K"}]}""")).contains("source is empty"))
    assertTrue(refused(job("""{"name": "j", "tasks": [{"name": "t", "source": "S"}]}""")).contains("sink is empty"))
    // Every transform entry must be a string, so a single number refuses the task.
    assertTrue(refused(job("""{"name": "j", "tasks": [{"name": "t", "source": "S", "sink": "K", "transform": ["A", 1]}]}"""))
      .contains("transfrom name is not string type"))
    assertTrue(refused(job("""{"name": "j", "tasks": [{"name": "t", "source": "S", "sink": "K", "transform": "A"}]}"""))
      .contains("not JsonArray"))
  }
}
