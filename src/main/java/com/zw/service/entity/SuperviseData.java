/*
 * Holds one emergency alarm result: the monitored object, its organization, the alarm level and
 * the alarm type, coded as in the field notes. Instances are built only through the four-argument
 * constructor, since there is no no-argument constructor; setters can change fields afterwards.
 */
package com.zw.service.entity;

import java.io.Serializable;

/**
 * 应急报警模型实体
 */
public class SuperviseData implements Serializable {

	private static final long serialVersionUID = 3586286001792893125L;

	//监控对象ID
	private String monitorId;
	//组织Id
	private String orgId;
	//报警结果:parentLight父级包含:黄色:1,红色:2,顶层同父级
	private Integer result;
	//报警类型:1|驾驶员疲劳驾驶预警，2|驾驶员不良驾驶行为预警，3|疑似肇事车辆预警
	private Integer alarmType;

	/**
	 * Stores each argument as given, including null; nothing checks result or alarmType against
	 * the listed codes.
	 */
	public SuperviseData(String monitorId,String orgId,Integer result,Integer alarmType) {
		this.monitorId=monitorId;
		this.orgId=orgId;
		this.result=result;
		this.alarmType=alarmType;
	}
	
	public String getMonitorId() {
		return monitorId;
	}

	public void setMonitorId(String monitorId) {
		this.monitorId = monitorId;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public Integer getResult() {
		return result;
	}

	public void setResult(Integer result) {
		this.result = result;
	}

	public Integer getAlarmType() {
		return alarmType;
	}

	public void setAlarmType(Integer alarmType) {
		this.alarmType = alarmType;
	}

}
