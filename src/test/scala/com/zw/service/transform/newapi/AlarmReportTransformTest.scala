/*
 * Runs the alarm batch source with AlarmReportTransform and the HBase sink over the day-5 alarm
 * fixtures, then expects the stored report to equal the predicted one.
 */
package com.zw.service.transform.newapi

import com.zw.Services
import com.zw.service.source.newapi.AlarmHandleData._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class AlarmReportTransformTest {

  @Test
  def reportRowsPerVehiclePlateAndAlarmType(): Unit = {
    write(5)
    Services.run("com.zw.service.source.newapi.AlarmHbaseSourceNewAPIBatch", "com.zw.service.sink.newapi.HBaseSink",
      "\"source.advance.day\": 5", "com.zw.service.transform.newapi.AlarmReportTransform")
    assertEquals(expectedReport(5), report(5))
  }
}
