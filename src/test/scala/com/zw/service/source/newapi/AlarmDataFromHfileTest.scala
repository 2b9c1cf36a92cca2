package com.zw.service.source.newapi

import java.nio.file.{Files, Paths}

import com.zw.Services
import com.zw.Services.hbase
import com.zw.service.source.newapi.AlarmHandleData._
import org.apache.hadoop.hbase.client.Admin
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class AlarmDataFromHfileTest {

  private def admin[R](f: Admin => R): R = f(hbase.getAdmin)

  @Test
  def reportRowsFromTheSnapshotOfAlarmHandle(): Unit = {
    write(6)
    val snapshot = SourceUtils.getSnapname("ALARM_HANDLE")
    // a snapshot of today taken before these rows were written would hide them
    admin(a => if (!a.listSnapshots(snapshot).isEmpty) a.deleteSnapshot(snapshot))
    val rootdir = new String(Files.readAllBytes(Paths.get("/tmp/gather-hbase/rootdir"))).trim
    Services.run("com.zw.service.source.newapi.AlarmDataFromHfile", "com.zw.service.sink.newapi.HBaseSink",
      s""""source.advance.day": 6, "zookeeper.znode.parent": "/hbase-unsecure", "hbase.rootdir": "$rootdir",
         | "temp.path": "${Paths.get("target/alarm-snapshot-restore").toAbsolutePath}"""".stripMargin,
      "com.zw.service.transform.newapi.AlarmReportTransform")
    // read from the snapshot, not from the live table it falls back to
    assertEquals(1, admin(_.listSnapshots(snapshot).size()))
    assertEquals(expectedReport(6), report(6))
  }
}
