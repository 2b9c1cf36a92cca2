/*
 * Mutable record of one monitored object's operating state at a point in time, used as scratch
 * data during work-status analysis. Lombok generates getters and setters for every field, plus
 * equals, hashCode and toString over all instance fields. Two records therefore compare equal only
 * when every field, including continueTime, matches.
 */
package com.zw.service.entity;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * 用于在工况分析模块，存储临时工况数据
 */
@EqualsAndHashCode
@ToString
public class WorkStatusData {

    public static final int STATUS_STOP = 0; //停止

    public static final int STATUS_WORK = 1; //工作

    public static final int STATUS_AWAIT = 2; //待机

    public WorkStatusData() {

    }

    public WorkStatusData(String vcId, byte[] vcIdBytes, long workType, int workStatus, long vtime, double checkData, double speed, double fluctuateValue) {
        this.vcId = vcId;
        this.vcIdBytes = vcIdBytes;
        this.workType = workType;
        this.workStatus = workStatus;
        this.vtime = vtime;
        this.checkData = checkData;
        this.speed = speed;
        this.fluctuateValue = fluctuateValue;
    }

    //设置基础数据
    public void setData(long workType, long vtime, int workStatus, double fluctuateValue) {
        this.workType = workType;
        this.vtime = vtime;
        this.workStatus = workStatus;
        this.fluctuateValue = fluctuateValue;
    }

    //将基础属性克隆
    public void cloneValues(WorkStatusData other) {
        this.workType = other.getWorkType();
        this.vtime = other.getVtime();
        this.workStatus = other.getWorkStatus();
        this.fluctuateValue = other.getFluctuateValue();
        this.workStatus = other.getWorkStatus();
        this.checkData = other.getCheckData();
    }

    @Getter
    @Setter
    private String vcId; //监控对象ID
    @Getter
    @Setter
    private byte[] vcIdBytes; //监控对象ID
    /**
     * Starts at -1 when the record is built with the no-argument constructor; the eight-argument
     * constructor overwrites it.
     */
    @Getter
    @Setter
    private long workType = -1; //工况类型
    @Getter
    @Setter
    private int workStatus; //车辆状态：0：停车；1：工作；2：待机
    @Getter
    @Setter
    private long vtime; //时间
    @Getter
    @Setter
    private double checkData; //工作检查数据
    @Getter
    @Setter
    private double speed; //速度
    @Getter
    @Setter
    private double fluctuateValue; //当前波动数值
    @Getter
    @Setter
    private double continueTime; //工作或待机、怠速持续时间

}
