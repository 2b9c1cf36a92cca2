/*
 * Holds one monitored object's scheduled-work result for a day: the assigned task, the actual
 * working period and duration, the expected duration, and the effective mileage. Lombok generates
 * the accessors, equals, hashCode and toString, so every instance field takes part in equality.
 */
package com.zw.service.entity;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class ScheduledReportDetail implements Serializable{

	private static final long serialVersionUID = -791638656052389986L;
	
	/**
	 * 监控对象ID
	 */
	private String monitorId;

	/**
	 * 监控对象ID
	 */
	private byte[] monitorIdByte;
	
	/**
	 * 监控对象名称
	 */
	private String monitorName;
	
	/**
	 * 车队名称
	 */
	private String groupName;
	
	/**
	 * 绑定任务名称
	 */
	private String assignmentName;
	
	/**
	 * 实际工作时段
	 */
	private String actualWorkingPeriod;
	
	/**
	 * 实际工作时长(s)
	 */
	private Long actualWorkingDuration;
	
	/**
	 * 应工作时长(s)
	 */
	private Long shouldWorkDuration;
	
	/**
	 * 当日有效里程(km)
	 */
	private Double dayEffectiveMileage;
	
	/**
	 * 日期
	 */
	private Integer day;
	
	/**
	 * 任务计划id
	 */
	private String scheduledInfoId;
	
}
