/*
 * Serializable record describing one alarm for a monitored object. It holds identity and vehicle
 * details; organization, region and operator names; start and end time strings and locations; a
 * description; and numeric totals for time, speed and mileage. It can be built all at once through
 * the eighteen-argument constructor, or empty and then filled through the setters. No method
 * derives one field from another.
 */
package com.zw.service.entity;

import java.io.Serializable;

public class XZAlarmData implements Serializable {

    /**
     * Keep this value when changing fields so that instances serialized earlier still read back.
     * Fields absent from the stream come back as null or 0, because no constructor of this class
     * runs during deserialization.
     */
    private static final long serialVersionUID = -3509703864606759296L;

    private String monitorId; //监控对象ID
    private String monitorName; //监控对象名称
    private String orgId; //所属组织机构
    private String plateColor; //车牌颜色
    private String vehicleType; //车辆类型
    private String orgName; //所属组织机构名称
    private String monitorRegionName; //监控对象区域名称
    private String operation; //运营商
    /**
     * totalTime and totalTimeStr are stored independently. Neither the constructor nor the setters
     * format one from the other, so callers must keep them consistent.
     */
    private Long totalTime; //疲劳驾驶合计时间
    private String totalTimeStr; //疲劳驾驶合计时间
    private String alarmStartTimeStr;//报警开始时间
    private String alarmStartLocation;//报警开始位置
    private String alarmEndTimeStr;//报警结束时间
    private String alarmEndLocation;//报警结束位置
    private String description;//描述
    /**
     * maxSpeed and mileTotal are boxed Double and stay null unless given. Unboxing an unset one
     * into a double throws NullPointerException.
     */
    private Double maxSpeed; //最大速度
    private Double mileTotal;//里程
    /**
     * Unlike the other numbers this is a primitive long, so an empty record reports 0 rather than
     * null. An unset value cannot be told apart from a real 0.
     */
    private long speedTime;//超速持续时间或非法移动时间戳


    /**
     * Arguments are assigned strictly by position, and fourteen of them are Strings. Swapping two
     * neighbouring values, for example alarmStartTimeStr and alarmStartLocation, compiles and
     * silently stores each in the other's field.
     */
    public XZAlarmData(String monitorId, String monitorName, String orgId, String plateColor, String vehicleType, String orgName, String monitorRegionName, String operation, Long totalTime, String totalTimeStr, String alarmStartTimeStr, String alarmStartLocation, String alarmEndTimeStr, String alarmEndLocation, String description, Double maxSpeed, Double mileTotal, long speedTime) {
        this.monitorId = monitorId;
        this.monitorName = monitorName;
        this.orgId = orgId;
        this.plateColor = plateColor;
        this.vehicleType = vehicleType;
        this.orgName = orgName;
        this.monitorRegionName = monitorRegionName;
        this.operation = operation;
        this.totalTime = totalTime;
        this.totalTimeStr = totalTimeStr;
        this.alarmStartTimeStr = alarmStartTimeStr;
        this.alarmStartLocation = alarmStartLocation;
        this.alarmEndTimeStr = alarmEndTimeStr;
        this.alarmEndLocation = alarmEndLocation;
        this.description = description;
        this.maxSpeed = maxSpeed;
        this.mileTotal = mileTotal;
        this.speedTime = speedTime;
    }

    /**
     * Leaves every reference field null and speedTime at 0, for filling the record through setters
     * afterwards.
     */
    public XZAlarmData() {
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

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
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

    public String getTotalTimeStr() {
        return totalTimeStr;
    }

    public void setTotalTimeStr(String totalTimeStr) {
        this.totalTimeStr = totalTimeStr;
    }

    public String getAlarmStartTimeStr() {
        return alarmStartTimeStr;
    }

    public void setAlarmStartTimeStr(String alarmStartTimeStr) {
        this.alarmStartTimeStr = alarmStartTimeStr;
    }

    public String getAlarmStartLocation() {
        return alarmStartLocation;
    }

    public void setAlarmStartLocation(String alarmStartLocation) {
        this.alarmStartLocation = alarmStartLocation;
    }

    public String getAlarmEndTimeStr() {
        return alarmEndTimeStr;
    }

    public void setAlarmEndTimeStr(String alarmEndTimeStr) {
        this.alarmEndTimeStr = alarmEndTimeStr;
    }

    public String getAlarmEndLocation() {
        return alarmEndLocation;
    }

    public void setAlarmEndLocation(String alarmEndLocation) {
        this.alarmEndLocation = alarmEndLocation;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(Double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public Double getMileTotal() {
        return mileTotal;
    }

    public void setMileTotal(Double mileTotal) {
        this.mileTotal = mileTotal;
    }

    public long getSpeedTime() {
        return speedTime;
    }

    public void setSpeedTime(long speedTime) {
        this.speedTime = speedTime;
    }

    /**
     * Returns null if neither the constructor nor setTotalTime supplied a value.
     */
    public Long getTotalTime() {
        return totalTime;
    }

    public void setTotalTime(Long totalTime) {
        this.totalTime = totalTime;
    }
}
