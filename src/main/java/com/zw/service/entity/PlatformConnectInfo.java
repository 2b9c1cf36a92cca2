/*
 * Records one link event for a platform: the time, the platform's id and name, the link type, the
 * link status and a source type. The six-argument constructor fills every field in one call. The
 * no-argument constructor leaves all of them null for filling through setters.
 */
package com.zw.service.entity;

import java.io.Serializable;

/**
 * 平台链路连接记录
 */
public class PlatformConnectInfo implements Serializable {

    private static final long serialVersionUID = 6407516550887435729L;

    /** 链路时间(秒) */
    private Long linkTime;

    /** 平台id */
    private String platformId;

    /** 平台名称 */
    private String platformName;

    /** 链路类型 1:主链路 2:从链路 */
    private Integer linkType;

    /** 链路状态 0:中断 */
    private Integer linkStatus;

    /** 来源类型 */
    private Integer sourceType;

    public PlatformConnectInfo() {
    }

    /**
     * Stores each argument as given, nulls included; linkType, linkStatus and sourceType are three
     * consecutive Integer parameters, so passing them in the wrong order still compiles.
     */
    public PlatformConnectInfo(Long linkTime, String platformId, String platformName, Integer linkType,
                               Integer linkStatus, Integer sourceType) {
        this.linkTime = linkTime;
        this.platformId = platformId;
        this.platformName = platformName;
        this.linkType = linkType;
        this.linkStatus = linkStatus;
        this.sourceType = sourceType;
    }

    public Long getLinkTime() {
        return linkTime;
    }

    public void setLinkTime(Long linkTime) {
        this.linkTime = linkTime;
    }

    public String getPlatformId() {
        return platformId;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public String getPlatformName() {
        return platformName;
    }

    public void setPlatformName(String platformName) {
        this.platformName = platformName;
    }

    public Integer getLinkType() {
        return linkType;
    }

    public void setLinkType(Integer linkType) {
        this.linkType = linkType;
    }

    /**
     * Only 0 has a stated meaning; use Integer.valueOf(0).equals(...) to test it, since unboxing a
     * null status throws NullPointerException.
     */
    public Integer getLinkStatus() {
        return linkStatus;
    }

    public void setLinkStatus(Integer linkStatus) {
        this.linkStatus = linkStatus;
    }

    public Integer getSourceType() {
        return sourceType;
    }

    public void setSourceType(Integer sourceType) {
        this.sourceType = sourceType;
    }
}
