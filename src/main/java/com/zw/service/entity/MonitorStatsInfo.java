/*
 * Holds one monitored object's daily statistics as a serializable bean. It covers identity and
 * grouping fields, status flags, mileage, positioning and driving-behaviour figures, and region
 * and mail fields. It has no logic of its own. Callers fill it either through the many-argument
 * constructor or field by field through the setters, and read it back through the getters.
 * Statistics the constructor does not take, such as the positioning counts, drift, overspeed and
 * fatigue figures, keep their zero defaults until a setter is called.
 */
package com.zw.service.entity;

import java.io.Serializable;

/**
 * 监控对象每日统计信息
 */
public class MonitorStatsInfo implements Serializable {
	/**
	 * Fixed stream identifier, so Java serialization accepts objects written before or after field
	 * changes, as far as its default compatibility rules allow.
	 */
	private static final long serialVersionUID = -8309759137838596143L;
	// 日期
	Long day;
	// 监控对象id
	byte[] monitorId;
	// 监控对象id
	String monitorIdStr;
	// 监控对象名称
	String monitorName;
	// 车牌颜色
	Integer plateColor;
	// 车辆类型
	String vehicleType;
	// 上级车队id
	String groupId;
	// 上级车队名称
	String groupName;
	// 接入状态 1：接入
	int accessStatus = 0;
	// 运营状态 1：运营状态
	int operation = 0;
	// 上线状态 1：上线状态
	int uplineStatus = 0;
	// 总里程（单位：公里 km）
	double trackTotalMile = 0D;
	// 记录仪总里程（单位：公里 km）
	double trackTotalMileFull = 0D;
	// 里程准确率
	double trackFullRate = 0D;
	// 定位点数
	int positionalNum = 0;
	// 定位点数（合格）
	int positionalPassNum = 0;
	// 定位合格率
	double positionalPassRate = 0D;
	// 漂移记录 1：有漂移记录
	int driftNum = 0;
	// 超速时长（单位：秒 s）
	int overSpeedNum = 0;
	// 疲劳驾驶时长（单位：秒 s）
	long fatigueDuration = 0L;
	// 监控对象所属分公司id
	private Integer monitorRegionId;
	// 监控对象所属分公司名称
	private String monitorRegionName;
	// 监控对象所属机构id
	private Integer orgRegionId;
	// 监控对象所属机构名称
	private String orgRegionName;
	// 监控对象所属机构邮箱
	private String orgMail;
	// 发送邮箱
	private String sendMail;
	/**
	 * String-typed and independent of the int operation field; nothing in this class converts
	 * between the two.
	 */
	private String orgOperation;
	// 监控对象类型
	private Integer monitorType;

	/**
	 * Boxed Long, so it stays null on an object built with the no-argument constructor; the class
	 * does not fix its unit or format.
	 */
	public Long getDay() {
		return day;
	}

	public void setDay(Long day) {
		this.day = day;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes a caller makes to its contents show
	 * up in this object.
	 */
	public byte[] getMonitorId() {
		return monitorId;
	}

	/**
	 * Keeps the caller's array reference; monitorIdStr is not updated from it, so the two id forms
	 * can disagree unless both are set.
	 */
	public void setMonitorId(byte[] monitorId) {
		this.monitorId = monitorId;
	}

	public String getMonitorIdStr() {
		return monitorIdStr;
	}

	public void setMonitorIdStr(String monitorIdStr) {
		this.monitorIdStr = monitorIdStr;
	}

	public String getMonitorName() {
		return monitorName;
	}

	public void setMonitorName(String monitorName) {
		this.monitorName = monitorName;
	}

	public Integer getPlateColor() {
		return plateColor;
	}

	public void setPlateColor(Integer plateColor) {
		this.plateColor = plateColor;
	}

	public String getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(String vehicleType) {
		this.vehicleType = vehicleType;
	}

	public String getGroupId() {
		return groupId;
	}

	public void setGroupId(String groupId) {
		this.groupId = groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * The field is primitive with a 0 default, so an object that was never filled reports 0 rather
	 * than null.
	 */
	public int getAccessStatus() {
		return accessStatus;
	}

	public void setAccessStatus(int accessStatus) {
		this.accessStatus = accessStatus;
	}

	public int getOperation() {
		return operation;
	}

	public void setOperation(int operation) {
		this.operation = operation;
	}

	public int getUplineStatus() {
		return uplineStatus;
	}

	public void setUplineStatus(int uplineStatus) {
		this.uplineStatus = uplineStatus;
	}

	public double getTrackTotalMile() {
		return trackTotalMile;
	}

	public void setTrackTotalMile(double trackTotalMile) {
		this.trackTotalMile = trackTotalMile;
	}

	public double getTrackTotalMileFull() {
		return trackTotalMileFull;
	}

	public void setTrackTotalMileFull(double trackTotalMileFull) {
		this.trackTotalMileFull = trackTotalMileFull;
	}

	public double getTrackFullRate() {
		return trackFullRate;
	}

	/**
	 * Stored as given; nothing here computes it from trackTotalMile and trackTotalMileFull, so the
	 * caller keeps the three consistent.
	 */
	public void setTrackFullRate(double trackFullRate) {
		this.trackFullRate = trackFullRate;
	}

	public int getPositionalNum() {
		return positionalNum;
	}

	public void setPositionalNum(int positionalNum) {
		this.positionalNum = positionalNum;
	}

	public int getPositionalPassNum() {
		return positionalPassNum;
	}

	public void setPositionalPassNum(int positionalPassNum) {
		this.positionalPassNum = positionalPassNum;
	}

	public double getPositionalPassRate() {
		return positionalPassRate;
	}

	/**
	 * The caller supplies this ratio; it is not derived from positionalPassNum and positionalNum
	 * in this class.
	 */
	public void setPositionalPassRate(double positionalPassRate) {
		this.positionalPassRate = positionalPassRate;
	}

	public int getDriftNum() {
		return driftNum;
	}

	public void setDriftNum(int driftNum) {
		this.driftNum = driftNum;
	}

	public int getOverSpeedNum() {
		return overSpeedNum;
	}

	public void setOverSpeedNum(int overSpeedNum) {
		this.overSpeedNum = overSpeedNum;
	}

	public long getFatigueDuration() {
		return fatigueDuration;
	}

	public void setFatigueDuration(long fatigueDuration) {
		this.fatigueDuration = fatigueDuration;
	}

	public Integer getMonitorRegionId() {
		return monitorRegionId;
	}

	public void setMonitorRegionId(Integer monitorRegionId) {
		this.monitorRegionId = monitorRegionId;
	}

	public String getMonitorRegionName() {
		return monitorRegionName;
	}

	public void setMonitorRegionName(String monitorRegionName) {
		this.monitorRegionName = monitorRegionName;
	}

	public Integer getOrgRegionId() {
		return orgRegionId;
	}

	public void setOrgRegionId(Integer orgRegionId) {
		this.orgRegionId = orgRegionId;
	}

	public String getOrgRegionName() {
		return orgRegionName;
	}

	public void setOrgRegionName(String orgRegionName) {
		this.orgRegionName = orgRegionName;
	}

	public String getOrgMail() {
		return orgMail;
	}

	public void setOrgMail(String orgMail) {
		this.orgMail = orgMail;
	}

	public String getSendMail() {
		return sendMail;
	}

	public void setSendMail(String sendMail) {
		this.sendMail = sendMail;
	}

	public String getOrgOperation() {
		return orgOperation;
	}

	public void setOrgOperation(String orgOperation) {
		this.orgOperation = orgOperation;
	}

	public Integer getMonitorType() {
		return monitorType;
	}

	public void setMonitorType(Integer monitorType) {
		this.monitorType = monitorType;
	}
	/**
	 * Leaves every reference field null and every primitive statistic at 0, ready to be filled
	 * through setters.
	 */
	public MonitorStatsInfo() {
	}
	/**
	 * The monitorId argument is a String and goes to monitorIdStr, leaving the byte-array
	 * monitorId null. groupId and groupName come before plateColor in the argument list, even
	 * though the assignments follow field order, so check argument order when calling.
	 */
	public MonitorStatsInfo(Long day, String monitorId, String monitorName, String groupId, String groupName,
			Integer plateColor, String vehicleType, int accessStatus, String orgOperation,int uplineStatus,Integer monitorRegionId,
			String monitorRegionName, String orgMail, String sendMail,Integer orgRegionId,Double trackTotalMile,Integer monitorType) {
		this.day = day;
		this.monitorIdStr = monitorId;
		this.monitorName = monitorName;
		this.plateColor = plateColor;
		this.vehicleType = vehicleType;
		this.groupId = groupId;
		this.groupName = groupName;
		this.accessStatus = accessStatus;
		// The operation argument lands in orgOperation, not in the int operation field, which
		// stays 0.
		this.orgOperation = orgOperation;
		this.uplineStatus=uplineStatus;
		this.monitorRegionId=monitorRegionId;
		this.monitorRegionName=monitorRegionName;
		this.orgMail=orgMail;
		this.sendMail=sendMail;
		this.orgRegionId=orgRegionId;
		// Unboxes the Double argument into a primitive field; passing null throws
		// NullPointerException here.
		this.trackTotalMile=trackTotalMile;
		this.monitorType=monitorType;
	}

}
