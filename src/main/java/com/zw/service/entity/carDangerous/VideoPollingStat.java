/*
 * Aggregates one monitored object's video patrol results for one day: a success count and a total,
 * plus the object's name, plate colour, type and group. It is a serializable bean whose counters
 * are null until set.
 */
package com.zw.service.entity.carDangerous;

import java.io.Serializable;

/**
 * 视频巡检统计(一辆车一天)
 */
public class VideoPollingStat implements Serializable {

    /**
     * Serialization version id. Altering it stops earlier serialized stats from loading.
     */
    private static final long serialVersionUID = -5328233947818723840L;

    /** 日期(秒) */
    private Long day;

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

    /** 成功数 */
    private Long success;

    /** 巡检总数 */
    private Long total;

    public VideoPollingStat() {
    }

    /**
     * The day is in seconds; scale by 1000 for millisecond comparisons.
     */
    public Long getDay() {
        return day;
    }

    public void setDay(Long day) {
        this.day = day;
    }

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

    /**
     * Success and total are set separately, and nothing keeps success at or below total. A rate
     * such as 7 of 10 = 0.7 must be computed by the caller, with both values non-null and total
     * non-zero.
     */
    public Long getSuccess() {
        return success;
    }

    public void setSuccess(Long success) {
        this.success = success;
    }

    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }
}
