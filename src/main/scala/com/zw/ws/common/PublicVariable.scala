/*
 * Holds one shared constant: the index of a Redis database.
 */
package com.zw.ws.common

object PublicVariable {

  /**
    * 待聚集车辆键(vcId|day|p)所在的redis库
    */
  val REDIS_HBASE_DATABASE: Int = 1
}
