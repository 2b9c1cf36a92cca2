/*
 * Runs the gather-and-clean job for one day against Redis db 1. It checks that each gather key of
 * that day becomes a GATHER_STATUS row with status "1" and that the insert log names that month's
 * table. It also checks that the ids load back from HBase and that only that day's keys are
 * deleted.
 */
package com.zw.service.source.newapi

import com.zw.Services._
import com.zw.TestSpark
import com.zw.service.source.newapi.Positions._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class RedisVcIdGatherAndCleanTest {

  /**
   * The day offset passed as source.advance.day; dayStart, month, sourceParams and the cleanup
   * checks all derive from it.
   */
  private val day = 4

  @Test
  def gatherKeysOfTheDayBecomeGatherStatusRowsAndAreDeleted(): Unit = {
    fixture
    clearOutput(day)
    // One day (86400 s) before the run day, so the key written for it must be neither gathered nor
    // deleted.
    val other = dayStart(day) - 86400
    redis(1) { jedis =>
      Seq(V1, V2, UNBOUND).foreach(id => jedis.set(s"$id|${dayStart(day)}|p", "1"))
      jedis.set(s"$V1|$other|p", "1")
    }
    run("com.zw.service.source.newapi.RedisVcIdGatherAndClean", "com.zw.service.sink.newapi.EmptySinkNew",
      s""""source.advance.day": $day""")
    assertEquals(Map(V1 -> "1", V2 -> "1", UNBOUND -> "1"), gatherStatus(day))
    assertEquals(List("GATHER_STATUS_" + month(day)), insertLog(day))
    // the positional sources read them back with readVcIdFromHBase
    assertEquals(Set(V1, V2, UNBOUND).map(_.toString), SourceUtils.loadVcidsFromHBase(TestSpark.session, sourceParams(day)).collect().toSet)
    redis(1) { jedis =>
      assertTrue(jedis.keys(s"*|${dayStart(day)}|p").isEmpty)
      // the key of another day stays
      assertEquals("1", jedis.get(s"$V1|$other|p"))
      jedis.del(s"$V1|$other|p")
    }
  }
}
