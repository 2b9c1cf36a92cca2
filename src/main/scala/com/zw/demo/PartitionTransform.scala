/*
 * Reads "partition.num" from the params and returns the DataFrame repartitioned to a derived
 * count. A value of -1 doubles the current partition count, -2 halves it but keeps at least one,
 * and any other positive value is used as the count itself. Any other value logs an error and
 * keeps the count. The DataFrame is only repartitioned when the new count differs from the old
 * one.
 */
package com.zw.demo

import com.zw.api.Transform
import org.apache.spark.sql.DataFrame
import org.slf4j.LoggerFactory

/**
  * 改变分区数
  *
  * 定义改变分区数字段：partition.num
  * 增加分区含定义：-1
  * 缩减分区含定义：-2
  * 其他情况:即为自定义分区数，若partition.num为整数，并且大于0，则按照定义的分区数设置
  *
  */
class PartitionTransform extends Transform {

  private val log = LoggerFactory.getLogger(this.getClass)

  override def transform(dataFrame: DataFrame, params: java.util.Map[String, Object]): DataFrame = {

    // A missing key falls back to -1, so the partition count doubles; a value that is not a boxed
    // Integer throws ClassCastException at the cast below.
    val partitionNum = params.getOrDefault("partition.num", Int.box(PartitionTransform.INCREASE_PARTITION))

    val originalPartitionNum = dataFrame.rdd.partitions.length
    var changePartitionNum = originalPartitionNum

    partitionNum.asInstanceOf[Int] match {
      case PartitionTransform.INCREASE_PARTITION =>
        changePartitionNum = originalPartitionNum * 2

      case PartitionTransform.REDUCE_PARTITION =>
        // Integer division rounds down: 5 partitions become 2, and 1 becomes 0, which is raised to
        // 1.
        changePartitionNum = Math.max(1, originalPartitionNum / 2)

      case x if x > 0 => changePartitionNum = x

      // Zero and negatives other than -1 and -2 leave the count unchanged, so the original
      // DataFrame is returned.
      case _ =>
        log.error(s"change partition num exception. and originalPartitionNum is $originalPartitionNum, the partition num of the definition is $partitionNum.")
    }

    log.info(s"originalPartitionNum is $originalPartitionNum, and changePartitionNum is $changePartitionNum.")

    // Skips the shuffle that repartition would cause when the count is unchanged.
    if (originalPartitionNum != changePartitionNum) {
      dataFrame.repartition(changePartitionNum)
    } else {
      dataFrame
    }
  }
}

/**
 * The upper-case names are stable identifiers, so the match above compares against their values
 * instead of binding new variables.
 */
object PartitionTransform extends Serializable {

  val INCREASE_PARTITION = -1

  val REDUCE_PARTITION = -2
}
