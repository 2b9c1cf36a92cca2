/*
 * Holds one monitored object's position counts for one day, with its name, plate colour, type and
 * group, as a serializable bean set field by field. All fields are boxed or arrays and stay null
 * until set.
 */
package com.zw.service.entity.carDangerous;

import java.io.Serializable;

/**
 * 定位统计(一辆车一天)
 */
public class LocationStatsDetail implements Serializable {

    /**
     * Serialization version id. Changing it breaks reading of instances serialized before.
     */
    private static final long serialVersionUID = 2760094740625218164L;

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

    /** 无效定位数 */
    private Integer invalid;

    /** 定位总数 */
    private Integer total;

    /** 有效定位数 */
    private Integer posValid;

    /** 定位异常数 */
    private Integer posInvalid;

    public LocationStatsDetail() {
    }

    /**
     * The day is in seconds, so it must be multiplied by 1000 before being compared with
     * millisecond times.
     */
    public Long getDay() {
        return day;
    }

    public void setDay(Long day) {
        this.day = day;
    }

    /**
     * The stored array is returned directly, with no copy, so writes through it change this
     * object.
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

    public Integer getInvalid() {
        return invalid;
    }

    public void setInvalid(Integer invalid) {
        this.invalid = invalid;
    }

    /**
     * The counters are independent Integers. Nothing here checks that total equals valid plus
     * invalid counts, so total 10 with posValid 4 and posInvalid 3 is kept as is. Unboxing any
     * counter into an int while it is still null throws NullPointerException.
     */
    public Integer getTotal() {
        return total;
    }

    public void setTotal(Integer total) {
        this.total = total;
    }

    public Integer getPosValid() {
        return posValid;
    }

    public void setPosValid(Integer posValid) {
        this.posValid = posValid;
    }

    public Integer getPosInvalid() {
        return posInvalid;
    }

    public void setPosInvalid(Integer posInvalid) {
        this.posInvalid = posInvalid;
    }
}
