/*
 * A serializable record of one ACC on/off span for a monitored object: its owner, when and where
 * the span opened and closed, and the mileage at each end. duration and mile are primitives that
 * default to 0, while the other numeric fields are boxed and stay null until set, so an unset
 * duration reads as 0 but an unset open time reads as null. lastTime is held apart from closeTime
 * and is set separately.
 */
package com.zw.service.entity;

import java.io.Serializable;

/**
 * ACC 开关明细
 */
public class AccDetailData implements Serializable {

    /**
     * Fixed serialization version, checked when a serialized record is read back.
     */
    private static final long serialVersionUID = 5968989536896365041L;

    /** 监控对象id */
    private String monitorId;

    /** 监控对象名称 */
    private String monitorName;

    /** 所属企业 */
    private String orgName;

    /** 所属分组 */
    private String groupName;

    /** 持续时长(秒), 基本类型 */
    private long duration;

    /** 里程, 基本类型 */
    private double mile;

    /** 开启时间 */
    private Long openTime;

    /** 关闭时间 */
    private Long closeTime;

    /** 最后一个 ACC 开点的时间 */
    private Long lastTime;

    /** 开启经度 */
    private Double openLongitude;

    /** 开启纬度 */
    private Double openLatitude;

    /** 关闭经度 */
    private Double closeLongitude;

    /** 关闭纬度 */
    private Double closeLatitude;

    /** 开启位置 */
    private String openLocation;

    /** 关闭位置 */
    private String closeLocation;

    /** 开启时里程 */
    private Double openMile;

    /** 关闭时里程 */
    private Double closeMile;

    /**
     * Leaves references null and the two primitives at 0 until the setters fill them.
     */
    public AccDetailData() {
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

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    /**
     * Primitive long, never null; a span whose duration was never set reports 0 seconds.
     */
    public long getDuration() {
        return duration;
    }

    /**
     * Nothing here derives duration from openTime and closeTime; the caller stores it, for example
     * a span opened at 1000 and closed at 1600 needs setDuration(600) when both times are in
     * seconds.
     */
    public void setDuration(long duration) {
        this.duration = duration;
    }

    public double getMile() {
        return mile;
    }

    /**
     * Not computed from openMile and closeMile; for openMile 120.5 and closeMile 135.0 a caller
     * wanting 14.5 has to set it.
     */
    public void setMile(double mile) {
        this.mile = mile;
    }

    public Long getOpenTime() {
        return openTime;
    }

    public void setOpenTime(Long openTime) {
        this.openTime = openTime;
    }

    /**
     * Null while the span is still open or the close time was never recorded.
     */
    public Long getCloseTime() {
        return closeTime;
    }

    public void setCloseTime(Long closeTime) {
        this.closeTime = closeTime;
    }

    /**
     * Boxed Long, so null means no ACC-on point has been recorded.
     */
    public Long getLastTime() {
        return lastTime;
    }

    public void setLastTime(Long lastTime) {
        this.lastTime = lastTime;
    }

    /**
     * Boxed Double; coordinates are null until set and are not filled from the location strings.
     */
    public Double getOpenLongitude() {
        return openLongitude;
    }

    public void setOpenLongitude(Double openLongitude) {
        this.openLongitude = openLongitude;
    }

    public Double getOpenLatitude() {
        return openLatitude;
    }

    public void setOpenLatitude(Double openLatitude) {
        this.openLatitude = openLatitude;
    }

    public Double getCloseLongitude() {
        return closeLongitude;
    }

    public void setCloseLongitude(Double closeLongitude) {
        this.closeLongitude = closeLongitude;
    }

    public Double getCloseLatitude() {
        return closeLatitude;
    }

    public void setCloseLatitude(Double closeLatitude) {
        this.closeLatitude = closeLatitude;
    }

    /**
     * Text location stored separately from the coordinates; nothing here keeps the two in step.
     */
    public String getOpenLocation() {
        return openLocation;
    }

    public void setOpenLocation(String openLocation) {
        this.openLocation = openLocation;
    }

    public String getCloseLocation() {
        return closeLocation;
    }

    public void setCloseLocation(String closeLocation) {
        this.closeLocation = closeLocation;
    }

    /**
     * Boxed reading, null until set; getMile does not read it.
     */
    public Double getOpenMile() {
        return openMile;
    }

    public void setOpenMile(Double openMile) {
        this.openMile = openMile;
    }

    public Double getCloseMile() {
        return closeMile;
    }

    public void setCloseMile(Double closeMile) {
        this.closeMile = closeMile;
    }
}
