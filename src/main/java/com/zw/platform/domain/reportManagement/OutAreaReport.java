/*
 * Serializable holder for one out-of-area report row, a monitored object's id as raw bytes, an out
 * flag and the out time, filled through setters after the no-argument constructor.
 */
package com.zw.platform.domain.reportManagement;

import java.io.Serializable;

/**
 * 出区域报表
 */
public class OutAreaReport implements Serializable {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -379069636153521051L;

    /** 监控对象id */
    private byte[] monitorId;

    /** 是否出区域 1:出区域 */
    private Integer isOut;

    /** 出区域时间 */
    private Long outTime;

    public OutAreaReport() {
    }

    /**
     * Returns the stored array itself, so changes made by the caller show up in this object.
     */
    public byte[] getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(byte[] monitorId) {
        this.monitorId = monitorId;
    }

    public Integer getIsOut() {
        return isOut;
    }

    public void setIsOut(Integer isOut) {
        this.isOut = isOut;
    }

    public Long getOutTime() {
        return outTime;
    }

    public void setOutTime(Long outTime) {
        this.outTime = outTime;
    }
}
