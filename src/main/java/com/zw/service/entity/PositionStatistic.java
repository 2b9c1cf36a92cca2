/*
 * Holds one vehicle's statistic for a single address: how often that address occurred, and the
 * westmost, eastmost, northmost and southmost points seen there, each as a longitude and latitude
 * pair of strings. It is a plain bean with a no-arg constructor and one getter and setter per
 * field. It compares and checks nothing, so whatever fills it decides which point is extreme and
 * must set both halves of each pair. The vehicle is held twice, as a string id and as HBase bytes,
 * and setting one leaves the other unchanged.
 */
package com.zw.service.entity;

import java.io.Serializable;

/**
 * 热点位置统计(一辆车一个地址)
 */
public class PositionStatistic implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after compatible class changes; altering it
     * makes older serialized forms fail to load with InvalidClassException.
     */
    private static final long serialVersionUID = 7558144681865114031L;

    /** 车辆id */
    private String vehicleId;

    /** 车辆id(HBase 字节) */
    private byte[] vehicleIdInHbase;

    /** 地址 */
    private String address;

    /** 出现次数 */
    private Integer addrCount;

    /** 最西点经度 */
    private String longtitudeWest;

    /** 最西点纬度 */
    private String latitudeWest;

    /** 最东点经度 */
    private String longtitudeEast;

    /** 最东点纬度 */
    private String latitudeEast;

    /** 最北点经度 */
    private String longtitudeNorth;

    /** 最北点纬度 */
    private String latitudeNorth;

    /** 最南点经度 */
    private String longtitudeSouth;

    /** 最南点纬度 */
    private String latitudeSouth;

    public PositionStatistic() {
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into the result also changes this
     * record.
     */
    public byte[] getVehicleIdInHbase() {
        return vehicleIdInHbase;
    }

    public void setVehicleIdInHbase(byte[] vehicleIdInHbase) {
        this.vehicleIdInHbase = vehicleIdInHbase;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Null until set; unboxing it into an int without a null check throws NullPointerException.
     */
    public Integer getAddrCount() {
        return addrCount;
    }

    public void setAddrCount(Integer addrCount) {
        this.addrCount = addrCount;
    }

    /**
     * Coordinates are kept as text; Double.parseDouble throws NumberFormatException on non-numeric
     * text and NullPointerException on null, so check before parsing.
     */
    public String getLongtitudeWest() {
        return longtitudeWest;
    }

    public void setLongtitudeWest(String longtitudeWest) {
        this.longtitudeWest = longtitudeWest;
    }

    public String getLatitudeWest() {
        return latitudeWest;
    }

    public void setLatitudeWest(String latitudeWest) {
        this.latitudeWest = latitudeWest;
    }

    public String getLongtitudeEast() {
        return longtitudeEast;
    }

    public void setLongtitudeEast(String longtitudeEast) {
        this.longtitudeEast = longtitudeEast;
    }

    public String getLatitudeEast() {
        return latitudeEast;
    }

    public void setLatitudeEast(String latitudeEast) {
        this.latitudeEast = latitudeEast;
    }

    public String getLongtitudeNorth() {
        return longtitudeNorth;
    }

    public void setLongtitudeNorth(String longtitudeNorth) {
        this.longtitudeNorth = longtitudeNorth;
    }

    public String getLatitudeNorth() {
        return latitudeNorth;
    }

    public void setLatitudeNorth(String latitudeNorth) {
        this.latitudeNorth = latitudeNorth;
    }

    public String getLongtitudeSouth() {
        return longtitudeSouth;
    }

    public void setLongtitudeSouth(String longtitudeSouth) {
        this.longtitudeSouth = longtitudeSouth;
    }

    public String getLatitudeSouth() {
        return latitudeSouth;
    }

    public void setLatitudeSouth(String latitudeSouth) {
        this.latitudeSouth = latitudeSouth;
    }
}
