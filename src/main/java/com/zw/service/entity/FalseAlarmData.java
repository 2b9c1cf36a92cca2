/*
 * Holds one handler's false-alarm tallies for one day in five category counters, alongside the
 * handler's id, name and organization name and the day itself. The five counters start at 0 rather
 * than null, so a new instance can be incremented at once. The day and the three identity fields
 * start null and must be set by whoever builds the record.
 */
package com.zw.service.entity;

import java.io.Serializable;

/**
 * 误报统计(一个处理人一天)
 */
public class FalseAlarmData implements Serializable {

    private static final long serialVersionUID = 1709288682091711031L;

    /** 日期 */
    private Long day;

    /** 处理人id */
    private String dealId;

    /** 处理人名称 */
    private String dealName;

    /** 处理人所属企业 */
    private String dealOrgName;

    /** 疲劳驾驶 */
    private Integer tired = 0;

    /** 分神驾驶 */
    private Integer distraction = 0;

    /** 驾驶员异常 */
    private Integer exception = 0;

    /** 碰撞 */
    private Integer crash = 0;

    /** 激烈驾驶 */
    private Integer intenseDriving = 0;

    public FalseAlarmData() {
    }

    public Long getDay() {
        return day;
    }

    public void setDay(Long day) {
        this.day = day;
    }

    public String getDealId() {
        return dealId;
    }

    public void setDealId(String dealId) {
        this.dealId = dealId;
    }

    public String getDealName() {
        return dealName;
    }

    public void setDealName(String dealName) {
        this.dealName = dealName;
    }

    public String getDealOrgName() {
        return dealOrgName;
    }

    public void setDealOrgName(String dealOrgName) {
        this.dealOrgName = dealOrgName;
    }

    public Integer getTired() {
        return tired;
    }

    /**
     * Passing null here replaces the 0 default, after which unboxing the getter's result, as in
     * getTired() + 1, throws NullPointerException; the four other counter setters behave the same
     * way.
     */
    public void setTired(Integer tired) {
        this.tired = tired;
    }

    public Integer getDistraction() {
        return distraction;
    }

    public void setDistraction(Integer distraction) {
        this.distraction = distraction;
    }

    public Integer getException() {
        return exception;
    }

    public void setException(Integer exception) {
        this.exception = exception;
    }

    public Integer getCrash() {
        return crash;
    }

    public void setCrash(Integer crash) {
        this.crash = crash;
    }

    public Integer getIntenseDriving() {
        return intenseDriving;
    }

    public void setIntenseDriving(Integer intenseDriving) {
        this.intenseDriving = intenseDriving;
    }
}
