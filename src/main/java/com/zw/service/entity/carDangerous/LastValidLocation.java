/*
 * Holds, for one monitored object on one day, the last valid position together with its time and
 * speed. It is a plain serializable bean filled field by field through its setters, and every
 * field stays null until its setter runs.
 */
package com.zw.service.entity.carDangerous;

import java.io.Serializable;

/**
 * 最后有效定位(一辆车一天)
 */
public class LastValidLocation implements Serializable {

    /**
     * Fixed version id for Java serialization. Changing it makes instances serialized earlier fail
     * to deserialize.
     */
    private static final long serialVersionUID = 1357756459080510749L;

    /** 日期(秒) */
    private Long day;

    /** 监控对象id */
    private byte[] monitorId;

    /** 监控对象名称 */
    private String monitorName;

    /** 最后位置(经度,纬度) */
    private String lastLocation;

    /** 最后定位时间 */
    private Long lastTime;

    /** 最后速度 */
    private String lastSpeed;

    public LastValidLocation() {
    }

    /**
     * The day is kept in seconds, so comparing it with millisecond times needs a factor of 1000:
     * 1,000 seconds is 1,000,000 ms.
     */
    public Long getDay() {
        return day;
    }

    public void setDay(Long day) {
        this.day = day;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made by the caller show in this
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

    public String getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(String lastLocation) {
        this.lastLocation = lastLocation;
    }

    public Long getLastTime() {
        return lastTime;
    }

    public void setLastTime(Long lastTime) {
        this.lastTime = lastTime;
    }

    public String getLastSpeed() {
        return lastSpeed;
    }

    public void setLastSpeed(String lastSpeed) {
        this.lastSpeed = lastSpeed;
    }
}
