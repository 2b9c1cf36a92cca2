/*
 * Passes a two-entry batch geocoding answer and two points to getPositionInfoEntityBatch and
 * expects each entity to take the province and city of the answer at its position.
 */
package com.zw.service.transform.newapi

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ReserveTransformTest {

  @Test
  def batchAnswersKeepTheOrderOfTheirPoints(): Unit = {
    val answer = """{"regeocodes": [{"addressComponent": {"province": "四川省", "city": "成都市"}},
                   | {"addressComponent": {"province": "西藏自治区", "city": "拉萨市"}}]}""".stripMargin
    val entities = new ReserveTransform().getPositionInfoEntityBatch(answer, List((104.06f, 30.67f), (91.13f, 29.65f)))
    assertEquals(List("四川省" -> "成都市", "西藏自治区" -> "拉萨市"), entities.map(e => e.getProvince -> e.getCity))
  }
}
