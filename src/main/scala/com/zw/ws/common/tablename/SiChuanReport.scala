/*
 * Table names for overspeed, tire-pressure and route-deviation alarm reports, shared as string
 * constants. Values ending in an underscore are prefixes of per-month tables; the others are fixed
 * current-month tables.
 */
package com.zw.ws.common.tablename

object SiChuanReport {
  /*超速报警*/
  val overspeedMonitorDayYyyymm = "OVERSPEED_MONITOR_DAY_" //每天每辆车的超速报警数量，按月分表

  val overspeedOrgDayYyyymm = "OVERSPEED_ORG_DAY_" //每天每个企业的超速报警数量，按月分表

  val overspeedOrgMonth = "OVERSPEED_ORG_MONTH" //当月每个企业的超速报警数量

  val overspeedMonitorMonth = "OVERSPEED_MONITOR_MONTH" //当月当前企业每辆车的超速报警数量

  val overspeedMonitorMonthByOrg = "OVERSPEED_MONITOR_MONTH_BY_ORG" //当月当前企业下面超速报警最多的车辆

  /*胎压报警*/
  val tireMonitorDayYyyymm = "TIRE_MONITOR_DAY_" //每天每辆车的胎压报警数量，按月分表

  val tireOrgDayYyyymm = "TIRE_ORG_DAY_" //每天每个企业的胎压报警数量，按月分表

  val tireOrgMonth = "TIRE_ORG_MONTH" //当月每个企业的胎压报警数量

  val tireMonitorMonth = "TIRE_MONITOR_MONTH" //当月当前企业每辆车的胎压报警数量

  val tireMonitorMonthByOrg = "TIRE_MONITOR_MONTH_BY_ORG" //当月当前企业下面胎压报警最多的车辆

  /*偏离路线报警*/
  val lineMonitorDayYyyymm = "LINE_DEVIATE_MONITOR_DAY_" //每天每辆车的偏离路线报警数量，按月分表

  val lineMonitorMonth = "LINE_DEVIATE_MONITOR_MONTH" //当月当前企业每辆车的偏离路线报警数量

  /**
   * Unlike its overspeed and tire counterparts, this value does not end in MONTH_BY_ORG.
   */
  val lineMonitorMonthByOrg = "LINE_DEVIATE_ORG_MONITOR_MONTH" //当月当前企业下面偏离路线报警最多的车辆

  val lineOrgDayYyyymm = "LINE_DEVIATE_ORG_DAY_" //每天每个企业的偏离路线报警数量，按月分表

  val lineOrgMonth = "LINE_DEVIATE_ORG_MONTH" //当月每个企业的偏离路线报警数量
}
