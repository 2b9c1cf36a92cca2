/*
 * Holds one vehicle's stop summary as three parallel sets of duration, mileage, location and
 * count: one without prefix, one prefixed sensor and one prefixed device, with sensorFlag
 * alongside. It also carries display fields for the group name, the professional's name and phone,
 * and the monitor name. Every field starts null and is filled through setters, and no code here
 * ties sensorFlag to which set is populated.
 */
package com.zw.service.entity;

import java.io.Serializable;

/**
 * 停止统计
 */
public class ParkingInfo implements Serializable {

    /**
     * Changing this value breaks deserialization of instances stored with the old one.
     */
    private static final long serialVersionUID = -5620530421888477329L;

    /** 车辆id */
    private String vehicleId;

    /** 车辆id(HBase 字节) */
    private byte[] vehicleIdInHbase;

    /** 停止时长 */
    private Long stopTime;

    /** 停止次数 */
    private Integer stopNumber;

    /** 停止位置 */
    private String stopLocation;

    /** 停止里程 */
    private Double stopMile;

    /** 是否有里程传感器 1:有 */
    private Integer sensorFlag;

    /** 传感器停止时长 */
    private Long sensorStopTime;

    /** 传感器停止里程 */
    private Double sensorStopMile;

    /** 传感器停止位置 */
    private String sensorStopLocation;

    /** 传感器停止次数 */
    private Integer sensorStopNumber;

    /** 终端停止时长 */
    private Long deviceStopTime;

    /** 终端停止里程 */
    private Double deviceStopMile;

    /** 终端停止位置 */
    private String deviceStopLocation;

    /** 终端停止次数 */
    private Integer deviceStopNumber;

    /** 分组名称 */
    private String assignmentName;

    /** 从业人员名称 */
    private String professionalsName;

    /** 从业人员电话 */
    private String phone;

    /** 监控对象名称 */
    private String monitorName;

    public ParkingInfo() {
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * Returns the stored array, not a copy; the setter below likewise keeps the caller's array, so
     * both sides share one buffer.
     */
    public byte[] getVehicleIdInHbase() {
        return vehicleIdInHbase;
    }

    public void setVehicleIdInHbase(byte[] vehicleIdInHbase) {
        this.vehicleIdInHbase = vehicleIdInHbase;
    }

    /**
     * In all three sets durations are Long and counts are Integer. IntegratedStatisticsInfo keeps
     * downTime as Integer but sensorDownTime and deviceDownTime as Long, so copying between the
     * two classes needs conversions in some fields but not others.
     */
    public Long getStopTime() {
        return stopTime;
    }

    public void setStopTime(Long stopTime) {
        this.stopTime = stopTime;
    }

    /**
     * Starts null, so a first increment must treat null as 0 before adding; the sensor and device
     * counts behave the same way.
     */
    public Integer getStopNumber() {
        return stopNumber;
    }

    public void setStopNumber(Integer stopNumber) {
        this.stopNumber = stopNumber;
    }

    /**
     * One String per set, so a record holds a single location even when the stop count is greater
     * than 1.
     */
    public String getStopLocation() {
        return stopLocation;
    }

    public void setStopLocation(String stopLocation) {
        this.stopLocation = stopLocation;
    }

    public Double getStopMile() {
        return stopMile;
    }

    public void setStopMile(Double stopMile) {
        this.stopMile = stopMile;
    }

    /**
     * An unset flag is null; getSensorFlag() == 1 then throws NullPointerException on unboxing,
     * while Integer.valueOf(1).equals(getSensorFlag()) returns false.
     */
    public Integer getSensorFlag() {
        return sensorFlag;
    }

    public void setSensorFlag(Integer sensorFlag) {
        this.sensorFlag = sensorFlag;
    }

    public Long getSensorStopTime() {
        return sensorStopTime;
    }

    public void setSensorStopTime(Long sensorStopTime) {
        this.sensorStopTime = sensorStopTime;
    }

    public Double getSensorStopMile() {
        return sensorStopMile;
    }

    public void setSensorStopMile(Double sensorStopMile) {
        this.sensorStopMile = sensorStopMile;
    }

    public String getSensorStopLocation() {
        return sensorStopLocation;
    }

    public void setSensorStopLocation(String sensorStopLocation) {
        this.sensorStopLocation = sensorStopLocation;
    }

    public Integer getSensorStopNumber() {
        return sensorStopNumber;
    }

    public void setSensorStopNumber(Integer sensorStopNumber) {
        this.sensorStopNumber = sensorStopNumber;
    }

    public Long getDeviceStopTime() {
        return deviceStopTime;
    }

    public void setDeviceStopTime(Long deviceStopTime) {
        this.deviceStopTime = deviceStopTime;
    }

    public Double getDeviceStopMile() {
        return deviceStopMile;
    }

    public void setDeviceStopMile(Double deviceStopMile) {
        this.deviceStopMile = deviceStopMile;
    }

    public String getDeviceStopLocation() {
        return deviceStopLocation;
    }

    public void setDeviceStopLocation(String deviceStopLocation) {
        this.deviceStopLocation = deviceStopLocation;
    }

    public Integer getDeviceStopNumber() {
        return deviceStopNumber;
    }

    public void setDeviceStopNumber(Integer deviceStopNumber) {
        this.deviceStopNumber = deviceStopNumber;
    }

    /**
     * Display-only text; nothing in this class links the group name to the vehicle id.
     */
    public String getAssignmentName() {
        return assignmentName;
    }

    public void setAssignmentName(String assignmentName) {
        this.assignmentName = assignmentName;
    }

    public String getProfessionalsName() {
        return professionalsName;
    }

    public void setProfessionalsName(String professionalsName) {
        this.professionalsName = professionalsName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMonitorName() {
        return monitorName;
    }

    public void setMonitorName(String monitorName) {
        this.monitorName = monitorName;
    }
}
