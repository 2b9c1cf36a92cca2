/*
 * Geometry helpers for region checks: a distance passed on to CarDangerUtils, Path2D polygons
 * built from region vertex rows, and a point-in-polygon test with longitude as x and latitude as
 * y.
 */
package com.zw.util

import java.awt.geom.Path2D
import java.util

import com.zw.service.entity.{AdminiStrationQuery, Administration}
import com.zw.service.transform.newapi.carDangerous.CarDangerUtils

import scala.collection.JavaConverters._

object OtherUtil {

  /**
    * 两点间距离(米)
    */
  def getDistance(lon1: Double, lat1: Double, lon2: Double, lat2: Double): Double = CarDangerUtils.getDistance(lon1, lat1, lon2, lat2)

  /**
    * 按行政区划分组，每个regionCount为一个多边形，顶点按sortOrder排列(查询已排序)
    */
  def getAdministration(rows: util.List[AdminiStrationQuery]): util.List[Administration] = {
    val result = new util.ArrayList[Administration]()
    // groupBy loses order, so groups are sorted by name; groups with the same name but different
    // ids stay separate.
    rows.asScala.groupBy(r => (r.getId, r.getName)).toSeq.sortBy(_._1._2).foreach { case ((_, name), points) =>
      val administration = new Administration
      administration.setName(name)
      points.groupBy(_.getRegionCount).toSeq.sortBy(_._1).foreach { case (_, region) =>
        val polygon = new Path2D.Double()
        // Vertices are sorted by sortOrder: the first starts the path, later ones draw edges, and
        // closePath adds the edge back to the first.
        region.sortBy(_.getSortOrder).zipWithIndex.foreach { case (p, i) =>
          if (i == 0) polygon.moveTo(p.getLongitude, p.getLatitude) else polygon.lineTo(p.getLongitude, p.getLatitude)
        }
        polygon.closePath()
        administration.getPolygons.add(polygon)
      }
      result.add(administration)
    }
    result
  }

  /**
    * 点(经度,纬度)是否在多边形内
    */
  def checkPolygonAlarm(polygon: Path2D.Double, longitude: Double, latitude: Double): Boolean = polygon.contains(longitude, latitude)
}
