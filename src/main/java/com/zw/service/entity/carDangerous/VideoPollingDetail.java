/*
 * Records one video patrol attempt on a monitored object and channel: when it ran, its status code
 * and any failure reason. It also carries the object's name, plate colour, type and group. It is a
 * serializable bean whose fields are null until their setters run.
 */
package com.zw.service.entity.carDangerous;

import java.io.Serializable;

/**
 * 视频巡检明细
 * 所有 setter 都不重载: 读取时以方法值传给 setAttribute。
 */
public class VideoPollingDetail implements Serializable {

    /**
     * Serialization version id. Keep it constant so saved instances stay readable.
     */
    private static final long serialVersionUID = -1677019440732769651L;

    /** 巡检时间 */
    private Long startTime;

    /** 监控对象id */
    private byte[] monitorId;

    /** 巡检状态 0:成功 */
    private Integer status;

    /** 通道号 */
    private Short channelNum;

    /** 监控对象名称 */
    private String monitorName;

    /** 车牌颜色 */
    private Short plateColor;

    /** 监控对象类型 */
    private String monitorType;

    /** 所属企业 */
    private String groupName;

    /** 失败原因 */
    private String failReason;

    public VideoPollingDetail() {
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    /**
     * The stored array is handed out directly, so callers share it with this record.
     */
    public byte[] getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(byte[] monitorId) {
        this.monitorId = monitorId;
    }

    /**
     * Only 0 has a stated meaning. Any other value, or null, reaches readers unchanged, and
     * nothing clears failReason when status is 0.
     */
    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    /**
     * Boxed Short, so null when unset and limited to -32768 through 32767.
     */
    public Short getChannelNum() {
        return channelNum;
    }

    public void setChannelNum(Short channelNum) {
        this.channelNum = channelNum;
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

    public String getFailReason() {
        return failReason;
    }

    public void setFailReason(String failReason) {
        this.failReason = failReason;
    }
}
