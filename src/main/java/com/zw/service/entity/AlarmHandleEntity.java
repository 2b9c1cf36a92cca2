/*
 * A serializable per-alarm statistics record tracking the speed minimum, maximum and running sum,
 * an alarm count, the alarm's start and end time, location and speed, its duration and source, and
 * processing counts. It wraps an AlarmHandle for the vehicle and alarm type it belongs to. It
 * stores a speed sum and a count rather than an average: totalSpeed 180.0 over totalNum 3 gives
 * 60.0 when divided.
 */
package com.zw.service.entity;

import com.zw.platform.domain.oil.AlarmHandle;

import java.io.Serializable;

/**
 * 报警统计明细
 */
public class AlarmHandleEntity implements Serializable {

    /**
     * Fixed serialization version, checked when a serialized record is read back.
     */
    private static final long serialVersionUID = -774180745077459392L;

    /** 最小速度 */
    private Double minSpeed;

    /** 最大速度 */
    private Double maxSpeed;

    /** 速度合计 */
    private Double totalSpeed;

    /** 报警条数 */
    private Integer totalNum;

    /** 报警开始时间 */
    private Long alarmStartTime;

    /** 报警开始位置 */
    private String alarmStartLocation;

    /** 报警开始速度 */
    private Double alarmStartSpeed;

    /** 报警结束时间 */
    private Long alarmEndTime;

    /** 报警结束位置 */
    private String alarmEndLocation;

    /** 报警结束速度 */
    private Double alarmEndSpeed;

    /** 持续时长 */
    private Long duration;

    /** 报警来源 */
    private String alarmSource;

    /** 报警处理信息 */
    private AlarmHandle alarmHandle;

    /** 部分处理数 */
    private Integer part;

    /** 全局处理数 */
    private Integer global;

    /** 已处理数 */
    private Integer processed;

    /**
     * Leaves every field null, including the counts, so accumulating callers must start them at a
     * value before adding.
     */
    public AlarmHandleEntity() {
    }

    public Double getMinSpeed() {
        return minSpeed;
    }

    public void setMinSpeed(Double minSpeed) {
        this.minSpeed = minSpeed;
    }

    public Double getMaxSpeed() {
        return maxSpeed;
    }

    public void setMaxSpeed(Double maxSpeed) {
        this.maxSpeed = maxSpeed;
    }

    public Double getTotalSpeed() {
        return totalSpeed;
    }

    /**
     * Overwrites the sum; nothing here adds to it or checks it against minSpeed and maxSpeed.
     */
    public void setTotalSpeed(Double totalSpeed) {
        this.totalSpeed = totalSpeed;
    }

    public Integer getTotalNum() {
        return totalNum;
    }

    /**
     * Boxed count; dividing totalSpeed by a null count throws NullPointerException, and by 0 gives
     * a non-finite double.
     */
    public void setTotalNum(Integer totalNum) {
        this.totalNum = totalNum;
    }

    public Long getAlarmStartTime() {
        return alarmStartTime;
    }

    public void setAlarmStartTime(Long alarmStartTime) {
        this.alarmStartTime = alarmStartTime;
    }

    public String getAlarmStartLocation() {
        return alarmStartLocation;
    }

    public void setAlarmStartLocation(String alarmStartLocation) {
        this.alarmStartLocation = alarmStartLocation;
    }

    public Double getAlarmStartSpeed() {
        return alarmStartSpeed;
    }

    public void setAlarmStartSpeed(Double alarmStartSpeed) {
        this.alarmStartSpeed = alarmStartSpeed;
    }

    public Long getAlarmEndTime() {
        return alarmEndTime;
    }

    public void setAlarmEndTime(Long alarmEndTime) {
        this.alarmEndTime = alarmEndTime;
    }

    public String getAlarmEndLocation() {
        return alarmEndLocation;
    }

    public void setAlarmEndLocation(String alarmEndLocation) {
        this.alarmEndLocation = alarmEndLocation;
    }

    public Double getAlarmEndSpeed() {
        return alarmEndSpeed;
    }

    public void setAlarmEndSpeed(Double alarmEndSpeed) {
        this.alarmEndSpeed = alarmEndSpeed;
    }

    public Long getDuration() {
        return duration;
    }

    /**
     * Stored as given; not derived from alarmStartTime and alarmEndTime.
     */
    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public String getAlarmSource() {
        return alarmSource;
    }

    public void setAlarmSource(String alarmSource) {
        this.alarmSource = alarmSource;
    }

    public AlarmHandle getAlarmHandle() {
        return alarmHandle;
    }

    /**
     * Keeps the passed reference, so later changes to that AlarmHandle show through this record.
     */
    public void setAlarmHandle(AlarmHandle alarmHandle) {
        this.alarmHandle = alarmHandle;
    }

    public Integer getPart() {
        return part;
    }

    /**
     * part, global and processed are independent boxed counts; nothing here enforces any sum or
     * ordering among them.
     */
    public void setPart(Integer part) {
        this.part = part;
    }

    public Integer getGlobal() {
        return global;
    }

    public void setGlobal(Integer global) {
        this.global = global;
    }

    public Integer getProcessed() {
        return processed;
    }

    public void setProcessed(Integer processed) {
        this.processed = processed;
    }
}
