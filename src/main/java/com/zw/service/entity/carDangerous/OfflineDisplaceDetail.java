/*
 * Records one offline-displacement event for a monitored object: when it went offline and came
 * back, the distance moved, a speed, a level, the data and handling status, a remark, and both end
 * coordinates. It also carries the object's name, plate colour, type and group. It is a plain
 * serializable bean with no checks in its setters.
 */
package com.zw.service.entity.carDangerous;

import java.io.Serializable;

/**
 * 离线位移明细
 * 所有 setter 都不重载: 读取时以方法值传给 setAttribute。
 */
public class OfflineDisplaceDetail implements Serializable {

    /**
     * Serialization version id. A negative value is as valid as any other long, but it must stay
     * fixed for stored instances to deserialize.
     */
    private static final long serialVersionUID = -8939285892526699924L;

    /** 离线结束时间 */
    private Long endTime;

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

    /** 离线开始时间 */
    private Long startTime;

    /** 位移里程 */
    private Double displaceMile;

    /** 速度 */
    private String speed;

    /** 等级 */
    private String level;

    /** 数据状态 */
    private String dataStatus;

    /** 处理情况 */
    private String monitorProcess;

    /** 备注 */
    private String remark;

    /** 结束经纬度 */
    private String endLonlat;

    /** 开始经纬度 */
    private String startLonlat;

    public OfflineDisplaceDetail() {
    }

    /**
     * Nothing here checks that endTime is not before startTime, and either may be null.
     */
    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    /**
     * Returns the same array object that was stored; no copy is made.
     */
    public byte[] getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(byte[] monitorId) {
        this.monitorId = monitorId;
    }

    public String getMonitorName() {
        return monitorName;
    }

    public void setMonitorName(String monitorName) {
        this.monitorName = monitorName;
    }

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

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    /**
     * Boxed Double, so null means unset. Negative values or NaN pass through unchanged because the
     * setter does no checks.
     */
    public Double getDisplaceMile() {
        return displaceMile;
    }

    public void setDisplaceMile(Double displaceMile) {
        this.displaceMile = displaceMile;
    }

    /**
     * Speed is text, not a number, so it must be parsed before summing or sorting: as strings,
     * "10" sorts before "9".
     */
    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    /**
     * Level, data status, handling state and remark are free strings; no set of allowed values is
     * enforced here.
     */
    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getDataStatus() {
        return dataStatus;
    }

    public void setDataStatus(String dataStatus) {
        this.dataStatus = dataStatus;
    }

    public String getMonitorProcess() {
        return monitorProcess;
    }

    public void setMonitorProcess(String monitorProcess) {
        this.monitorProcess = monitorProcess;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Each coordinate pair is one string; no format is parsed or checked here.
     */
    public String getEndLonlat() {
        return endLonlat;
    }

    public void setEndLonlat(String endLonlat) {
        this.endLonlat = endLonlat;
    }

    public String getStartLonlat() {
        return startLonlat;
    }

    public void setStartLonlat(String startLonlat) {
        this.startLonlat = startLonlat;
    }
}
