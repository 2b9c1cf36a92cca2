/*
 * Checks that every class configured for a task can be loaded, implements the old or new API of
 * its role, and has a public no-arg constructor for reflection. Any failure throws
 * IllegalArgumentException naming the job, task and class.
 */
package com.zw.util

import java.lang.reflect.Modifier

import com.zw.api.newapi.{SinkNewAPI, SourceNewAPI, TransformNewAPI}
import com.zw.api.{Sink, Source, Transform}

import scala.collection.JavaConverters._

/**
  * 校验gather.json中配置的类：必须能加载、实现对应接口并有公共无参构造
  */
object FlowChartUtil {

  def validateSourceClass(jobName: String, taskName: String, className: String): Unit = {
    validate(jobName, taskName, className, classOf[Source], classOf[SourceNewAPI[_]])
  }

  def validateTransformClass(jobName: String, taskName: String, classNames: java.util.List[String]): Unit = {
    // A null transform list means no transforms, and the check passes.
    if (classNames != null) {
      classNames.asScala.foreach(validate(jobName, taskName, _, classOf[Transform], classOf[TransformNewAPI[_]]))
    }
  }

  def validateSinkClass(jobName: String, taskName: String, className: String): Unit = {
    validate(jobName, taskName, className, classOf[Sink], classOf[SinkNewAPI])
  }

  private def validate(jobName: String, taskName: String, className: String, oldApi: Class[_], newApi: Class[_]): Unit = {
    val where = s"job:$jobName,task:$taskName,class:$className"
    // Class.forName also runs the class's static initializers, so their exceptions surface here
    // too.
    val clazz = try Class.forName(className) catch {
      case e: ClassNotFoundException => throw new IllegalArgumentException(s"$where -----> class not found.", e)
    }
    if (!oldApi.isAssignableFrom(clazz) && !newApi.isAssignableFrom(clazz)) {
      throw new IllegalArgumentException(s"$where -----> is not a ${oldApi.getName} or ${newApi.getName}.")
    }
    // getConstructors lists only public constructors, so a class with a private no-arg constructor
    // fails.
    if (clazz.isInterface || Modifier.isAbstract(clazz.getModifiers)
      || !clazz.getConstructors.exists(_.getParameterCount == 0)) {
      throw new IllegalArgumentException(s"$where -----> needs a public no-arg constructor.")
    }
  }
}
