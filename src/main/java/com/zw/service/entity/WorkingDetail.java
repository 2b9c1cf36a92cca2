/*
 * Records one work-status span of a monitored object's sensor: sequence number, start and end,
 * duration, status, and the object's name and HBase-byte id. Every field is boxed or an array, so
 * each reads as null until set. Duration is stored apart from start and end, so nothing here keeps
 * it equal to end minus start; writers must set it consistently.
 */
package com.zw.service.entity;

import java.io.Serializable;

/**
 * 工时明细
 */
public class WorkingDetail implements Serializable {

    private static final long serialVersionUID = -926141361572680744L;

    /** 传感器序号 */
    private Integer sensorSeq;

    /** 开始时间 */
    private Long startTime;

    /** 结束时间 */
    private Long endTime;

    /** 持续时长 */
    private Long duration;

    /** 监控对象id(HBase 字节) */
    private byte[] monitorIdInHbase;

    /** 监控对象名称 */
    private String monitorName;

    /** 工作状态 */
    private Integer workStatus;

    public WorkingDetail() {
    }

    public Integer getSensorSeq() {
        return sensorSeq;
    }

    public void setSensorSeq(Integer sensorSeq) {
        this.sensorSeq = sensorSeq;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    /**
     * Null until set; unboxing it into a long without a check throws NullPointerException.
     */
    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into the result also changes this
     * record.
     */
    public byte[] getMonitorIdInHbase() {
        return monitorIdInHbase;
    }

    public void setMonitorIdInHbase(byte[] monitorIdInHbase) {
        this.monitorIdInHbase = monitorIdInHbase;
    }

    public String getMonitorName() {
        return monitorName;
    }

    public void setMonitorName(String monitorName) {
        this.monitorName = monitorName;
    }

    public Integer getWorkStatus() {
        return workStatus;
    }

    public void setWorkStatus(Integer workStatus) {
        this.workStatus = workStatus;
    }
}
