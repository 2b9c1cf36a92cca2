package com.zw.util

/**
  * 周报word统计数据的值类型（车企周报的wordDetailStatsMap）
  */
class ServerTimeInterval extends Serializable
