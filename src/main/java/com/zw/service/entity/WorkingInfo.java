/*
 * Serializable record for a monitor and a day, holding work, await, stop and stop-move time
 * values, each in two variants suffixed One and Two, plus the monitor's id, name and organization.
 * Setters store values and getters return them without computation.
 */
package com.zw.service.entity;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class structure. Adding, removing
 * or retyping a member changes it, and earlier serialized instances then fail to deserialize with
 * InvalidClassException.
 */
public class WorkingInfo implements Serializable {

    /**
     * The name and organization strings start empty, so their getters return "" rather than null
     * until a caller stores null.
     */
    private String monitorId = "";
    private byte[] monitorIdInHbase = null;
    private String monitorName = "";
    private String orgName = "";
    private long day;
    /**
     * The eight time fields are boxed Long with no initializer, so each is null until set, and
     * unboxing an unset one throws NullPointerException. day is primitive and reads 0 instead.
     */
    private Long workTimeOne;
    private Long awaitTimeOne;
    private Long stopTimeOne;
    private Long stopMoveTimeOne;
    private Long workTimeTwo;
    private Long awaitTimeTwo;
    private Long stopTimeTwo;
    private Long stopMoveTimeTwo;

    /**
     * Returns the stored array itself, so writes into it change this record's id bytes.
     */
    public byte[] getMonitorIdInHbase() {
        return monitorIdInHbase;
    }

    public void setMonitorIdInHbase(byte[] monitorIdInHbase) {
        this.monitorIdInHbase = monitorIdInHbase;
    }

    public Long getWorkTimeOne() {
        return workTimeOne;
    }

    public void setWorkTimeOne(Long workTimeOne) {
        this.workTimeOne = workTimeOne;
    }

    public Long getAwaitTimeOne() {
        return awaitTimeOne;
    }

    public void setAwaitTimeOne(Long awaitTimeOne) {
        this.awaitTimeOne = awaitTimeOne;
    }

    public Long getStopTimeOne() {
        return stopTimeOne;
    }

    public void setStopTimeOne(Long stopTimeOne) {
        this.stopTimeOne = stopTimeOne;
    }

    public Long getWorkTimeTwo() {
        return workTimeTwo;
    }

    public void setWorkTimeTwo(Long workTimeTwo) {
        this.workTimeTwo = workTimeTwo;
    }

    public Long getAwaitTimeTwo() {
        return awaitTimeTwo;
    }

    public void setAwaitTimeTwo(Long awaitTimeTwo) {
        this.awaitTimeTwo = awaitTimeTwo;
    }

    public Long getStopTimeTwo() {
        return stopTimeTwo;
    }

    public void setStopTimeTwo(Long stopTimeTwo) {
        this.stopTimeTwo = stopTimeTwo;
    }

    public String getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(String monitorId) {
        this.monitorId = monitorId;
    }

    public String getMonitorName() {
        return monitorName;
    }

    public void setMonitorName(String monitorName) {
        this.monitorName = monitorName;
    }

    public long getDay() {
        return day;
    }

    public void setDay(long day) {
        this.day = day;
    }

    public Long getStopMoveTimeOne() {
        return stopMoveTimeOne;
    }

    public void setStopMoveTimeOne(Long stopMoveTimeOne) {
        this.stopMoveTimeOne = stopMoveTimeOne;
    }

    public Long getStopMoveTimeTwo() {
        return stopMoveTimeTwo;
    }

    public void setStopMoveTimeTwo(Long stopMoveTimeTwo) {
        this.stopMoveTimeTwo = stopMoveTimeTwo;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
}
