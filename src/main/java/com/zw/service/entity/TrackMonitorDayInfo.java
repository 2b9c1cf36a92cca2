/*
 * Holds one monitored object's daily track summary for a single region as a mutable, serializable
 * bean. It carries identity and plate data, the owning organization, the region, mileage totals, a
 * rate, and first-entry and last-exit times with locations. The constructor fills every field
 * except the two formatted time strings, which stay null until their setters are called. Every
 * other method is a plain getter or setter with no validation and no derived values.
 */
package com.zw.service.entity;

import java.io.Serializable;

public class TrackMonitorDayInfo implements Serializable{
	
	/**
	 * A fixed UID keeps serialized instances readable after compatible field changes. Altering it
	 * makes streams written with the old value fail to deserialize with InvalidClassException.
	 */
	private static final long serialVersionUID = 5643013660772447405L;

	//监控对象ID
	private String monitorId;
	//日期
	private Long day;
	//车牌号
	private String monitorName;
	//车牌颜色
	private String plateColor;
	//车辆类型
	private String vehicleType;
	//所属企业
	private String orgId;
	/**
	 * Filled from the constructor's groupName argument, just as orgId comes from groupId.
	 */
	private String orgName;
	//监控区域ID
	private Integer monitorRegionId;
	//监控区域name
	private String monitorRegionName;
	
	private String operation;
	//当日总里程
	private Double trackTotalMileFull;
	//当日监管连续里程
	private Double trackTotalMileIncontinuity;
	//当日监管总里程
	private Double trackTotalMile;
	//当日监管率
	private Double trackFullRate;
	//开始时间
	private Long startTime;
	/**
	 * The constructor never sets this, and nothing ties it to startTime. It is null until
	 * setStartTimeStr is called, and it does not change when setStartTime changes the raw value.
	 */
	private String startTimeStr;
	//开始位置
	private String startLocation;
	//结束时间
	private Long endTime;
	/**
	 * Same rule as startTimeStr: set only through setEndTimeStr and never derived from endTime.
	 */
	private String endTimeStr;
	//结束位置
	private String endLocation;
	//监控对象类型
	private Integer monitorType;
	
	
	/**
	 * 
	 * @param monitorId 监控对象ID
	 * @param day 日期
	 * @param monitorName 车牌号
	 * @param plateColor 车牌颜色
	 * @param vehicleType 车辆类型
	 * @param groupId 车组织id
	 * @param groupName 车组织
	 * @param monitorRegionId 监控区域ID
	 * @param monitorRegionName 监控区域Name
	 * @param operation 区域经营属性
	 * @param trackTotalMileFull 当日总里程
	 * @param trackTotalMile 当日监管总里程
	 * @param trackFullRate 当日监管率
	 * @param startTime 第一次进入开始时间
	 * @param startLocation 开始位置
	 * @param endTime 最后一次出区域结束时间
	 * @param endLocation 结束位置
	 * @param monitorType 监控对象类型
	 */
	public TrackMonitorDayInfo(String monitorId, Long day, String monitorName, String plateColor, String vehicleType, String groupId, String groupName,
			Integer monitorRegionId, String monitorRegionName, String operation, Double trackTotalMileFull,Double trackTotalMileIncontinuity, Double trackTotalMile,Double trackFullRate, Long startTime, String startLocation,
			Long endTime, String endLocation, Integer monitorType) {
		this.monitorId = monitorId;
		this.day = day;
		this.monitorName = monitorName;
		this.plateColor = plateColor;
		this.vehicleType = vehicleType;
		// The group parameters land in the org fields, so getOrgId and getOrgName return what was
		// passed as groupId and groupName.
		this.orgName = groupName;
		this.orgId = groupId;
		this.monitorRegionId = monitorRegionId;
		this.monitorRegionName = monitorRegionName;
		this.operation = operation;
		// The four Double arguments are positional: full, incontinuity, total, then rate. Swapping
		// any two still compiles and silently stores the values in the wrong fields.
		this.trackTotalMileFull = trackTotalMileFull;
		this.trackTotalMileIncontinuity = trackTotalMileIncontinuity;
		this.trackTotalMile = trackTotalMile;
		this.trackFullRate = trackFullRate;
		this.startTime = startTime;
		this.startLocation = startLocation;
		this.endTime = endTime;
		this.endLocation = endLocation;
		this.monitorType = monitorType;
	}
	
	// get、set方法
	public String getMonitorId() {
		return monitorId;
	}

	public void setMonitorId(String monitorId) {
		this.monitorId = monitorId;
	}

	public Long getDay() {
		return day;
	}

	public void setDay(Long day) {
		this.day = day;
	}
	

	public String getMonitorName() {
		return monitorName;
	}
	

	public void setMonitorName(String monitorName) {
		this.monitorName = monitorName;
	}

	public String getPlateColor() {
		return plateColor;
	}

	public void setPlateColor(String plateColor) {
		this.plateColor = plateColor;
	}

	public String getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(String vehicleType) {
		this.vehicleType = vehicleType;
	}
	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getOrgName() {
		return orgName;
	}
	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
	public String getMonitorRegionName() {
		return monitorRegionName;
	}
	public void setMonitorRegionName(String monitorRegionName) {
		this.monitorRegionName = monitorRegionName;
	}
	
	public String getOperation() {
		return operation;
	}
	public void setOperation(String operation) {
		this.operation = operation;
	}
	public Double getTrackTotalMileFull() {
		return trackTotalMileFull;
	}

	public void setTrackTotalMileFull(Double trackTotalMileFull) {
		this.trackTotalMileFull = trackTotalMileFull;
	}

	public Double getTrackTotalMile() {
		return trackTotalMile;
	}

	public void setTrackTotalMile(Double trackTotalMile) {
		this.trackTotalMile = trackTotalMile;
	}

	public Double getTrackFullRate() {
		return trackFullRate;
	}

	/**
	 * The rate is stored exactly as given and is never recomputed from the mileage fields.
	 * Updating trackTotalMile or trackTotalMileFull through their setters leaves this value
	 * unchanged.
	 */
	public void setTrackFullRate(Double trackFullRate) {
		this.trackFullRate = trackFullRate;
	}

	public Long getStartTime() {
		return startTime;
	}

	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}
	
	public String getStartLocation() {
		return startLocation;
	}

	public void setStartLocation(String startLocation) {
		this.startLocation = startLocation;
	}


	public Long getEndTime() {
		return endTime;
	}

	/**
	 * No ordering check against startTime is made, so an end before the start is accepted as is.
	 */
	public void setEndTime(Long endTime) {
		this.endTime = endTime;
	}

	public String getEndLocation() {
		return endLocation;
	}

	public void setEndLocation(String endLocation) {
		this.endLocation = endLocation;
	}

	public String getStartTimeStr() {
		return startTimeStr;
	}

	public void setStartTimeStr(String startTimeStr) {
		this.startTimeStr = startTimeStr;
	}

	public String getEndTimeStr() {
		return endTimeStr;
	}

	public void setEndTimeStr(String endTimeStr) {
		this.endTimeStr = endTimeStr;
	}
	
	public Double getTrackTotalMileIncontinuity() {
		return trackTotalMileIncontinuity;
	}

	public void setTrackTotalMileIncontinuity(Double trackTotalMileIncontinuity) {
		this.trackTotalMileIncontinuity = trackTotalMileIncontinuity;
	}

	public Integer getMonitorRegionId() {
		return monitorRegionId;
	}
	
	public void setMonitorRegionId(Integer monitorRegionId) {
		this.monitorRegionId = monitorRegionId;
	}
	
	public Integer getMonitorType() {
		return monitorType;
	}

	/**
	 * Accepts null because the field is a boxed Integer, so callers unboxing getMonitorType must
	 * handle that case.
	 */
	public void setMonitorType(Integer monitorType) {
		this.monitorType = monitorType;
	}
}
