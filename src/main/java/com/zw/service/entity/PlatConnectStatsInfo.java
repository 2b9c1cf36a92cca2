/*
 * Accumulates one day's connection figures for one link of one platform. onlineDuration and
 * interruptNum start at 0, so they can be added to directly. interruptDuration and onlineRate
 * start null and must be checked before unboxing.
 */
package com.zw.service.entity;

import java.io.Serializable;

/**
 * 平台连接统计(一个平台一种链路一天)
 */
public class PlatConnectStatsInfo implements Serializable {

    private static final long serialVersionUID = 8460114053735709184L;

    /** 统计日期(秒) */
    private Long day;

    /** 平台id */
    private String platformId;

    /** 链路类型 1:主链路 2:从链路 */
    private Integer linkType;

    /** 平台名称 */
    private String platformName;

    /** 平台创建时间(毫秒) */
    private Long createTime;

    /** 本次在线开始时间(秒), 不在线时为 null */
    private Long onlineStartTime;

    /** 在线时长(秒) */
    private Integer onlineDuration = 0;

    /** 中断次数 */
    private Integer interruptNum = 0;

    /** 中断时长(秒) */
    private Integer interruptDuration;

    /** 在线率(%) */
    private Double onlineRate;

    public PlatConnectStatsInfo() {
    }

    public Long getDay() {
        return day;
    }

    public void setDay(Long day) {
        this.day = day;
    }

    public String getPlatformId() {
        return platformId;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public Integer getLinkType() {
        return linkType;
    }

    public void setLinkType(Integer linkType) {
        this.linkType = linkType;
    }

    public String getPlatformName() {
        return platformName;
    }

    public void setPlatformName(String platformName) {
        this.platformName = platformName;
    }

    /**
     * Milliseconds, while day and onlineStartTime are seconds, so divide this by 1000 before
     * comparing it with them; for example, 1500 ms compares as 1 second under integer division.
     */
    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public Long getOnlineStartTime() {
        return onlineStartTime;
    }

    public void setOnlineStartTime(Long onlineStartTime) {
        this.onlineStartTime = onlineStartTime;
    }

    /**
     * Integer seconds suffice for one day, whose 86400 seconds are far below Integer's limit of
     * 2147483647.
     */
    public Integer getOnlineDuration() {
        return onlineDuration;
    }

    public void setOnlineDuration(Integer onlineDuration) {
        this.onlineDuration = onlineDuration;
    }

    public Integer getInterruptNum() {
        return interruptNum;
    }

    public void setInterruptNum(Integer interruptNum) {
        this.interruptNum = interruptNum;
    }

    /**
     * Unlike interruptNum, this starts null, so getInterruptDuration() + n throws
     * NullPointerException until a value has been set.
     */
    public Integer getInterruptDuration() {
        return interruptDuration;
    }

    public void setInterruptDuration(Integer interruptDuration) {
        this.interruptDuration = interruptDuration;
    }

    public Double getOnlineRate() {
        return onlineRate;
    }

    public void setOnlineRate(Double onlineRate) {
        this.onlineRate = onlineRate;
    }
}
