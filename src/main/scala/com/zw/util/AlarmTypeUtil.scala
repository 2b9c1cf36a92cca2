/*
 * Holds the 27 alarm type codes that XZFileStatsUtil counts as device faults.
 */
package com.zw.util

object AlarmTypeUtil {

  /**
    * 设备故障报警类型(终端GNSS/天线/电源/显示屏/TTS/摄像头/IC卡故障, 视频设备故障)
    */
  val deviceException: Set[Int] = Set(4, 5, 6, 7, 8, 9, 10, 11, 12, 16, 17) ++ (12711 to 12726)
}
