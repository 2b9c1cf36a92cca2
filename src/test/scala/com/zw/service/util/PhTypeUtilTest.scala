/*
 * Compares PhTypeUtil with Phoenix's own PDataType codecs: the same bytes for each PhType,
 * decoding back to the input, coercion of other Java values to the column type, byte order that
 * follows numeric order, and null handling.
 */
package com.zw.service.util

import com.zw.service.entity.PhType
import com.zw.service.entity.PhType._
import org.apache.hadoop.hbase.util.Bytes
import org.apache.phoenix.schema.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class PhTypeUtilTest {

  @Test
  def encodingsAgreeWithPhoenixAndRoundTrip(): Unit = {
    val cases: Seq[(PhType, AnyRef, PDataType[_])] = Seq(
      (BIGINT, Long.box(-5L), PLong.INSTANCE), (INTEGER, Int.box(-5), PInteger.INSTANCE),
      (SMAILLINT, Short.box(-5.toShort), PSmallint.INSTANCE), (TINYINT, Byte.box(-5.toByte), PTinyint.INSTANCE),
      (DOUBLE, Double.box(-1.5), PDouble.INSTANCE), (FLOAT, Float.box(-1.5f), PFloat.INSTANCE),
      (VARCHAR, "京A", PVarchar.INSTANCE))
    cases.foreach { case (t, v, phoenix) =>
      assertArrayEquals(phoenix.toBytes(v), PhTypeUtil.toBytes(v, t), t.name)
      // The decoded value must equal the input as a boxed value of the same class, so Short -5 has
      // to come back as a Short.
      assertEquals(v, PhTypeUtil.toObject(PhTypeUtil.toBytes(v, t), t), t.name)
    }
  }

  @Test
  def numbersAndStringsAreWidenedOrNarrowedToTheType(): Unit = {
    assertArrayEquals(PLong.INSTANCE.toBytes(Long.box(1700000000L)), PhTypeUtil.toBytes(Int.box(1700000000), BIGINT))
    assertArrayEquals(PInteger.INSTANCE.toBytes(Int.box(12)), PhTypeUtil.toBytes("12", INTEGER))
    assertArrayEquals(PSmallint.INSTANCE.toBytes(Short.box(3.toShort)), PhTypeUtil.toBytes(3, SMAILLINT))
    // VARCHAR of a number is the UTF-8 bytes of its decimal text.
    assertArrayEquals(Bytes.toBytes("7"), PhTypeUtil.toBytes(Int.box(7), VARCHAR))
  }

  @Test
  def negativesSortBeforePositivesAsUnsignedBytes(): Unit = {
    Seq(BIGINT, INTEGER, SMAILLINT, TINYINT, DOUBLE, FLOAT).foreach { t =>
      val ordered = Seq(-100, -1, 0, 1, 100).map(v => PhTypeUtil.toBytes(v, t))
      // Bytes.compareTo compares unsigned bytes, so -100, -1, 0, 1, 100 must still encode in
      // ascending order; time-range scans over encoded row keys depend on this.
      ordered.sliding(2).foreach(p => assertTrue(Bytes.compareTo(p.head, p(1)) < 0, t.name))
    }
  }

  @Test
  def nullGivesEmptyBytesAndEmptyBytesGiveNull(): Unit = {
    // Holds for every PhType value, not only the types listed above.
    PhType.values().foreach { t =>
      assertEquals(0, PhTypeUtil.toBytes(null, t).length)
      assertNull(PhTypeUtil.toObject(null, t))
      assertNull(PhTypeUtil.toObject(Array.emptyByteArray, t))
    }
  }
}
