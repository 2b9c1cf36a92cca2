/*
 * Holds mileage, fuel and urea consumption figures for one monitored object, keyed by day or by
 * month. Every field is a boxed type or an array, so unset values read as null. The class computes
 * nothing; any derived figures, such as oilWearHundred or ureaOilWear, are supplied by the caller.
 */
package com.zw.service.entity;

import java.io.Serializable;

/**
 * 里程油耗统计
 */
public class OBDMileOil implements Serializable {

	private static final long serialVersionUID = 8479374853133683783L;
	
	private byte[] monitorId;
	/**
	 * Both day and month are present; nothing here requires either one or checks that they agree.
	 */
	private Long day;
	private String monitorName;
	private String orgName;
	private Double mile;
	private Double oilWear;
	private Double oilWearHundred;
	private Double ureaWear;
	private Double ureaOilWear;
	private Integer travelDay;
	private Long month;
	private Double maxMile;
	/**
	 * Returns the stored array reference, not a copy.
	 */
	public byte[] getMonitorId() {
		return monitorId;
	}

	/**
	 * Keeps the caller's array, so later changes to that array alter this object's id.
	 */
	public void setMonitorId(byte[] monitorId) {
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

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	/**
	 * May return null; unboxing the result directly into a double throws NullPointerException.
	 */
	public Double getMile() {
		return mile;
	}

	public void setMile(Double mile) {
		this.mile = mile;
	}

	public Double getOilWear() {
		return oilWear;
	}

	public void setOilWear(Double oilWear) {
		this.oilWear = oilWear;
	}

	public Double getOilWearHundred() {
		return oilWearHundred;
	}

	public void setOilWearHundred(Double oilWearHundred) {
		this.oilWearHundred = oilWearHundred;
	}

	public Double getUreaWear() {
		return ureaWear;
	}

	public void setUreaWear(Double ureaWear) {
		this.ureaWear = ureaWear;
	}

	public Double getUreaOilWear() {
		return ureaOilWear;
	}

	public void setUreaOilWear(Double ureaOilWear) {
		this.ureaOilWear = ureaOilWear;
	}

	public Integer getTravelDay() {
		return travelDay;
	}

	public void setTravelDay(Integer travelDay) {
		this.travelDay = travelDay;
	}

	public Long getMonth() {
		return month;
	}

	public void setMonth(Long month) {
		this.month = month;
	}

	public Double getMaxMile() {
		return maxMile;
	}

	public void setMaxMile(Double maxMile) {
		this.maxMile = maxMile;
	}

	
}
