/*
 * Carries one location-interruption record for a monitored object: its start and end times and
 * positions, its duration, and the object's name, plate colour, type and owning group. It is a
 * plain serializable bean whose fields stay null until their setters run. Readers must therefore
 * allow null for every value, the numeric ones included.
 */
package com.zw.service.entity.carDangerous;

import java.io.Serializable;

/**
 * 定位中断明细
 * 所有 setter 都不重载: 读取时以方法值传给 setAttribute。
 */
public class LocationInterruptDetail implements Serializable {

    /**
     * Serialization version id. Keep it unchanged while stored or sent instances must still
     * deserialize.
     */
    private static final long serialVersionUID = 599764307307977204L;

    /** 中断开始时间 */
    private Long startTime;

    /** 监控对象id */
    private byte[] monitorId;

    /** 监控对象名称 */
    private String monitorName;

    /** 车牌颜色 */
    private Short plateColor;

    /** 监控对象类型 */
    private String monitorType;

    /** 所属企业 */
    private String groupName;

    /** 中断时长 */
    private Long interruptTime;

    /** 中断结束时间 */
    private Long endTime;

    /** 中断开始位置 */
    private String startLocation;

    /** 中断结束位置 */
    private String endLocation;

    public LocationInterruptDetail() {
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    /**
     * Returns the array reference held in the record, so a caller that edits it edits this record.
     */
    public byte[] getMonitorId() {
        return monitorId;
    }

    /**
     * Stores the caller's array reference directly, so later changes to that array alter this
     * record.
     */
    public void setMonitorId(byte[] monitorId) {
        this.monitorId = monitorId;
    }

    public String getMonitorName() {
        return monitorName;
    }

    public void setMonitorName(String monitorName) {
        this.monitorName = monitorName;
    }

    /**
     * Boxed Short, so an unset colour reads as null rather than 0.
     */
    public Short getPlateColor() {
        return plateColor;
    }

    public void setPlateColor(Short plateColor) {
        this.plateColor = plateColor;
    }

    public String getMonitorType() {
        return monitorType;
    }

    public void setMonitorType(String monitorType) {
        this.monitorType = monitorType;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Stored independently: nothing here derives it from startTime and endTime or checks that they
     * agree. A start of 100 and an end of 160 with a duration of 0 is accepted as given.
     */
    public Long getInterruptTime() {
        return interruptTime;
    }

    public void setInterruptTime(Long interruptTime) {
        this.interruptTime = interruptTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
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
}
