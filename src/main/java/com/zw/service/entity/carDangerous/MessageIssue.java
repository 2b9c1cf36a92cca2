/*
 * Describes one message sent to a monitored object: when it was sent, whether manually or by the
 * system, whether it succeeded, who sent it, its content and play mode. It also carries the
 * object's name, plate colour, type and group. It is a serializable bean whose fields are null
 * until set.
 */
package com.zw.service.entity.carDangerous;

import java.io.Serializable;

/**
 * 消息下发记录
 * 所有 setter 都不重载: 读取时以方法值传给 setAttribute。
 */
public class MessageIssue implements Serializable {

    /**
     * Serialization version id. Keep it fixed so that previously serialized records still load.
     */
    private static final long serialVersionUID = 3954009274677408966L;

    /** 下发时间 */
    private Long issueTime;

    /** 下发类型 1:人工 0:系统 */
    private Integer issueType;

    /** 下发状态 0:成功 1:失败 */
    private Integer issueStatus;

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

    /** 下发人 */
    private String issuePeople;

    /** 消息内容 */
    private String messageInfo;

    /** 播放方式 */
    private String playType;

    /**
     * Leaves every field null. The Integer codes are not given a default of 0, which would
     * otherwise read as "system" for type and "success" for status.
     */
    public MessageIssue() {
    }

    public Long getIssueTime() {
        return issueTime;
    }

    public void setIssueTime(Long issueTime) {
        this.issueTime = issueTime;
    }

    public Integer getIssueType() {
        return issueType;
    }

    /**
     * The code is stored raw: values other than 1 and 0 are not rejected, and null means unset.
     */
    public void setIssueType(Integer issueType) {
        this.issueType = issueType;
    }

    /**
     * The digit meanings differ between the two codes: for status 0 is success, while for type 1
     * is manual. So type 1 with status 0 is a successful manual send.
     */
    public Integer getIssueStatus() {
        return issueStatus;
    }

    public void setIssueStatus(Integer issueStatus) {
        this.issueStatus = issueStatus;
    }

    public byte[] getMonitorId() {
        return monitorId;
    }

    /**
     * Keeps the caller's array reference rather than a copy.
     */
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

    public String getIssuePeople() {
        return issuePeople;
    }

    public void setIssuePeople(String issuePeople) {
        this.issuePeople = issuePeople;
    }

    public String getMessageInfo() {
        return messageInfo;
    }

    public void setMessageInfo(String messageInfo) {
        this.messageInfo = messageInfo;
    }

    public String getPlayType() {
        return playType;
    }

    public void setPlayType(String playType) {
        this.playType = playType;
    }
}
