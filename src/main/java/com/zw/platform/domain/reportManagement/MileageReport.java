/*
 * A serializable bean holding one vehicle's mileage figures: overall totals, a combined mileage,
 * and separate sensor-based and terminal-based mileage, driving time and trip counts. sensorFlag
 * marks whether the sensor figures apply, with 1 meaning a mileage sensor is present. Every field
 * is boxed or a reference and starts null, so a reader must treat an unset value as missing rather
 * than as zero.
 */
package com.zw.platform.domain.reportManagement;

import java.io.Serializable;

/**
 * 里程报表
 */
public class MileageReport implements Serializable {

    /**
     * Fixed serialization version, checked when a serialized report is read back.
     */
    private static final long serialVersionUID = -5856313692956122965L;

    /** 总油耗 */
    private Double totalOilWearOne;

    /** 总里程 */
    private Double totalMileage;

    /** 终端总里程 */
    private Double totalGpsMile;

    /** 行驶时长 */
    private Long travelTime;

    /** 行驶次数 */
    private Integer travelNum;

    /** 车辆id(HBase 字节) */
    private byte[] vehicleIdHbase;

    /** 车辆id */
    private String vehicleId;

    /** 里程 */
    private Double mileage;

    /** 是否有里程传感器 1:有 */
    private Integer sensorFlag;

    /** 传感器里程 */
    private Double sensorMile;

    /** 传感器行驶时长 */
    private Long sensorTravelTime;

    /** 传感器行驶次数 */
    private Integer sensorTravelNum;

    /** 终端里程 */
    private Double deviceMile;

    /** 终端行驶时长 */
    private Long deviceTravelTime;

    /** 终端行驶次数 */
    private Integer deviceTravelNum;

    /**
     * Leaves every field null; values arrive only through the setters.
     */
    public MileageReport() {
    }

    /**
     * Boxed Double; using a null total in arithmetic unboxes it and throws NullPointerException,
     * so code summing totals has to check it first.
     */
    public Double getTotalOilWearOne() {
        return totalOilWearOne;
    }

    public void setTotalOilWearOne(Double totalOilWearOne) {
        this.totalOilWearOne = totalOilWearOne;
    }

    public Double getTotalMileage() {
        return totalMileage;
    }

    public void setTotalMileage(Double totalMileage) {
        this.totalMileage = totalMileage;
    }

    public Double getTotalGpsMile() {
        return totalGpsMile;
    }

    public void setTotalGpsMile(Double totalGpsMile) {
        this.totalGpsMile = totalGpsMile;
    }

    /**
     * Stored independently of the sensor and terminal times; nothing here adds sensorTravelTime
     * and deviceTravelTime into this total.
     */
    public Long getTravelTime() {
        return travelTime;
    }

    public void setTravelTime(Long travelTime) {
        this.travelTime = travelTime;
    }

    public Integer getTravelNum() {
        return travelNum;
    }

    public void setTravelNum(Integer travelNum) {
        this.travelNum = travelNum;
    }

    /**
     * Returns the stored array, not a copy, so modifying it changes this report's id bytes.
     */
    public byte[] getVehicleIdHbase() {
        return vehicleIdHbase;
    }

    /**
     * Keeps the caller's array reference; vehicleId and these bytes are set separately and are not
     * checked against each other.
     */
    public void setVehicleIdHbase(byte[] vehicleIdHbase) {
        this.vehicleIdHbase = vehicleIdHbase;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * Separate from totalMileage, totalGpsMile, sensorMile and deviceMile; no method here derives
     * one from another.
     */
    public Double getMileage() {
        return mileage;
    }

    public void setMileage(Double mileage) {
        this.mileage = mileage;
    }

    /**
     * Boxed, so an unset flag is null and distinct from 0; a check written as getSensorFlag() == 1
     * throws NullPointerException when the flag was never set.
     */
    public Integer getSensorFlag() {
        return sensorFlag;
    }

    public void setSensorFlag(Integer sensorFlag) {
        this.sensorFlag = sensorFlag;
    }

    public Double getSensorMile() {
        return sensorMile;
    }

    public void setSensorMile(Double sensorMile) {
        this.sensorMile = sensorMile;
    }

    public Long getSensorTravelTime() {
        return sensorTravelTime;
    }

    public void setSensorTravelTime(Long sensorTravelTime) {
        this.sensorTravelTime = sensorTravelTime;
    }

    public Integer getSensorTravelNum() {
        return sensorTravelNum;
    }

    public void setSensorTravelNum(Integer sensorTravelNum) {
        this.sensorTravelNum = sensorTravelNum;
    }

    /**
     * Terminal-based counterpart of getSensorMile, read from its own field.
     */
    public Double getDeviceMile() {
        return deviceMile;
    }

    public void setDeviceMile(Double deviceMile) {
        this.deviceMile = deviceMile;
    }

    public Long getDeviceTravelTime() {
        return deviceTravelTime;
    }

    public void setDeviceTravelTime(Long deviceTravelTime) {
        this.deviceTravelTime = deviceTravelTime;
    }

    /**
     * Boxed Integer like the sensor count; null means not set, not zero trips.
     */
    public Integer getDeviceTravelNum() {
        return deviceTravelNum;
    }

    public void setDeviceTravelNum(Integer deviceTravelNum) {
        this.deviceTravelNum = deviceTravelNum;
    }
}
