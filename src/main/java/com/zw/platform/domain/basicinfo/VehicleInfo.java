/*
 * A serializable bean with four vehicle attributes, read and written only through its getters and
 * setters; it defines no equals or hashCode, so two instances compare equal only when they are the
 * same object.
 */
package com.zw.platform.domain.basicinfo;

import java.io.Serializable;

/**
 * 车辆基础信息
 */
public class VehicleInfo implements Serializable {

    /**
     * Explicit serial version, so deserialization checks against this value instead of one
     * computed from the class shape.
     */
    private static final long serialVersionUID = -5437959627831255782L;

    /** 车辆id */
    private String id;

    /** 车牌号 */
    private String brand;

    /** 车辆类别id */
    private String vehicleCategoryId;

    /** 是否启用 */
    private Integer isStart;

    public VehicleInfo() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getVehicleCategoryId() {
        return vehicleCategoryId;
    }

    public void setVehicleCategoryId(String vehicleCategoryId) {
        this.vehicleCategoryId = vehicleCategoryId;
    }

    public Integer getIsStart() {
        return isStart;
    }

    public void setIsStart(Integer isStart) {
        this.isStart = isStart;
    }
}
