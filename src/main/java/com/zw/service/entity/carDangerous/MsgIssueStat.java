/*
 * Aggregates one monitored object's message-sending results for one day: overall success and
 * failure counts, the same split by manual and system sending, and a total. It also carries the
 * object's name, plate colour, type and group. It is a serializable bean whose Long counters are
 * null until set.
 */
package com.zw.service.entity.carDangerous;

import java.io.Serializable;

/**
 * 消息下发统计(一辆车一天)
 */
public class MsgIssueStat implements Serializable {

    /**
     * Serialization version id. Changing it makes earlier serialized stats unreadable.
     */
    private static final long serialVersionUID = 4902286858703263380L;

    /** 日期(秒) */
    private Long day;

    /** 监控对象id */
    private byte[] monitorId;

    /** 监控对象名称 */
    private String monitorName;

    /** 车牌颜色 */
    private Short plateColor;

    /** 监控对象类型 */
    private String monitorType;

    /** 所属企业 */
    private String groupName;

    /** 成功数 */
    private Long success;

    /** 失败数 */
    private Long fail;

    /** 人工下发成功数 */
    private Long manualIssueSuccess;

    /** 人工下发失败数 */
    private Long manualIssueFail;

    /** 系统下发成功数 */
    private Long systemIssueSuccess;

    /** 系统下发失败数 */
    private Long systemIssueFail;

    /** 下发总数 */
    private Long total;

    public MsgIssueStat() {
    }

    /**
     * The day is held in seconds, not milliseconds.
     */
    public Long getDay() {
        return day;
    }

    public void setDay(Long day) {
        this.day = day;
    }

    /**
     * Returns the held array itself, so edits by the caller are shared with this object.
     */
    public byte[] getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(byte[] monitorId) {
        this.monitorId = monitorId;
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

    /**
     * Success and fail are stored, not derived. Nothing here keeps success equal to
     * manualIssueSuccess plus systemIssueSuccess, so 2 + 3 with success set to 4 is accepted.
     */
    public Long getSuccess() {
        return success;
    }

    public void setSuccess(Long success) {
        this.success = success;
    }

    public Long getFail() {
        return fail;
    }

    public void setFail(Long fail) {
        this.fail = fail;
    }

    public Long getManualIssueSuccess() {
        return manualIssueSuccess;
    }

    public void setManualIssueSuccess(Long manualIssueSuccess) {
        this.manualIssueSuccess = manualIssueSuccess;
    }

    public Long getManualIssueFail() {
        return manualIssueFail;
    }

    public void setManualIssueFail(Long manualIssueFail) {
        this.manualIssueFail = manualIssueFail;
    }

    public Long getSystemIssueSuccess() {
        return systemIssueSuccess;
    }

    public void setSystemIssueSuccess(Long systemIssueSuccess) {
        this.systemIssueSuccess = systemIssueSuccess;
    }

    public Long getSystemIssueFail() {
        return systemIssueFail;
    }

    public void setSystemIssueFail(Long systemIssueFail) {
        this.systemIssueFail = systemIssueFail;
    }

    /**
     * Total is set separately, with no check that it equals success plus fail. A caller adding
     * success 5 and fail 2 would expect 7, but any value is kept. Unboxing a null counter into a
     * long throws NullPointerException.
     */
    public Long getTotal() {
        return total;
    }

    public void setTotal(Long total) {
        this.total = total;
    }
}
