/*
 * Describes one offline monitored object in a query result: names, plate colour and vehicle type,
 * organization and region, mail addresses, last position and time, and how long it has been
 * offline. It is a serializable holder without logic. Some facts are kept in two forms: offline
 * duration as a Long and as a String, and operation state as a String and as an int. Nothing here
 * keeps either pair in step.
 */
package com.zw.service.entity;

import java.io.Serializable;

/**
 * 离线车辆查询返回对象
 */
public class OfflineMonitorInfo implements Serializable {
	private static final long serialVersionUID = 7624718098794714279L;
	/**
	 * 监控对象名称
	 */
	private String monitorName;
	/**
	 * 车牌颜色:1|蓝色 2|黄色 3|黑色 4|白色 9|其他
	 */
	private String plateColor;
	/**
	 * 车辆类型
	 */
	private String vehicleType;
	/**
	 * 机构名称
	 */
	private String orgName;
	/**
	 * 机构邮箱
	 */
	private String orgMail;
	/**
	 * 发送邮箱
	 */
	private String sendMail;
	/**
	 * 分公司id
	 */
	private Integer monitorRegionId;
	/**
	 * 分公司名称
	 */
	private String monitorRegionName;
	/**
	 * 运营状态:1|营运 0|非营运
	 */
	private String operation;
	/**
	 * 机构id
	 */
	private Integer orgRegionId;
	/**
	 * 最后定位时间
	 */
	private String lastGpsTime;
	/**
	 * 最后定位
	 */
	private String lastLocation;
	/**
	 * 离线时长
	 */
	private Long offlineTimeLong=0l;
	/**
	 * 离线时长
	 */
	private String offlineTime;
	/**
	 * 车组id
	 */
	private String orgId;
	// 接入状态 1：接入
	int accessStatus = 0;
	// 运营状态 1：运营状态
	int operationStatus = 0;
	
	public String getMonitorName() {
		return monitorName;
	}
	public void setMonitorName(String monitorName) {
		this.monitorName = monitorName;
	}
	/**
	 * String here, whereas the daily statistics bean keeps plate colour as an Integer, so copying
	 * between them needs a conversion.
	 */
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
	/**
	 * Independent of operationStatus; setting one leaves the other unchanged.
	 */
	public String getOperation() {
		return operation;
	}
	public void setOperation(String operation) {
		this.operation = operation;
	}
	public Integer getOrgRegionId() {
		return orgRegionId;
	}
	public void setOrgRegionId(Integer orgRegionId) {
		this.orgRegionId = orgRegionId;
	}
	public String getLastGpsTime() {
		return lastGpsTime;
	}
	public void setLastGpsTime(String lastGpsTime) {
		this.lastGpsTime = lastGpsTime;
	}
	public String getLastLocation() {
		return lastLocation;
	}
	public void setLastLocation(String lastLocation) {
		this.lastLocation = lastLocation;
	}
	/**
	 * Not derived from offlineTimeLong, so a caller that sets one must also set the other for the
	 * two to agree.
	 */
	public String getOfflineTime() {
		return offlineTime;
	}
	public void setOfflineTime(String offlineTime) {
		this.offlineTime = offlineTime;
	}
	public String getOrgId() {
		return orgId;
	}
	public void setOrgId(String orgId) {
		this.orgId = orgId;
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
	/**
	 * Primitive with a 0 default, so an object that was never filled reports 0 rather than null.
	 */
	public int getAccessStatus() {
		return accessStatus;
	}
	public void setAccessStatus(int accessStatus) {
		this.accessStatus = accessStatus;
	}
	public int getOperationStatus() {
		return operationStatus;
	}
	public void setOperationStatus(int operationStatus) {
		this.operationStatus = operationStatus;
	}
	public Integer getMonitorRegionId() {
		return monitorRegionId;
	}
	public void setMonitorRegionId(Integer monitorRegionId) {
		this.monitorRegionId = monitorRegionId;
	}
	/**
	 * Returns 0 for a new object because of the 0L initializer, but can return null after
	 * setOfflineTimeLong(null).
	 */
	public Long getOfflineTimeLong() {
		return offlineTimeLong;
	}
	public void setOfflineTimeLong(Long offlineTimeLong) {
		this.offlineTimeLong = offlineTimeLong;
	}
	
}
