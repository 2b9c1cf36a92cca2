/*
 * Defines the contract for sources that read rows and group them per monitored object into (UUID,
 * (rows, MonitorInfo)) pairs. It also provides two helpers that implementations share: initTime
 * passes the report day on to CommonUtil.getTime, and setAttribute decodes one HBase cell and
 * hands the value to a setter.
 */
package com.zw.api.newapi

import java.util.UUID

import com.zw.platform.domain.basicinfo.MonitorInfo
import com.zw.service.conf.ConfKeys
import com.zw.service.entity.PhType
import com.zw.service.util.{CommonUtil, PhTypeUtil}
import org.apache.hadoop.hbase.client.Result
import org.apache.spark.rdd.RDD
import org.apache.spark.sql.SparkSession
import org.joda.time.DateTime

import scala.reflect.ClassTag

/**
  * source抽象接口
  */
trait SourceNewAPI[T] extends Serializable {

  val sourceChinese: String

  /**
    * 读取数据，按监控对象分组
    */
  def load(sparkSession: SparkSession, params: java.util.Map[String, Object]): RDD[(UUID, (Iterable[T], MonitorInfo))]

  /**
    * 处理日期：今天零点往前source.advance.day天
    */
  def initTime(params: java.util.Map[String, Object]): DateTime = CommonUtil.getTime(params)

  /**
    * 列有值时按Phoenix类型解码后交给setter，空列不处理
    */
  def setAttribute[A](result: Result, setter: A => Unit, column: Array[Byte], phType: PhType)(implicit ct: ClassTag[A]): Unit = {
    val bytes = result.getValue(ConfKeys.COLUMN_FAMILY, column)
    // A missing cell gives null and an empty one a zero-length array; in both cases the setter is
    // not called, so the target keeps its default.
    if (bytes != null && bytes.nonEmpty) {
      val value = PhTypeUtil.toObject(bytes, phType)
      val converted = value match {
        // The decoded box may not match the setter's parameter type, so numbers are converted to
        // A. For example, an INTEGER cell read into a Long setter becomes Long.box, and a String
        // target gets the number's text.
        case n: Number => ct.runtimeClass match {
          case c if c == classOf[Int] || c == classOf[Integer] => Int.box(n.intValue())
          case c if c == classOf[Long] || c == classOf[java.lang.Long] => Long.box(n.longValue())
          case c if c == classOf[Short] || c == classOf[java.lang.Short] => Short.box(n.shortValue())
          case c if c == classOf[Double] || c == classOf[java.lang.Double] => Double.box(n.doubleValue())
          case c if c == classOf[Float] || c == classOf[java.lang.Float] => Float.box(n.floatValue())
          case c if c == classOf[String] => String.valueOf(n)
          case _ => n
        }
        case v => v
      }
      setter(converted.asInstanceOf[A])
    }
  }
}
