/*
 * A serializable row of a region boundary query: one point's longitude and latitude, tagged with
 * the region id and name, the block number within the region and the point's position within that
 * block. Every field is a boxed value or string and stays null until set.
 */
package com.zw.service.entity;

import java.io.Serializable;

/**
 * 行政区域边界点(查询结果的一行)
 */
public class AdminiStrationQuery implements Serializable {

    /**
     * Fixed serialization version, checked when a serialized row is read back.
     */
    private static final long serialVersionUID = 1796879961506749465L;

    /** 区域id */
    private String id;

    /** 区块序号 */
    private Integer regionCount;

    /** 点序号 */
    private Integer sortOrder;

    /** 经度 */
    private Double longitude;

    /** 纬度 */
    private Double latitude;

    /** 区域名称 */
    private String name;

    public AdminiStrationQuery() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Integer getRegionCount() {
        return regionCount;
    }

    /**
     * Boxed Integer, so a row without a block number carries null rather than 0.
     */
    public void setRegionCount(Integer regionCount) {
        this.regionCount = regionCount;
    }

    public Integer getSortOrder() {
        return sortOrder;
    }

    /**
     * Boxed Integer; ordering rows by it with null present needs an explicit null rule.
     */
    public void setSortOrder(Integer sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
