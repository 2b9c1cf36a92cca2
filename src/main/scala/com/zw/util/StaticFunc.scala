/*
 * Resolves a config file name against user.dir. "gather.properties" becomes
 * user.dir/conf/gather.properties when that file exists, and otherwise user.dir/gather.properties,
 * whether or not that file exists.
 */
package com.zw.util

import java.io.File

object StaticFunc {

  /**
    * 配置文件路径：绝对路径原样返回；否则先找 ${user.dir}/conf/，再用 ${user.dir}/。user.dir在调用时读取。
    */
  def getFilePath(fileName: String): String = {
    if (new File(fileName).isAbsolute) return fileName
    val userDir = System.getProperty("user.dir")
    val inConf = new File(new File(userDir, "conf"), fileName)
    if (inConf.isFile) inConf.getPath else new File(userDir, fileName).getPath
  }
}
