/*
 * Holds a gather time window and two table names, and precomputes byte forms of its values. Start
 * and end times in seconds are stored with their BIGINT encodings from PhTypeUtil. The day-column
 * name comes from the start time, and the month-start seconds come from yearAndMonth. The
 * auxiliary constructor fills every field, and the two setters keep each time and its bytes in
 * step. The setters do not recompute dayColumn or monthBytes.
 */
package com.zw.service.entity

import java.text.SimpleDateFormat
import com.zw.service.impl.VehicleMileReportWorker
import com.zw.service.util.PhTypeUtil

class GatherMeta {

    var nameSpace: String = _
    var startTime: Integer = _
    var startTimeBytes: Array[Byte] = _
    var endTime: Integer = _
    var endTimeBytes: Array[Byte] = _
    var yearAndMonth: String = _
    var dayColumn: Array[Byte] = _
    var monthBytes: Array[Byte] = _
    var gatherStateTable: String = _

    def this(nameSpace: String, startTime: Integer, endTime: Integer, yearAndMonth: String, gatherStateTable: String) {
        this()
        this.nameSpace = nameSpace
        this.startTime = startTime
        this.endTime = endTime
        this.startTimeBytes = PhTypeUtil.toBytes(startTime, PhType.BIGINT)
        this.endTimeBytes = PhTypeUtil.toBytes(endTime, PhType.BIGINT)
        this.yearAndMonth = yearAndMonth
        this.gatherStateTable = gatherStateTable
        initDayColumnAndMonthBytes(startTime, yearAndMonth)
    }

    // Day column: prefix plus the day of month of startTime (seconds) without a leading zero
    private def initDayColumnAndMonthBytes(startTime: Integer, yearAndMonth: String) {

        // SimpleDateFormat uses the JVM default time zone, so the day and month derived here
        // depend on it.
        val df = new SimpleDateFormat("dd")
        val dateFormat = new SimpleDateFormat("yyyyMM")
        // The Long literal makes the seconds-to-milliseconds product Long, so it does not overflow
        // Int.
        var day = df.format(1000L * startTime)
        // Only one leading zero can occur in a two-digit day, so "05" becomes "5".
        if (day.startsWith("0")) {
            day = day.drop(1)
        }
        day = VehicleMileReportWorker.COLUMN_DAY_PREFIX + day
        dayColumn = day.getBytes()

        // Parsing "yyyyMM" yields midnight on the first of that month; dividing by 1000 converts
        // milliseconds to seconds before encoding.
        monthBytes = PhTypeUtil.toBytes(dateFormat.parse(yearAndMonth).getTime / 1000, PhType.BIGINT)
    }

    def setStartTimeAndStartTimeBytes(startTime: Integer) {
        this.startTime = startTime
        this.startTimeBytes = PhTypeUtil.toBytes(startTime, PhType.BIGINT)
    }

    def setEndTimeAndEndTimeBytes(endTime: Integer) {
        this.endTime = endTime
        this.endTimeBytes = PhTypeUtil.toBytes(endTime, PhType.BIGINT)
    }
}
