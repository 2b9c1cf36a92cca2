/*
 * Checks that fixture setup leaves GATHER_STATUS_ and ALARM_INFO_REPORT_ tables for last, this and
 * next month. It then checks that a row upserted through Phoenix reads back with a raw HBase scan.
 * The row key starts with the salt byte and the 8-byte BIGINT day, and STATUS sits in family 0 as
 * a VARCHAR.
 */
package com.zw.service.table

import com.zw.Services
import com.zw.conf.GatherKeys
import com.zw.service.entity.PhType
import com.zw.service.util.PhTypeUtil
import com.zw.util.HbaseHelper
import org.apache.hadoop.hbase.client.Scan
import org.apache.hadoop.hbase.util.Bytes
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TableHelperTest {

  @Test
  def createsTheMonthlyTablesAndTheyHoldPhoenixEncodedRows(): Unit = {
    Services.fixture // runs TableHelper.main: last, this and next month
    val helper = new HbaseHelper(Services.props.getProperty(GatherKeys.HBASE_ZOOKEEPER_QUORUM), HbaseHelper.ZOOKEEPER_ZNODE_PARENT_DEFAULT)
    val now = new DateTime()
    Seq(now.minusMonths(1), now, now.plusMonths(1)).map(_.toString("yyyyMM")).foreach { month =>
      assertTrue(helper.tableExist("GATHER_STATUS_" + month), month)
      assertTrue(helper.tableExist("ALARM_INFO_REPORT_" + month), month)
    }
    val table = "GATHER_STATUS_" + now.toString("yyyyMM")
    val day = 1700006400L
    Services.phoenix(s"UPSERT INTO $table (SALT, DAY, VEHICLE_ID, STATUS) VALUES (?, ?, ?, ?)",
      Array[Byte](0), day, Array.fill[Byte](16)(7), "1")
    // The start row is the salt byte followed by the Phoenix-encoded day.
    val scan = new Scan().withStartRow(Bytes.add(Array[Byte](0), PhTypeUtil.toBytes(day, PhType.BIGINT)))
    val result = helper.scan(table, scan).next()
    // Bytes 1 to 8 of the row key hold the day, right after the single salt byte.
    assertEquals(day, PhTypeUtil.toObject(result.getRow.slice(1, 9), PhType.BIGINT))
    assertEquals("1", PhTypeUtil.toObject(result.getValue("0".getBytes, "STATUS".getBytes), PhType.VARCHAR))
    helper.close()
  }
}
