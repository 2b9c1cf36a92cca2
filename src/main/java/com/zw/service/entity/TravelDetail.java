/*
 * Holds one driving or stopped segment of a vehicle: its state, duration, mileage, fuel use, start
 * and end positions and times, a mileage-sensor flag and a count field. It is a plain bean filled
 * through setters. Each paired representation (numeric and formatted times, millisecond duration
 * and its text, string and HBase-byte vehicle id) is stored separately and not derived from the
 * other here, so writers must keep each pair consistent. Boxed values read as null until set,
 * while the state and mileage fall back to false and 0.0.
 */
package com.zw.service.entity;

import java.io.Serializable;

/**
 * 行驶/停止段明细
 */
public class TravelDetail implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after compatible class changes; altering it
     * makes older serialized forms fail to load with InvalidClassException.
     */
    private static final long serialVersionUID = 3511028777269476888L;

    /** 是否行驶段 true:行驶 false:停止 */
    private boolean travelState;

    /** 时长(毫秒) */
    private Long travelTime;

    /** 里程, 基本类型 */
    private double totalGpsMile;

    /** 油耗 */
    private Double totalOilWearOne;

    /** 开始位置 */
    private String startLocation;

    /** 结束位置 */
    private String endLocation;

    /** 车辆id */
    private String vehicleId;

    /** 车辆id(HBase 字节) */
    private byte[] vehicleIdHbase;

    /** 是否有里程传感器 1:有 */
    private Integer sensorFlag;

    /** 开始时间 */
    private Long startTime;

    /** 结束时间 */
    private Long endTime;

    /** 开始时间(yyyy-MM-dd HH:mm:ss) */
    private String startDateTime;

    /** 结束时间(yyyy-MM-dd HH:mm:ss) */
    private String endDateTime;

    /** 时长(文字) */
    private String travelTimeStr;

    /** 次数 */
    private Long travelNum;

    public TravelDetail() {
    }

    /**
     * Defaults to false, so a record whose state was never set reads as a stopped segment.
     */
    public boolean isTravelState() {
        return travelState;
    }

    public void setTravelState(boolean travelState) {
        this.travelState = travelState;
    }

    /**
     * Milliseconds, for example 90000 is 90 seconds; null until set, so check before unboxing.
     */
    public Long getTravelTime() {
        return travelTime;
    }

    public void setTravelTime(Long travelTime) {
        this.travelTime = travelTime;
    }

    /**
     * Reads 0.0 when never set, the same as a segment with a genuine zero mileage.
     */
    public double getTotalGpsMile() {
        return totalGpsMile;
    }

    public void setTotalGpsMile(double totalGpsMile) {
        this.totalGpsMile = totalGpsMile;
    }

    /**
     * Null until set, unlike the primitive mileage, so a missing fuel figure stays distinguishable
     * from zero.
     */
    public Double getTotalOilWearOne() {
        return totalOilWearOne;
    }

    public void setTotalOilWearOne(Double totalOilWearOne) {
        this.totalOilWearOne = totalOilWearOne;
    }

    public String getStartLocation() {
        return startLocation;
    }

    public void setStartLocation(String startLocation) {
        this.startLocation = startLocation;
    }

    public String getEndLocation() {
        return endLocation;
    }

    public void setEndLocation(String endLocation) {
        this.endLocation = endLocation;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into the result also changes this
     * record.
     */
    public byte[] getVehicleIdHbase() {
        return vehicleIdHbase;
    }

    public void setVehicleIdHbase(byte[] vehicleIdHbase) {
        this.vehicleIdHbase = vehicleIdHbase;
    }

    /**
     * Null when unset; a null-safe test is Integer.valueOf(1).equals(getSensorFlag()).
     */
    public Integer getSensorFlag() {
        return sensorFlag;
    }

    public void setSensorFlag(Integer sensorFlag) {
        this.sensorFlag = sensorFlag;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }

    public String getTravelTimeStr() {
        return travelTimeStr;
    }

    public void setTravelTimeStr(String travelTimeStr) {
        this.travelTimeStr = travelTimeStr;
    }

    /**
     * Null until set; unboxing it into a long without a check throws NullPointerException.
     */
    public Long getTravelNum() {
        return travelNum;
    }

    public void setTravelNum(Long travelNum) {
        this.travelNum = travelNum;
    }
}
