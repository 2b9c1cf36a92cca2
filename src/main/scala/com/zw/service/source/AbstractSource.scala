/*
 * Base for sources that gives subclasses two fixed DataFrame schemas: a nullable integer day with
 * a nullable string vcId, and a pair of nullable string scheduling fields. The first matches the
 * (day, vcId) rows that HbaseSource builds, so field order here must stay in step with
 * RowFactory.create there.
 */
package com.zw.service.source

import java.util

import com.zw.api.Source
import org.apache.spark.sql.types.{DataTypes, StructType}

abstract class AbstractSource extends Source{

  protected def getStructFields(): StructType = {
    val structFields = new util.ArrayList[org.apache.spark.sql.types.StructField]
    structFields.add(DataTypes.createStructField("day", DataTypes.IntegerType, true))
    structFields.add(DataTypes.createStructField("vcId", DataTypes.StringType, true))
    DataTypes.createStructType(structFields)
  }

  protected def getScheduledStructFields(): StructType = {
    val structFields = new util.ArrayList[org.apache.spark.sql.types.StructField]
    structFields.add(DataTypes.createStructField("scheduledInfo", DataTypes.StringType, true))
    structFields.add(DataTypes.createStructField("peopleScheduledInfo", DataTypes.StringType, true))
    DataTypes.createStructType(structFields)
  }
}
