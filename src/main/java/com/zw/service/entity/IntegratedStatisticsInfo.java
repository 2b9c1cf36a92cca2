/*
 * Holds one vehicle's summary for one day: alarm and overspeed counts, night mileage, online
 * duration and count, and mileage, duration and count for travel and stops. The travel and stop
 * figures come in three parallel sets, one without prefix, one prefixed device and one prefixed
 * sensor, with sensorFlag alongside. Every field starts null, so an unset figure reads as absent
 * rather than zero and must be checked before unboxing. The vehicle appears twice, as a String id
 * and as raw bytes, and nothing here keeps the two in step.
 */
package com.zw.service.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 车辆每日综合统计
 */
public class IntegratedStatisticsInfo implements Serializable {

    /**
     * Altering this constant makes instances serialized under the old value fail to deserialize
     * with InvalidClassException.
     */
    private static final long serialVersionUID = -6157344153091514650L;

    /** 报警次数 */
    private Integer alarmTimes;

    /** 统计日期(秒) */
    private Long dayTime;

    /** 夜间行驶里程 */
    private Double nightTravelMile;

    /** 超速次数 */
    private Integer overSpeedTimes;

    /** 车牌号 */
    private String plateNumber;

    /** 车辆id */
    private String vehicleId;

    /** 车辆id(HBase 字节) */
    private byte[] vehicleIdInHbase;

    /** 每次上线的首个定位时间 */
    private List<String> firstDataTime;

    /** 在线时长(秒) */
    private Long onlineDuration;

    /** 上线次数 */
    private Integer onlineCount;

    /** 总里程 */
    private Double gpsMile;

    /** 行驶里程 */
    private Double travelMile;

    /** 行驶时长(秒) */
    private Integer travelTime;

    /** 行驶次数 */
    private Integer travelTimes;

    /** 停止里程 */
    private Double downMile;

    /** 停止时长(秒) */
    private Integer downTime;

    /** 停止次数 */
    private Integer downTimes;

    /** 是否有里程传感器 1:有 */
    private Integer sensorFlag;

    /** 终端里程 */
    private Double deviceMile;

    /** 终端行驶里程 */
    private Double deviceTravelMile;

    /** 终端行驶时长(秒) */
    private Long deviceTravelTime;

    /** 终端行驶次数 */
    private Long deviceTravelTimes;

    /** 终端停止里程 */
    private Double deviceDownMile;

    /** 终端停止时长(秒) */
    private Long deviceDownTime;

    /** 终端停止次数 */
    private Long deviceDownTimes;

    /** 传感器里程 */
    private Double sensorMile;

    /** 传感器行驶里程 */
    private Double sensorTravelMile;

    /** 传感器行驶时长(秒) */
    private Long sensorTravelTime;

    /** 传感器行驶次数 */
    private Long sensorTravelTimes;

    /** 传感器停止里程 */
    private Double sensorDownMile;

    /** 传感器停止时长(秒) */
    private Long sensorDownTime;

    /** 传感器停止次数 */
    private Long sensorDownTimes;

    /**
     * Leaves every field null; no constructor fills the record, so it is assembled through the
     * setters.
     */
    public IntegratedStatisticsInfo() {
    }

    public Integer getAlarmTimes() {
        return alarmTimes;
    }

    public void setAlarmTimes(Integer alarmTimes) {
        this.alarmTimes = alarmTimes;
    }

    public Long getDayTime() {
        return dayTime;
    }

    public void setDayTime(Long dayTime) {
        this.dayTime = dayTime;
    }

    public Double getNightTravelMile() {
        return nightTravelMile;
    }

    public void setNightTravelMile(Double nightTravelMile) {
        this.nightTravelMile = nightTravelMile;
    }

    public Integer getOverSpeedTimes() {
        return overSpeedTimes;
    }

    public void setOverSpeedTimes(Integer overSpeedTimes) {
        this.overSpeedTimes = overSpeedTimes;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into the result changes this
     * object's id bytes.
     */
    public byte[] getVehicleIdInHbase() {
        return vehicleIdInHbase;
    }

    /**
     * Keeps the caller's array by reference; if the caller later reuses or alters that buffer, the
     * stored id changes with it.
     */
    public void setVehicleIdInHbase(byte[] vehicleIdInHbase) {
        this.vehicleIdInHbase = vehicleIdInHbase;
    }

    /**
     * Null until setFirstDataTime is called, since this class gives the list no initial value;
     * once set, the returned list is the stored one, so appends through it alter this object.
     */
    public List<String> getFirstDataTime() {
        return firstDataTime;
    }

    public void setFirstDataTime(List<String> firstDataTime) {
        this.firstDataTime = firstDataTime;
    }

    /**
     * Online duration is a Long, whereas travelTime and downTime are Integer and the device and
     * sensor durations are Long, so code moving durations between sets must convert types
     * explicitly.
     */
    public Long getOnlineDuration() {
        return onlineDuration;
    }

    public void setOnlineDuration(Long onlineDuration) {
        this.onlineDuration = onlineDuration;
    }

    /**
     * Nothing here ties this count to the size of firstDataTime; each is set on its own, so a
     * caller wanting them consistent must set both.
     */
    public Integer getOnlineCount() {
        return onlineCount;
    }

    public void setOnlineCount(Integer onlineCount) {
        this.onlineCount = onlineCount;
    }

    public Double getGpsMile() {
        return gpsMile;
    }

    public void setGpsMile(Double gpsMile) {
        this.gpsMile = gpsMile;
    }

    public Double getTravelMile() {
        return travelMile;
    }

    public void setTravelMile(Double travelMile) {
        this.travelMile = travelMile;
    }

    /**
     * Integer, so it holds at most 2147483647 seconds, while PositionInfoForm keeps travelTime as
     * a Double and a value copied from there must be narrowed first.
     */
    public Integer getTravelTime() {
        return travelTime;
    }

    public void setTravelTime(Integer travelTime) {
        this.travelTime = travelTime;
    }

    public Integer getTravelTimes() {
        return travelTimes;
    }

    public void setTravelTimes(Integer travelTimes) {
        this.travelTimes = travelTimes;
    }

    public Double getDownMile() {
        return downMile;
    }

    public void setDownMile(Double downMile) {
        this.downMile = downMile;
    }

    /**
     * Integer like travelTime, while PositionInfoForm holds downTime as a Double, so the same
     * narrowing applies when values are copied across.
     */
    public Integer getDownTime() {
        return downTime;
    }

    public void setDownTime(Integer downTime) {
        this.downTime = downTime;
    }

    public Integer getDownTimes() {
        return downTimes;
    }

    public void setDownTimes(Integer downTimes) {
        this.downTimes = downTimes;
    }

    /**
     * Only 1 has a stated meaning; getSensorFlag() == 1 unboxes and throws NullPointerException
     * when the flag is unset, while Integer.valueOf(1).equals(getSensorFlag()) returns false
     * instead.
     */
    public Integer getSensorFlag() {
        return sensorFlag;
    }

    public void setSensorFlag(Integer sensorFlag) {
        this.sensorFlag = sensorFlag;
    }

    public Double getDeviceMile() {
        return deviceMile;
    }

    public void setDeviceMile(Double deviceMile) {
        this.deviceMile = deviceMile;
    }

    public Double getDeviceTravelMile() {
        return deviceTravelMile;
    }

    public void setDeviceTravelMile(Double deviceTravelMile) {
        this.deviceTravelMile = deviceTravelMile;
    }

    public Long getDeviceTravelTime() {
        return deviceTravelTime;
    }

    public void setDeviceTravelTime(Long deviceTravelTime) {
        this.deviceTravelTime = deviceTravelTime;
    }

    /**
     * Counts in the device and sensor sets are Long, but travelTimes and downTimes are Integer.
     */
    public Long getDeviceTravelTimes() {
        return deviceTravelTimes;
    }

    public void setDeviceTravelTimes(Long deviceTravelTimes) {
        this.deviceTravelTimes = deviceTravelTimes;
    }

    public Double getDeviceDownMile() {
        return deviceDownMile;
    }

    public void setDeviceDownMile(Double deviceDownMile) {
        this.deviceDownMile = deviceDownMile;
    }

    public Long getDeviceDownTime() {
        return deviceDownTime;
    }

    public void setDeviceDownTime(Long deviceDownTime) {
        this.deviceDownTime = deviceDownTime;
    }

    public Long getDeviceDownTimes() {
        return deviceDownTimes;
    }

    public void setDeviceDownTimes(Long deviceDownTimes) {
        this.deviceDownTimes = deviceDownTimes;
    }

    public Double getSensorMile() {
        return sensorMile;
    }

    public void setSensorMile(Double sensorMile) {
        this.sensorMile = sensorMile;
    }

    public Double getSensorTravelMile() {
        return sensorTravelMile;
    }

    public void setSensorTravelMile(Double sensorTravelMile) {
        this.sensorTravelMile = sensorTravelMile;
    }

    public Long getSensorTravelTime() {
        return sensorTravelTime;
    }

    public void setSensorTravelTime(Long sensorTravelTime) {
        this.sensorTravelTime = sensorTravelTime;
    }

    public Long getSensorTravelTimes() {
        return sensorTravelTimes;
    }

    public void setSensorTravelTimes(Long sensorTravelTimes) {
        this.sensorTravelTimes = sensorTravelTimes;
    }

    public Double getSensorDownMile() {
        return sensorDownMile;
    }

    public void setSensorDownMile(Double sensorDownMile) {
        this.sensorDownMile = sensorDownMile;
    }

    public Long getSensorDownTime() {
        return sensorDownTime;
    }

    public void setSensorDownTime(Long sensorDownTime) {
        this.sensorDownTime = sensorDownTime;
    }

    public Long getSensorDownTimes() {
        return sensorDownTimes;
    }

    public void setSensorDownTimes(Long sensorDownTimes) {
        this.sensorDownTimes = sensorDownTimes;
    }
}
