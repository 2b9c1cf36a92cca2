/*
 * Carries the state a mileage computation keeps from one accepted point to the next: the previous
 * point's coordinates, time and location text, a continuity status and a count of transition
 * segments. A fresh instance has every last* field null and continueStatus null.
 * continueMiddlePoint starts at 0, so it can be incremented without a null check.
 */
package com.zw.service.entity;

import java.io.Serializable;

/**
 * 里程计算的中间状态(上一个有效点)
 */
public class MileStatsData implements Serializable {

    private static final long serialVersionUID = 7609108393063735032L;

    /** 上一点经度 */
    private Double lastLongitude;

    /** 上一点纬度 */
    private Double lastLatitude;

    /** 上一点时间 */
    private Long lastTime;

    /** 上一点位置 */
    private String lastLocation;

    /** 连续状态 0:连续 1:不连续, null:尚未判断 */
    private Integer continueStatus;

    /** 连续的过渡路段数 */
    private Integer continueMiddlePoint = 0;

    public MileStatsData() {
    }

    public Double getLastLongitude() {
        return lastLongitude;
    }

    public void setLastLongitude(Double lastLongitude) {
        this.lastLongitude = lastLongitude;
    }

    public Double getLastLatitude() {
        return lastLatitude;
    }

    public void setLastLatitude(Double lastLatitude) {
        this.lastLatitude = lastLatitude;
    }

    public Long getLastTime() {
        return lastTime;
    }

    public void setLastTime(Long lastTime) {
        this.lastTime = lastTime;
    }

    public String getLastLocation() {
        return lastLocation;
    }

    public void setLastLocation(String lastLocation) {
        this.lastLocation = lastLocation;
    }

    public Integer getContinueStatus() {
        return continueStatus;
    }

    /**
     * Null is a separate state from 0 and 1, so callers should compare with equals, for example
     * Integer.valueOf(0).equals(getContinueStatus()), instead of unboxing.
     */
    public void setContinueStatus(Integer continueStatus) {
        this.continueStatus = continueStatus;
    }

    public Integer getContinueMiddlePoint() {
        return continueMiddlePoint;
    }

    public void setContinueMiddlePoint(Integer continueMiddlePoint) {
        this.continueMiddlePoint = continueMiddlePoint;
    }
}
