/*
 * Holds a platform's id, name and creation time.
 */
package com.zw.service.entity;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * 平台基础信息
 */
public class PlatformInfo implements Serializable {

    private static final long serialVersionUID = 5150782248931995421L;

    /** 平台id */
    private String id;

    /** 平台名称 */
    private String platformName;

    /** 创建时间 */
    private Timestamp createDataTime;

    public PlatformInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPlatformName() {
        return platformName;
    }

    public void setPlatformName(String platformName) {
        this.platformName = platformName;
    }

    /**
     * Returns the stored Timestamp, which is mutable, so calling setTime on the result changes
     * this object; the setter likewise shares the caller's instance. getTime() on it yields epoch
     * milliseconds.
     */
    public Timestamp getCreateDataTime() {
        return createDataTime;
    }

    public void setCreateDataTime(Timestamp createDataTime) {
        this.createDataTime = createDataTime;
    }
}
