package com.zw

import com.zw.core.GatherServer

object GatherMain {
  def main(args: Array[String]): Unit = {

    // Runs without a local master, so the master must come from the launch environment. Errors are
    // logged rather than thrown.
    new GatherServer().run(args)
  }
}
