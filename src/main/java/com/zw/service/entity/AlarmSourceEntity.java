/*
 * Mutable holder for one alarm record: vehicle, alarm type, start and end times and locations,
 * plate, source, handling outcome and speed-threshold values. It only stores and returns values
 * through getters and setters, with no validation or conversion. Its field names match
 * alarm-handling column names in ConfKeys, such as MAX_SPEED and SPEED_LIMIT, but nothing in this
 * class reads or writes those columns.
 */
package com.zw.service.entity;

import java.util.UUID;

public class AlarmSourceEntity {
    private UUID vehicleId;
    /**
     * The primitive fields (alarmType, alarmStartTime, alarmEndTime, alarmSouce) default to 0 and
     * can never be null, so an unset value cannot be told apart from a real 0.
     */
    private int alarmType;
    /**
     * Speed is kept as a String while maxSpeed and speedLimit are Double, so comparing them
     * requires parsing speed first.
     */
    private String speed;
    private long alarmStartTime;
    private long alarmEndTime;
    private String alarmStartLocation;
    private String alarmEndLocation;
    private String plateNum;
    private int alarmSouce;

    /**
     * The wrapper fields from here on stay null until set, so callers must null-check before
     * unboxing; for example, assigning getStatus() to an int throws NullPointerException when
     * status is unset.
     */
    private Integer pushType;
    private Integer status;
    private String handleType;
    private Double mileage;
    private String description;
    //速度阀值信息.
    private Double maxSpeed;
    private Double speedLimit;
    private Double severity;
    private Integer speedTime;

    public UUID getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(UUID vehicleId) {
        this.vehicleId = vehicleId;
    }

    public int getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(int alarmType) {
        this.alarmType = alarmType;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public long getAlarmStartTime() {
        return alarmStartTime;
    }

    public void setAlarmStartTime(long alarmStartTime) {
        this.alarmStartTime = alarmStartTime;
    }

    public long getAlarmEndTime() {
        return alarmEndTime;
    }

    public void setAlarmEndTime(long alarmEndTime) {
        this.alarmEndTime = alarmEndTime;
    }

    public String getAlarmStartLocation() {
        return alarmStartLocation;
    }

    public void setAlarmStartLocation(String alarmStartLocation) {
        this.alarmStartLocation = alarmStartLocation;
    }

    public String getAlarmEndLocation() {
        return alarmEndLocation;
    }

    public void setAlarmEndLocation(String alarmEndLocation) {
        this.alarmEndLocation = alarmEndLocation;
    }

    public String getPlateNum() {
        return plateNum;
    }

    public void setPlateNum(String plateNum) {
        this.plateNum = plateNum;
    }

    public int getAlarmSouce() {
        return alarmSouce;
    }

    public void setAlarmSouce(int alarmSouce) {
        this.alarmSouce = alarmSouce;
    }

    public Integer getPushType() {
        return pushType;
    }

    public void setPushType(Integer pushType) {
        this.pushType = pushType;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public Double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(Double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public Double getSpeedLimit() {
        return speedLimit;
    }

    public void setSpeedLimit(Double speedLimit) {
        this.speedLimit = speedLimit;
    }

    public Double getSeverity() {
        return severity;
    }

    public void setSeverity(Double severity) {
        this.severity = severity;
    }

    public Integer getSpeedTime() {
        return speedTime;
    }

    public void setSpeedTime(Integer speedTime) {
        this.speedTime = speedTime;
    }

    public String getHandleType() {
        return handleType;
    }

    public void setHandleType(String handleType) {
        this.handleType = handleType;
    }

    public Double getMileage() {
        return mileage;
    }

    public void setMileage(Double mileage) {
        this.mileage = mileage;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
