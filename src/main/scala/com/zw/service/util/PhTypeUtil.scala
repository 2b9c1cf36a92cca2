/*
 * Encodes and decodes values with Phoenix PDataType codecs, so HBase cells and row keys follow
 * Phoenix's byte layout. Each PhType maps to the same codec in both directions.
 */
package com.zw.service.util

import com.zw.service.entity.PhType
import org.apache.phoenix.schema.types._

/**
  * Phoenix的字节编码
  */
object PhTypeUtil {

  /**
    * VARCHAR行键的分隔符
    */
  val BYTES0: Array[Byte] = Array[Byte](0)

  /**
    * 数值类型接受任意Number及数字字符串；VARCHAR取String.valueOf；null得到空数组
    */
  def toBytes(value: Any, phType: PhType): Array[Byte] = {
    if (value == null) return Array.emptyByteArray
    // This is a def, so VARCHAR never parses the value. Numeric types accept "12" or 12, and
    // non-numeric text throws NumberFormatException. Narrowing follows Java, so 300 as TINYINT
    // becomes 44.
    def number: Number = value match {
      case n: Number => n
      case s => new java.math.BigDecimal(s.toString.trim)
    }
    phType match {
      case PhType.BIGINT => PLong.INSTANCE.toBytes(Long.box(number.longValue()))
      case PhType.INTEGER => PInteger.INSTANCE.toBytes(Int.box(number.intValue()))
      case PhType.SMAILLINT => PSmallint.INSTANCE.toBytes(Short.box(number.shortValue()))
      case PhType.TINYINT => PTinyint.INSTANCE.toBytes(Byte.box(number.byteValue()))
      case PhType.DOUBLE => PDouble.INSTANCE.toBytes(Double.box(number.doubleValue()))
      case PhType.FLOAT => PFloat.INSTANCE.toBytes(Float.box(number.floatValue()))
      case PhType.VARCHAR => PVarchar.INSTANCE.toBytes(String.valueOf(value))
    }
  }

  /**
    * 解码为Java包装类型；null或空数组得到null
    */
  def toObject(bytes: Array[Byte], phType: PhType): AnyRef = {
    // Callers such as XZFileStatsUtil.col rely on this null for absent cells.
    if (bytes == null || bytes.isEmpty) return null
    val dataType: PDataType[_] = phType match {
      case PhType.BIGINT => PLong.INSTANCE
      case PhType.INTEGER => PInteger.INSTANCE
      case PhType.SMAILLINT => PSmallint.INSTANCE
      case PhType.TINYINT => PTinyint.INSTANCE
      case PhType.DOUBLE => PDouble.INSTANCE
      case PhType.FLOAT => PFloat.INSTANCE
      case PhType.VARCHAR => PVarchar.INSTANCE
    }
    dataType.toObject(bytes)
  }
}
