/*
 * A Spark partitioner that places each key by its hashCode modulo the partition count; two
 * instances with equal counts compare equal.
 */
package com.zw.service.parition

import org.apache.spark.Partitioner

/**
  * 按键的hashCode把车辆均匀、确定地分到各分区
  */
class BalancePartitioner(partitions: Int) extends Partitioner {
  require(partitions >= 1, s"partitions must be >= 1: $partitions")

  override def numPartitions: Int = partitions

  override def getPartition(key: Any): Int = {
    // Java % keeps the sign, so hash -7 with 3 partitions gives -1, which is shifted to 2.
    val mod = key.hashCode % partitions
    if (mod < 0) mod + partitions else mod
  }

  override def equals(other: Any): Boolean = other match {
    case p: BalancePartitioner => p.numPartitions == numPartitions
    case _ => false
  }

  override def hashCode: Int = numPartitions
}
