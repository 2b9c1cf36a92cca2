/*
 * Holds one mileage-and-fuel record for a monitored object between startTime and endTime. It
 * carries mileage and terminal mileage with a sensor flag, refuelled and spilled amounts, tank
 * level, start and end coordinates, and the object's id bytes, name and organization. All fields
 * start null and are set through setters, and nothing checks that startTime precedes endTime.
 */
package com.zw.service.entity;

import java.io.Serializable;

/**
 * 里程油耗统计
 */
public class MileageStatisticInfo implements Serializable {

    private static final long serialVersionUID = 2479351648213781033L;

    /** 里程 */
    private Double mileage;

    /** 是否有里程传感器 1:有 */
    private Integer sensorFlag;

    /** 终端里程 */
    private Double gpsMile;

    /** 加油量, 无加油时为 null */
    private Double fuelAmount;

    /** 漏油量, 无漏油时为 null */
    private Double fuelSpill;

    /** 油箱油量 */
    private Double oilTank;

    /** 开始时间 */
    private Long startTime;

    /** 结束时间 */
    private Long endTime;

    /** 开始经度 */
    private String startLon;

    /** 开始纬度 */
    private String startLat;

    /** 结束经度 */
    private String endLon;

    /** 结束纬度 */
    private String endLat;

    /** 监控对象id(HBase 字节) */
    private byte[] monitorIdHBase;

    /** 监控对象名称 */
    private String monitorName;

    /** 所属企业 */
    private String groupName;

    public MileageStatisticInfo() {
    }

    public Double getMileage() {
        return mileage;
    }

    public void setMileage(Double mileage) {
        this.mileage = mileage;
    }

    /**
     * Compare with Integer.valueOf(1).equals(getSensorFlag()) to treat an unset flag as no sensor
     * without unboxing a null.
     */
    public Integer getSensorFlag() {
        return sensorFlag;
    }

    public void setSensorFlag(Integer sensorFlag) {
        this.sensorFlag = sensorFlag;
    }

    public Double getGpsMile() {
        return gpsMile;
    }

    public void setGpsMile(Double gpsMile) {
        this.gpsMile = gpsMile;
    }

    /**
     * Null, not 0, marks a record with no refuelling, so a total over records must skip nulls;
     * unboxing such a value with += throws NullPointerException. fuelSpill follows the same rule.
     */
    public Double getFuelAmount() {
        return fuelAmount;
    }

    public void setFuelAmount(Double fuelAmount) {
        this.fuelAmount = fuelAmount;
    }

    public Double getFuelSpill() {
        return fuelSpill;
    }

    public void setFuelSpill(Double fuelSpill) {
        this.fuelSpill = fuelSpill;
    }

    public Double getOilTank() {
        return oilTank;
    }

    public void setOilTank(Double oilTank) {
        this.oilTank = oilTank;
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

    /**
     * Coordinates are Strings while times are Long, so numeric use needs Double.parseDouble, which
     * throws NumberFormatException on non-numeric text and NullPointerException on null.
     */
    public String getStartLon() {
        return startLon;
    }

    public void setStartLon(String startLon) {
        this.startLon = startLon;
    }

    public String getStartLat() {
        return startLat;
    }

    public void setStartLat(String startLat) {
        this.startLat = startLat;
    }

    public String getEndLon() {
        return endLon;
    }

    public void setEndLon(String endLon) {
        this.endLon = endLon;
    }

    public String getEndLat() {
        return endLat;
    }

    public void setEndLat(String endLat) {
        this.endLat = endLat;
    }

    /**
     * Returns the stored array itself, so changes to the result change this record's id; the
     * setter likewise keeps the caller's array by reference.
     */
    public byte[] getMonitorIdHBase() {
        return monitorIdHBase;
    }

    public void setMonitorIdHBase(byte[] monitorIdHBase) {
        this.monitorIdHBase = monitorIdHBase;
    }

    public String getMonitorName() {
        return monitorName;
    }

    public void setMonitorName(String monitorName) {
        this.monitorName = monitorName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
