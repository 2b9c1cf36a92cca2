/*
 * Describes one generated report file in one of two forms: a per-day record tied to an
 * organization and table type, or a per-month record tied to a region. Each constructor fills only
 * its own form's fields plus createTime and excelUrl, and leaves the other form's fields null.
 * sendMail and wordUrl are set only through setters.
 */
package com.zw.service.entity;

import java.io.Serializable;

/**
 * 文件信息
 */
public class MonitorOrgFileInfo implements Serializable {
    private static final long serialVersionUID = -1381715326006391381L;
    private Long day;
    /**
     * orgId is a raw byte array; the getter and setter pass the same array reference, so changes
     * made through one holder show in the other.
     */
    private byte[] orgId;
    private Integer tableType;
    private String orgName;
    private Long createTime;
    private Integer isSend = 0;  // 默认是0
    private String sendMail;
    private String excelUrl;
    private String wordUrl;

    //行政
    private Long month;
    private Integer regionId;
    private String regionName;

    /**
     * Leaves every field null except isSend.
     */
    public MonitorOrgFileInfo() {

    }

    // 每天
    public MonitorOrgFileInfo(Long day, byte[] orgId, Integer tableType, String orgName, Long createTime,
                              String excelUrl) {
        // The overloads are told apart by count and types: six arguments with a byte[] second give
        // the daily form, and five with an Integer second give the monthly form.
        this.day = day;
        this.orgId = orgId;
        this.tableType = tableType;
        this.orgName = orgName;
        this.createTime = createTime;
        this.excelUrl = excelUrl;
    }

    // 每月
    public MonitorOrgFileInfo(Long month, Integer regionId, String regionName, Long createTime,
                              String excelUrl) {
        // The month form leaves day, orgId, tableType and orgName null, so code reading those
        // fields must check which form it holds.
        this.month = month;
        this.regionId = regionId;
        this.regionName = regionName;
        this.createTime = createTime;
        this.excelUrl = excelUrl;
    }

    public Long getDay() {
        return day;
    }

    public void setDay(Long day) {
        this.day = day;
    }

    public byte[] getOrgId() {
        return orgId;
    }

    public void setOrgId(byte[] orgId) {
        this.orgId = orgId;
    }

    public Integer getTableType() {
        return tableType;
    }

    public void setTableType(Integer tableType) {
        this.tableType = tableType;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public Integer getIsSend() {
        return isSend;
    }

    public void setIsSend(Integer isSend) {
        this.isSend = isSend;
    }

    public String getSendMail() {
        return sendMail;
    }

    public void setSendMail(String sendMail) {
        this.sendMail = sendMail;
    }

    public String getExcelUrl() {
        return excelUrl;
    }

    public void setExcelUrl(String excelUrl) {
        this.excelUrl = excelUrl;
    }

    public String getWordUrl() {
        return wordUrl;
    }

    public void setWordUrl(String wordUrl) {
        this.wordUrl = wordUrl;
    }

    public Long getMonth() {
        return month;
    }

    public void setMonth(Long month) {
        this.month = month;
    }

    public Integer getRegionId() {
        return regionId;
    }

    public void setRegionId(Integer regionId) {
        this.regionId = regionId;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }
}
