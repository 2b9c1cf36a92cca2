/*
 * Offers two helpers for vehicle positions: the great-circle distance in metres between two
 * longitude/latitude points, and a check that a position has at least three satellites and
 * location status 1.
 */
package com.zw.service.transform.newapi.carDangerous

import com.zw.service.entity.Positional

object CarDangerUtils {


  /** 计算两个点之间的距离（米）
    */
  def getDistance(longtitude: Double, latitude: Double, longitudeD: Double, latitudeD: Double): Double = {
    val r: Double = 6371393 // 地球半径（米）
    val lat1: Double = latitude * Math.PI / 180.0
    val lat2: Double = latitudeD * Math.PI / 180.0
    val a: Double = lat1 - lat2
    val b: Double = (longtitude - longitudeD) * Math.PI / 180.0
    val sa2: Double = Math.sin(a / 2.0)
    val sb2: Double = Math.sin(b / 2.0)
    // Haversine formula on a sphere of radius r, with both latitudes and the longitude difference
    // in radians; identical points give 0.
    2 * r * Math.asin(Math.sqrt(sa2 * sa2 + Math.cos(lat1) * Math.cos(lat2) * sb2 * sb2))
  }

  def checkVaild(pos: Positional): Boolean = {
    // Any exception, such as a satellite count that cannot convert to an integer, makes the
    // position invalid.
    try pos.getSatelliteNumber.toInt >= 3 && pos.getLocationStatus != null && pos.getLocationStatus == 1
    catch {
      case e: Exception =>
        false
    }
  }

  def main(args: Array[String]): Unit = {
  }
}
