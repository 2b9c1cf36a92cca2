package com.zw

import com.zw.core.GatherServer

object GatherMain {
  def main(args: Array[String]): Unit = {

    // Runs without a local master, so the master must come from the launch environment. A failed
    // run ends main with its exception.
    new GatherServer().run(args)
  }
}
