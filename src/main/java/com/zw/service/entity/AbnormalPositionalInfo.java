/*
 * Holds one monitored unit's identity fields plus seven counters of abnormal positional values,
 * and totals those counters. Either constructor leaves the counters at 0 and remark null. Counters
 * and remark change only through their setters, and getNumTotal sums whatever the counters hold at
 * the time of the call. Instances are Serializable, and ExcelDetailInfo keeps them in list6 and
 * map6.
 */
package com.zw.service.entity;

import java.io.Serializable;

/**
 * 异常位置信息
 */
public class AbnormalPositionalInfo implements Serializable {
    private String monitorId;
    private String monitorName;
    private String orgId;
    private String plateColor;
    private String vehicleType;
    private String orgName;
    private String monitorRegionName;
    private String operation;

    /**
     * The counters start at 0 rather than null so getNumTotal can unbox them on a freshly built
     * object; if a setter is given null, getNumTotal throws NullPointerException.
     */
    private Integer lonNum = 0;
    private Integer laNum = 0;
    private Integer altNum = 0;
    private Integer directionNum = 0;
    private Integer speedNum = 0;
    private Integer gpsTimeNum = 0;
    private Integer platTimeNum = 0;

    private String remark;

    /**
     * The parameter order (orgId, orgName, plateColor, ...) differs from the field declaration
     * order, so callers must follow this signature, not the field list; all seven counters stay at
     * 0.
     */
    public AbnormalPositionalInfo(String monitorId, String monitorName, String orgId, String orgName, String plateColor,
                                  String vehicleType, String monitorRegionName, String operation) {
        this.monitorId = monitorId;
        this.monitorName = monitorName;
        this.orgId = orgId;
        this.orgName = orgName;
        this.plateColor = plateColor;
        this.vehicleType = vehicleType;
        this.monitorRegionName = monitorRegionName;
        this.operation = operation;
    }

    /**
     * Leaves all identity strings and remark null; the counters keep their 0 defaults.
     */
    public AbnormalPositionalInfo() {
        super();
    }

    /**
     * Adds the seven counters as ints; for example lonNum 2, speedNum 3 and the rest 0 give 5.
     * Remark does not count, and a sum past Integer.MAX_VALUE wraps to a negative number.
     */
    public int getNumTotal() {
        return this.lonNum + this.laNum + this.altNum + this.directionNum
                + this.speedNum + this.gpsTimeNum + this.platTimeNum;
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

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getPlateColor() {
        return plateColor;
    }

    public void setPlateColor(String plateColor) {
        this.plateColor = plateColor;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getMonitorRegionName() {
        return monitorRegionName;
    }

    public void setMonitorRegionName(String monitorRegionName) {
        this.monitorRegionName = monitorRegionName;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Integer getLonNum() {
        return lonNum;
    }

    public void setLonNum(Integer lonNum) {
        this.lonNum = lonNum;
    }

    public Integer getLaNum() {
        return laNum;
    }

    public void setLaNum(Integer laNum) {
        this.laNum = laNum;
    }

    public Integer getAltNum() {
        return altNum;
    }

    public void setAltNum(Integer altNum) {
        this.altNum = altNum;
    }

    public Integer getDirectionNum() {
        return directionNum;
    }

    public void setDirectionNum(Integer directionNum) {
        this.directionNum = directionNum;
    }

    public Integer getSpeedNum() {
        return speedNum;
    }

    public void setSpeedNum(Integer speedNum) {
        this.speedNum = speedNum;
    }

    public Integer getGpsTimeNum() {
        return gpsTimeNum;
    }

    public void setGpsTimeNum(Integer gpsTimeNum) {
        this.gpsTimeNum = gpsTimeNum;
    }

    public Integer getPlatTimeNum() {
        return platTimeNum;
    }

    public void setPlatTimeNum(Integer platTimeNum) {
        this.platTimeNum = platTimeNum;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
}
