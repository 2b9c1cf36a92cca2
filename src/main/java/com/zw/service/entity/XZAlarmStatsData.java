/*
 * Holds one monitored object's identity and alarm statistics for a reporting period. The
 * constructor copies the descriptive fields out of a MonitorInfo, and callers then fill in the
 * rest through the setters: alarm counts, durations, latest-alarm times and mileage. The class
 * computes nothing itself, so every total, average and maximum here is whatever the caller last
 * set.
 */
package com.zw.service.entity;

import com.zw.platform.domain.basicinfo.MonitorInfo;

import java.io.Serializable;

/**
 * 疲劳驾驶、超速等报警统计数据实体类
 */
public class XZAlarmStatsData implements Serializable {

    /**
     * Fixed so that serialized instances can still be read after recompiling, as long as the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 3007505560695221267L;

    private String monitorId;// 监控对象id
    private String monitorName;// 监控对象name
    private String orgName;// 监控对象企业
    private String monitorRegionName;// 监控对象所属区域
    private Integer regionId;// 监控所属区域id
    private String regionName;// 所属区域name
    private String plateColor;// 车牌颜色
    private String vehicleType;// 车辆类型
    private String operation;// 运营类型
    /**
     * Counters and durations are primitives that start at zero, so callers can add to them without
     * null checks. The latest-alarm times and locations are boxed Longs that stay null until set,
     * which keeps "no alarm seen" distinct from a zero timestamp.
     */
    private int tiredCntSum = 0;// 疲劳驾驶报警总数
    /**
     * Although described as an average, the value is stored exactly as given and no division
     * happens in this class; the same holds for overSpeedTime and exceptionMoveTime.
     */
    private long tiredTime = 0;// 平均疲劳驾驶持续时长
    private Long tiredAlarmStartTime;// 最近一次疲劳报警开始时间
    private Long tiredAlarmEndTime;// 最近一次疲劳报警结束时间
    private Long tiredAlarmStartLocation;// 最近一次疲劳报警开始位置
    private Long tiredAlarmEndLocation;// 最近一次疲劳报警结束位置
    private int overSpeedCntSum = 0;// 超速报警总数
    private long overSpeedTime = 0;// 平均超速时长
    /**
     * Boxed, so it stays null until a speed is recorded, unlike mileTotal, which starts at 0.0.
     */
    private Double maxSpeed;// 最大时速
    private Long overSpeedStartTime;// 最近一次超速开始时间
    private Long overSpeedEndTime;// 最近一次超速结束时间
    private Long overSpeedStartLocation;// 最近一次超速开始位置
    private Long overSpeedEndLocation;// 最近一次超速结束位置
    private int deviceCntSum = 0;// 设备故障总数
    private Long deviceStartTime;// 最近一次设备故障开始时间
    private Long deviceEndTime;// 最近一次设备故障结束时间
    private int exceptionMoveCntSum = 0;// 异动报警总数
    private long exceptionMoveTime = 0;// 平均异动报警时长
    private double mileTotal = 0d;// 总公里数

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

    public Integer getRegionId() {
        return regionId;
    }

    public void setRegionId(Integer regionId) {
        this.regionId = regionId;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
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

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Long getTiredAlarmStartTime() {
        return tiredAlarmStartTime;
    }

    public void setTiredAlarmStartTime(Long tiredAlarmStartTime) {
        this.tiredAlarmStartTime = tiredAlarmStartTime;
    }

    public Long getTiredAlarmEndTime() {
        return tiredAlarmEndTime;
    }

    public void setTiredAlarmEndTime(Long tiredAlarmEndTime) {
        this.tiredAlarmEndTime = tiredAlarmEndTime;
    }

    public Double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(Double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public double getMileTotal() {
        return mileTotal;
    }

    public void setMileTotal(double mileTotal) {
        this.mileTotal = mileTotal;
    }

    public int getTiredCntSum() {
        return tiredCntSum;
    }

    public void setTiredCntSum(int tiredCntSum) {
        this.tiredCntSum = tiredCntSum;
    }

    public long getTiredTime() {
        return tiredTime;
    }

    public void setTiredTime(long tiredTime) {
        this.tiredTime = tiredTime;
    }

    public int getOverSpeedCntSum() {
        return overSpeedCntSum;
    }

    public void setOverSpeedCntSum(int overSpeedCntSum) {
        this.overSpeedCntSum = overSpeedCntSum;
    }

    public long getOverSpeedTime() {
        return overSpeedTime;
    }

    public void setOverSpeedTime(long overSpeedTime) {
        this.overSpeedTime = overSpeedTime;
    }

    public int getDeviceCntSum() {
        return deviceCntSum;
    }

    public void setDeviceCntSum(int deviceCntSum) {
        this.deviceCntSum = deviceCntSum;
    }

    public int getExceptionMoveCntSum() {
        return exceptionMoveCntSum;
    }

    public void setExceptionMoveCntSum(int exceptionMoveCntSum) {
        this.exceptionMoveCntSum = exceptionMoveCntSum;
    }

    public long getExceptionMoveTime() {
        return exceptionMoveTime;
    }

    public void setExceptionMoveTime(long exceptionMoveTime) {
        this.exceptionMoveTime = exceptionMoveTime;
    }

    /**
     * This is the only constructor, so every instance starts from a MonitorInfo, and a null
     * argument throws NullPointerException on the first getter call. Only identity fields are
     * copied; all counters stay at zero, and every alarm time, alarm location and maxSpeed stays
     * null.
     */
    public XZAlarmStatsData(MonitorInfo m) {
        this.monitorId = m.getMonitorId();
        this.monitorName = m.getMonitorName();
        // The organization name is taken from the monitor's group name, not from a separate
        // organization field.
        this.orgName = m.getGroupName();
        this.monitorRegionName = m.getMonitorRegionName();
        this.regionId = m.getMonitorRegionId();
        // Both monitorRegionName and regionName come from getMonitorRegionName, so they start out
        // equal; regionId comes from the separate region-id getter.
        this.regionName = m.getMonitorRegionName();
        this.plateColor = m.getPlateColorName();
        this.vehicleType = m.getVehicleType();
        this.operation = m.getOperation();
    }
}
