/*
 * A serializable per-vehicle, per-day summary for an organization: first and last position times,
 * a device status flag, a message count, and alarm counts split into a total, a handled count and
 * several categories. Every count starts at 0 rather than null, so a caller can add to it at once,
 * while the id, date, position time and status fields start null. The category counts and alarmAll
 * are set separately and agree only if the calling code keeps them so.
 */
package com.zw.service.entity;

import java.io.Serializable;

/**
 * 企业动态监控统计(一辆车一天)
 */
public class DynamicMonitorInfo implements Serializable {

    /**
     * Fixed serialization version, checked when a serialized summary is read back.
     */
    private static final long serialVersionUID = -7556746709412489801L;

    /** 车辆id */
    private String vid;

    /** 统计日期(秒) */
    private Long time;

    /** 所属企业id */
    private String oid;

    /** 首个定位时间 */
    private Long posFirst;

    /** 最后定位时间 */
    private Long posLast;

    /** 设备状态 1:故障 */
    private Integer deviceStatus;

    /** 消息数 */
    private Integer msgNum = 0;

    /** 已处理报警数 */
    private Integer alarmHandled = 0;

    /** 报警总数 */
    private Integer alarmAll = 0;

    /** 超速报警数 */
    private Integer alarmSpeed = 0;

    /** 疲劳驾驶报警数 */
    private Integer alarmTired = 0;

    /** 路线偏离报警数 */
    private Integer alarmLine = 0;

    /** 凌晨运行报警数 */
    private Integer alarmDawn = 0;

    /** 视频报警数 */
    private Integer alarmCamera = 0;

    /** 其他报警数 */
    private Integer alarmOther = 0;

    /**
     * Counts take their 0 initializers here; the remaining fields stay null.
     */
    public DynamicMonitorInfo() {
    }

    public String getVid() {
        return vid;
    }

    public void setVid(String vid) {
        this.vid = vid;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public String getOid() {
        return oid;
    }

    public void setOid(String oid) {
        this.oid = oid;
    }

    public Long getPosFirst() {
        return posFirst;
    }

    /**
     * posFirst and posLast are set independently; nothing here checks that the first time is not
     * after the last.
     */
    public void setPosFirst(Long posFirst) {
        this.posFirst = posFirst;
    }

    public Long getPosLast() {
        return posLast;
    }

    public void setPosLast(Long posLast) {
        this.posLast = posLast;
    }

    public Integer getDeviceStatus() {
        return deviceStatus;
    }

    /**
     * Boxed, so an unset status is null and distinct from 0; only 1 is described as a fault.
     */
    public void setDeviceStatus(Integer deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public Integer getMsgNum() {
        return msgNum;
    }

    /**
     * Passing null replaces the initial 0, after which adding to the value unboxes null and throws
     * NullPointerException.
     */
    public void setMsgNum(Integer msgNum) {
        this.msgNum = msgNum;
    }

    public Integer getAlarmHandled() {
        return alarmHandled;
    }

    public void setAlarmHandled(Integer alarmHandled) {
        this.alarmHandled = alarmHandled;
    }

    public Integer getAlarmAll() {
        return alarmAll;
    }

    /**
     * Not recomputed from the category counts; setting a category does not change this total.
     */
    public void setAlarmAll(Integer alarmAll) {
        this.alarmAll = alarmAll;
    }

    public Integer getAlarmSpeed() {
        return alarmSpeed;
    }

    public void setAlarmSpeed(Integer alarmSpeed) {
        this.alarmSpeed = alarmSpeed;
    }

    public Integer getAlarmTired() {
        return alarmTired;
    }

    public void setAlarmTired(Integer alarmTired) {
        this.alarmTired = alarmTired;
    }

    public Integer getAlarmLine() {
        return alarmLine;
    }

    public void setAlarmLine(Integer alarmLine) {
        this.alarmLine = alarmLine;
    }

    public Integer getAlarmDawn() {
        return alarmDawn;
    }

    public void setAlarmDawn(Integer alarmDawn) {
        this.alarmDawn = alarmDawn;
    }

    public Integer getAlarmCamera() {
        return alarmCamera;
    }

    public void setAlarmCamera(Integer alarmCamera) {
        this.alarmCamera = alarmCamera;
    }

    public Integer getAlarmOther() {
        return alarmOther;
    }

    /**
     * Catch-all category set like the others; it is not filled automatically with what the named
     * categories leave out.
     */
    public void setAlarmOther(Integer alarmOther) {
        this.alarmOther = alarmOther;
    }
}
