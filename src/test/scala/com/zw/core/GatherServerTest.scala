/*
 * Checks that a failed GatherServer run rethrows its cause. A subclass points the data-flow JSON
 * key at a missing file, so running must throw FileNotFoundException.
 */
package com.zw.core

import java.io.FileNotFoundException
import java.util.Properties

import com.zw.conf.GatherKeys
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class GatherServerTest {

  @Test
  def aFailedRunEndsWithItsException(): Unit = {
    val server = new GatherServer() {
      override protected def loadProps(): Properties = {
        val props = super.loadProps()
        props.setProperty(GatherKeys.DATA_FLOW_JSON_FILE, "no-such-gather.json")
        props
      }
    }
    assertThrows(classOf[FileNotFoundException], () => server.running(Array(), true))
  }
}
