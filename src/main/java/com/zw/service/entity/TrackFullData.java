/*
 * Describes one stretch of a monitored object's track for a completeness report: who the object is
 * (id, name, owning group, plate color, vehicle type, region, operation type), the start and end
 * time and location of the stretch, whether it is continuous, and two mileage figures in metres.
 * The constructor taking MonitorInfo fills the identity fields in one step and leaves the stretch
 * fields unset, while the no-arg constructor plus setters builds the record field by field. Times
 * and the continuity flag are boxed and read as null until set, whereas both mileage values start
 * at 0.0.
 */
package com.zw.service.entity;

import com.zw.platform.domain.basicinfo.MonitorInfo;

import java.io.Serializable;

/**
 * 轨迹完整率路段
 */
public class TrackFullData implements Serializable {

    private static final long serialVersionUID = -5888757171633125311L;

    /** 监控对象id */
    private String monitorId;

    /** 监控对象名称 */
    private String monitorName;

    /** 所属企业id */
    private String groupId;

    /** 所属企业名称 */
    private String groupName;

    /** 车牌颜色 */
    private String plateColor;

    /** 车辆类型 */
    private String vehicleType;

    /** 监控对象所属区域 */
    private String monitorRegionName;

    /** 运营类型 */
    private String operation;

    /** 开始时间 */
    private Long startTime;

    /** 开始位置 */
    private String startLocation;

    /** 结束时间 */
    private Long endTime;

    /** 结束位置 */
    private String endLocation;

    /** 连续状态 0:连续 1:不连续 */
    private Integer continueStatus;

    /** 完整轨迹里程(米) */
    private double trackTotalMileFull = 0D;

    /** 总里程(米) */
    private double trackTotalMile = 0D;

    public TrackFullData() {
    }

    /**
     * 从监控对象复制基础信息, 参数不能为 null
     */
    public TrackFullData(MonitorInfo m) {
        // The argument is dereferenced here, so a null argument throws NullPointerException before
        // any field is assigned.
        this.monitorId = m.getMonitorId();
        this.monitorName = m.getMonitorName();
        this.groupId = m.getGroupId();
        this.groupName = m.getGroupName();
        // Takes the plate color's name from getPlateColorName, so plateColor holds that name text.
        this.plateColor = m.getPlateColorName();
        this.vehicleType = m.getVehicleType();
        this.monitorRegionName = m.getMonitorRegionName();
        // Times, locations, continueStatus and both mileages keep their defaults here; the caller
        // must set them afterwards.
        this.operation = m.getOperation();
    }

    public String getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(String monitorId) {
        this.monitorId = monitorId;
    }

    public String getMonitorName() {
        return monitorName;
    }

    public void setMonitorName(String monitorName) {
        this.monitorName = monitorName;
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

    /**
     * Null until set; unboxing it into a long without a check throws NullPointerException, and the
     * same holds for getEndTime.
     */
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

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public String getEndLocation() {
        return endLocation;
    }

    public void setEndLocation(String endLocation) {
        this.endLocation = endLocation;
    }

    /**
     * Null until set; compare with equals or after a null check instead of unboxing.
     */
    public Integer getContinueStatus() {
        return continueStatus;
    }

    public void setContinueStatus(Integer continueStatus) {
        this.continueStatus = continueStatus;
    }

    /**
     * Both mileage values start at 0.0, so a stretch with no mileage gives 0.0 / 0.0 = NaN if one
     * is divided by the other; check the divisor for zero first.
     */
    public double getTrackTotalMileFull() {
        return trackTotalMileFull;
    }

    public void setTrackTotalMileFull(double trackTotalMileFull) {
        this.trackTotalMileFull = trackTotalMileFull;
    }

    public double getTrackTotalMile() {
        return trackTotalMile;
    }

    public void setTrackTotalMile(double trackTotalMile) {
        this.trackTotalMile = trackTotalMile;
    }
}
