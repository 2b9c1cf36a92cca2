/*
 * Builds a single-partition DataFrame of (day, vcId) rows from the "day" Integer and the
 * comma-separated "vcIds" string in the params.
 */
package com.zw.demo

import com.zw.api.Source
import org.apache.spark.sql.{DataFrame, SparkSession}

class TestSource extends Source {
  override def load(sparkSession: SparkSession, params: java.util.Map[String, Object]): DataFrame = {

    import sparkSession.implicits._

    val day = params.get("day").asInstanceOf[Integer]
    val vcIds = params.get("vcIds").asInstanceOf[String]

    // require throws IllegalArgumentException when either param is absent.
    require(day != null, "day不能为空！")
    require(vcIds != null, "vcIds不能为空！")

    // Duplicates are dropped: day 7 with "a,b,a" gives (7,a) and (7,b).
    val vcIdsSeq = vcIds.split(",").distinct.map((day,_))

    sparkSession.createDataFrame(vcIdsSeq).toDF("day", "vcId").repartition(1)
  }
}
