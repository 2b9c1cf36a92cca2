/*
 * Holds one vehicle's working figures for one day. These are the first and last fix times, start,
 * end and previous mileage readings in an unprefixed and a sensor set, online spans, travel and
 * stop intervals with durations and counts, overspeed state and count, alarm count and night
 * mileage. Most fields start null; the exceptions are firstDataTime, an empty ArrayList ready for
 * appends, overSpeedAlarmStatus at "0", and onlineDuration at 0L. Several fields differ in type
 * from their namesakes in IntegratedStatisticsInfo, so carrying results there needs conversions.
 */
package com.zw.service.entity;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * 一辆车一天的定位统计(计算中间结果)
 */
public class PositionInfoForm implements Serializable {

    private static final long serialVersionUID = -724006770683433896L;

    /** 统计日期(秒) */
    private BigInteger dayTime;

    /** 车辆id */
    private String vehicleId;

    /** 车辆id(HBase 字节) */
    private byte[] vehicleIdInHbase;

    /** 车牌号 */
    private String plateNumber;

    /** 首个定位时间 */
    private String startTime;

    /** 最后定位时间 */
    private String endTime;

    /** 上一点里程 */
    private String lastMileage;

    /** 起始里程 */
    private String startMileage;

    /** 结束里程 */
    private String endMileage;

    /** 本次上线首个定位时间(秒) */
    private Long firstOnlineGpsTime;

    /** 上一个定位时间(秒) */
    private Long lastGpsTime;

    /** 是否有里程传感器 1:有 */
    private Integer sensorFlag;

    /** 传感器上一点里程 */
    private Double sensorLastMile;

    /** 传感器起始里程 */
    private Double sensorStartMile;

    /** 传感器结束里程 */
    private Double sensorEndMile;

    /** 上线次数 */
    private Integer onlineCount;

    /** 每次上线的首个定位时间 */
    private List<String> firstDataTime = new ArrayList<>();

    /** 终端里程 */
    private Double gpsMile;

    /** 设备里程 */
    private Double deviceMile;

    /** 传感器里程 */
    private Double sensorMile;

    /** 行驶开始时间 */
    private String travelTimeStart;

    /** 行驶结束时间 */
    private String travelTimeEnd;

    /** 行驶时长(秒) */
    private Double travelTime;

    /** 行驶次数 */
    private Integer travelTimes;

    /** 停止开始时间 */
    private String downTimeStart;

    /** 停止结束时间 */
    private String downTimeEnd;

    /** 停止时长(秒) */
    private Double downTime;

    /** 传感器行驶开始时间 */
    private String sensorTravelTimeStart;

    /** 传感器行驶结束时间 */
    private String sensorTravelTimeEnd;

    /** 传感器行驶时长(秒) */
    private Long sensorTravelTime;

    /** 传感器行驶次数 */
    private Long sensorTravelTimes;

    /** 传感器停止开始时间 */
    private String sensorDownTimeStart;

    /** 传感器停止结束时间 */
    private String sensorDownTimeEnd;

    /** 传感器停止时长(秒) */
    private Long sensorDownTime;

    /** 传感器停止次数 */
    private Long sensorDownTimes;

    /** 当前超速状态 "1":超速中 "0":未超速 */
    private String overSpeedAlarmStatus = "0";

    /** 超速次数 */
    private Integer overSpeedTimes;

    /** 报警次数 */
    private Integer alarmTimes;

    /** 在线时长(秒) */
    private Long onlineDuration = 0L;

    /** 传感器行驶里程 */
    private Double sensorTravelMile;

    /** 传感器停止里程 */
    private Double sensorDownMile;

    /** 行驶里程 */
    private Double travelMile;

    /** 停止里程 */
    private Double downMile;

    /** 停止次数 */
    private Integer downTimes;

    /** 夜间行驶里程 */
    private Double nightTravelMile;

    public PositionInfoForm() {
    }

    /**
     * BigInteger, whereas IntegratedStatisticsInfo keeps dayTime as Long; longValue() converts it
     * and silently keeps only the low 64 bits of a larger value.
     */
    public BigInteger getDayTime() {
        return dayTime;
    }

    public void setDayTime(BigInteger dayTime) {
        this.dayTime = dayTime;
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * Returns the stored array, not a copy; the setter keeps the caller's array the same way, so
     * both share one buffer.
     */
    public byte[] getVehicleIdInHbase() {
        return vehicleIdInHbase;
    }

    public void setVehicleIdInHbase(byte[] vehicleIdInHbase) {
        this.vehicleIdInHbase = vehicleIdInHbase;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    /**
     * startTime and endTime are Strings, while firstOnlineGpsTime and lastGpsTime are Long; this
     * class does no conversion between the two forms, so comparing them needs parsing first.
     */
    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * lastMileage, startMileage and endMileage are Strings while their sensor counterparts are
     * Double. Arithmetic on them needs Double.parseDouble, which throws NumberFormatException on
     * non-numeric text and NullPointerException on null.
     */
    public String getLastMileage() {
        return lastMileage;
    }

    public void setLastMileage(String lastMileage) {
        this.lastMileage = lastMileage;
    }

    public String getStartMileage() {
        return startMileage;
    }

    public void setStartMileage(String startMileage) {
        this.startMileage = startMileage;
    }

    public String getEndMileage() {
        return endMileage;
    }

    public void setEndMileage(String endMileage) {
        this.endMileage = endMileage;
    }

    /**
     * Both this and lastGpsTime start null, so any difference between them must check both first.
     */
    public Long getFirstOnlineGpsTime() {
        return firstOnlineGpsTime;
    }

    public void setFirstOnlineGpsTime(Long firstOnlineGpsTime) {
        this.firstOnlineGpsTime = firstOnlineGpsTime;
    }

    public Long getLastGpsTime() {
        return lastGpsTime;
    }

    public void setLastGpsTime(Long lastGpsTime) {
        this.lastGpsTime = lastGpsTime;
    }

    public Integer getSensorFlag() {
        return sensorFlag;
    }

    public void setSensorFlag(Integer sensorFlag) {
        this.sensorFlag = sensorFlag;
    }

    public Double getSensorLastMile() {
        return sensorLastMile;
    }

    public void setSensorLastMile(Double sensorLastMile) {
        this.sensorLastMile = sensorLastMile;
    }

    public Double getSensorStartMile() {
        return sensorStartMile;
    }

    public void setSensorStartMile(Double sensorStartMile) {
        this.sensorStartMile = sensorStartMile;
    }

    public Double getSensorEndMile() {
        return sensorEndMile;
    }

    public void setSensorEndMile(Double sensorEndMile) {
        this.sensorEndMile = sensorEndMile;
    }

    /**
     * Starts null, although firstDataTime starts as an empty list; nothing links the count to the
     * list's size, so each must be updated on its own.
     */
    public Integer getOnlineCount() {
        return onlineCount;
    }

    public void setOnlineCount(Integer onlineCount) {
        this.onlineCount = onlineCount;
    }

    /**
     * Returns the live list created at construction, so a caller can append directly; after
     * setFirstDataTime(null) the getter returns null and such appends throw.
     */
    public List<String> getFirstDataTime() {
        return firstDataTime;
    }

    /**
     * Stores the given list by reference, so a list passed here and also kept elsewhere is shared.
     */
    public void setFirstDataTime(List<String> firstDataTime) {
        this.firstDataTime = firstDataTime;
    }

    public Double getGpsMile() {
        return gpsMile;
    }

    public void setGpsMile(Double gpsMile) {
        this.gpsMile = gpsMile;
    }

    public Double getDeviceMile() {
        return deviceMile;
    }

    public void setDeviceMile(Double deviceMile) {
        this.deviceMile = deviceMile;
    }

    public Double getSensorMile() {
        return sensorMile;
    }

    public void setSensorMile(Double sensorMile) {
        this.sensorMile = sensorMile;
    }

    public String getTravelTimeStart() {
        return travelTimeStart;
    }

    public void setTravelTimeStart(String travelTimeStart) {
        this.travelTimeStart = travelTimeStart;
    }

    public String getTravelTimeEnd() {
        return travelTimeEnd;
    }

    public void setTravelTimeEnd(String travelTimeEnd) {
        this.travelTimeEnd = travelTimeEnd;
    }

    /**
     * Double, while IntegratedStatisticsInfo.travelTime is Integer; intValue() drops the fraction,
     * so 125.9 seconds becomes 125.
     */
    public Double getTravelTime() {
        return travelTime;
    }

    public void setTravelTime(Double travelTime) {
        this.travelTime = travelTime;
    }

    public Integer getTravelTimes() {
        return travelTimes;
    }

    public void setTravelTimes(Integer travelTimes) {
        this.travelTimes = travelTimes;
    }

    public String getDownTimeStart() {
        return downTimeStart;
    }

    public void setDownTimeStart(String downTimeStart) {
        this.downTimeStart = downTimeStart;
    }

    public String getDownTimeEnd() {
        return downTimeEnd;
    }

    public void setDownTimeEnd(String downTimeEnd) {
        this.downTimeEnd = downTimeEnd;
    }

    /**
     * Double like travelTime, while sensorDownTime is Long, so the two stop durations differ in
     * type within this class.
     */
    public Double getDownTime() {
        return downTime;
    }

    public void setDownTime(Double downTime) {
        this.downTime = downTime;
    }

    public String getSensorTravelTimeStart() {
        return sensorTravelTimeStart;
    }

    public void setSensorTravelTimeStart(String sensorTravelTimeStart) {
        this.sensorTravelTimeStart = sensorTravelTimeStart;
    }

    public String getSensorTravelTimeEnd() {
        return sensorTravelTimeEnd;
    }

    public void setSensorTravelTimeEnd(String sensorTravelTimeEnd) {
        this.sensorTravelTimeEnd = sensorTravelTimeEnd;
    }

    /**
     * Long, unlike travelTime's Double, so sensor and unprefixed durations cannot be added without
     * conversion.
     */
    public Long getSensorTravelTime() {
        return sensorTravelTime;
    }

    public void setSensorTravelTime(Long sensorTravelTime) {
        this.sensorTravelTime = sensorTravelTime;
    }

    /**
     * A Long count, while travelTimes is Integer, matching the same split in
     * IntegratedStatisticsInfo.
     */
    public Long getSensorTravelTimes() {
        return sensorTravelTimes;
    }

    public void setSensorTravelTimes(Long sensorTravelTimes) {
        this.sensorTravelTimes = sensorTravelTimes;
    }

    public String getSensorDownTimeStart() {
        return sensorDownTimeStart;
    }

    public void setSensorDownTimeStart(String sensorDownTimeStart) {
        this.sensorDownTimeStart = sensorDownTimeStart;
    }

    public String getSensorDownTimeEnd() {
        return sensorDownTimeEnd;
    }

    public void setSensorDownTimeEnd(String sensorDownTimeEnd) {
        this.sensorDownTimeEnd = sensorDownTimeEnd;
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

    /**
     * Compare by content: "1".equals(getOverSpeedAlarmStatus()) works for any string, while ==
     * compares identity and can miss an equal string built at run time.
     */
    public String getOverSpeedAlarmStatus() {
        return overSpeedAlarmStatus;
    }

    public void setOverSpeedAlarmStatus(String overSpeedAlarmStatus) {
        this.overSpeedAlarmStatus = overSpeedAlarmStatus;
    }

    /**
     * Starts null, unlike the status flag, so a first increment must treat null as 0.
     */
    public Integer getOverSpeedTimes() {
        return overSpeedTimes;
    }

    public void setOverSpeedTimes(Integer overSpeedTimes) {
        this.overSpeedTimes = overSpeedTimes;
    }

    /**
     * Starts null; unboxing before any set throws NullPointerException.
     */
    public Integer getAlarmTimes() {
        return alarmTimes;
    }

    public void setAlarmTimes(Integer alarmTimes) {
        this.alarmTimes = alarmTimes;
    }

    /**
     * Starts at 0L, so spans can be added without a null check; for example, spans of 600 and 1200
     * seconds bring it to 1800.
     */
    public Long getOnlineDuration() {
        return onlineDuration;
    }

    public void setOnlineDuration(Long onlineDuration) {
        this.onlineDuration = onlineDuration;
    }

    public Double getSensorTravelMile() {
        return sensorTravelMile;
    }

    public void setSensorTravelMile(Double sensorTravelMile) {
        this.sensorTravelMile = sensorTravelMile;
    }

    public Double getSensorDownMile() {
        return sensorDownMile;
    }

    public void setSensorDownMile(Double sensorDownMile) {
        this.sensorDownMile = sensorDownMile;
    }

    public Double getTravelMile() {
        return travelMile;
    }

    public void setTravelMile(Double travelMile) {
        this.travelMile = travelMile;
    }

    public Double getDownMile() {
        return downMile;
    }

    public void setDownMile(Double downMile) {
        this.downMile = downMile;
    }

    /**
     * An Integer count, whereas sensorDownTimes is Long.
     */
    public Integer getDownTimes() {
        return downTimes;
    }

    public void setDownTimes(Integer downTimes) {
        this.downTimes = downTimes;
    }

    public Double getNightTravelMile() {
        return nightTravelMile;
    }

    public void setNightTravelMile(Double nightTravelMile) {
        this.nightTravelMile = nightTravelMile;
    }
}
