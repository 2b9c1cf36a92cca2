/*
 * A serializable bean of thirty configuration fields for one monitored object, filled through
 * setters and read through getters. equals and hashCode both cover every field, so two instances
 * match only when all thirty fields match, with null matching only null. Because the hash is built
 * from mutable fields, an instance must not be changed after it is stored in a hash-based map or
 * used as a grouping key, or it can no longer be found under its new hash.
 */
package com.zw.platform.domain.basicinfo;

import java.io.Serializable;
import java.util.Objects;

/**
 * 监控对象的配置信息(来自redis 10库和zw_m_config)。
 * equals/hashCode比较全部字段，因为它是groupByKey的键的一部分。
 */
public class MonitorInfo implements Serializable {

    /**
     * Fixed serialization version; Java compares it on deserialization, so bytes written by one
     * build are read by another only when this value is the same in both.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Like every other field, the id takes part in equality, so two records with the same
     * monitorId but any other differing field are distinct keys.
     */
    private String monitorId;
    private String monitorName;
    private String assignmentName;
    private String plateColorName;
    /**
     * The numeric code and plateColorName are set separately and nothing here keeps them
     * consistent, yet both count in equals and hashCode.
     */
    private Integer plateColor;
    private String vehicleType;
    private Integer monitorType;
    private String professionalsName;
    private String professionalsPhone;
    private String groupId;
    private String groupName;
    /**
     * Boxed Integer, so it may be null; unboxing it in a comparison such as getIsStart() == 1
     * throws NullPointerException when unset.
     */
    private Integer isStart;
    private Integer accessNetwork;
    /**
     * provinceId and cityId are strings, while monitorRegionId and orgRegionId below are Integer,
     * so comparing ids across these fields needs a type conversion.
     */
    private String provinceId;
    private String cityId;
    private String province;
    private String city;
    private String county;
    private String deviceNumber;
    private String terminalManufacturer;
    private String deviceType;
    private String terminalType;
    /**
     * May be null like every boxed field; a null region id still takes part in equality and hashes
     * as 0.
     */
    private Integer monitorRegionId;
    private String monitorRegionName;
    private Integer orgRegionId;
    private String orgRegionName;
    private String orgMail;
    private String sendMail;
    private String operation;
    private String vehicleCategoryId;

    public String getMonitorId() {
        return monitorId;
    }

    /**
     * Reassigning any field of an instance already used as a hash key changes its hashCode, so the
     * old entry becomes unreachable.
     */
    public void setMonitorId(String monitorId) {
        this.monitorId = monitorId;
    }

    public String getMonitorName() {
        return monitorName;
    }

    public void setMonitorName(String monitorName) {
        this.monitorName = monitorName;
    }

    public String getAssignmentName() {
        return assignmentName;
    }

    public void setAssignmentName(String assignmentName) {
        this.assignmentName = assignmentName;
    }

    public String getPlateColorName() {
        return plateColorName;
    }

    public void setPlateColorName(String plateColorName) {
        this.plateColorName = plateColorName;
    }

    public Integer getPlateColor() {
        return plateColor;
    }

    public void setPlateColor(Integer plateColor) {
        this.plateColor = plateColor;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public Integer getMonitorType() {
        return monitorType;
    }

    public void setMonitorType(Integer monitorType) {
        this.monitorType = monitorType;
    }

    public String getProfessionalsName() {
        return professionalsName;
    }

    public void setProfessionalsName(String professionalsName) {
        this.professionalsName = professionalsName;
    }

    public String getProfessionalsPhone() {
        return professionalsPhone;
    }

    public void setProfessionalsPhone(String professionalsPhone) {
        this.professionalsPhone = professionalsPhone;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public Integer getIsStart() {
        return isStart;
    }

    public void setIsStart(Integer isStart) {
        this.isStart = isStart;
    }

    public Integer getAccessNetwork() {
        return accessNetwork;
    }

    public void setAccessNetwork(Integer accessNetwork) {
        this.accessNetwork = accessNetwork;
    }

    public String getProvinceId() {
        return provinceId;
    }

    public void setProvinceId(String provinceId) {
        this.provinceId = provinceId;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCounty() {
        return county;
    }

    public void setCounty(String county) {
        this.county = county;
    }

    public String getDeviceNumber() {
        return deviceNumber;
    }

    public void setDeviceNumber(String deviceNumber) {
        this.deviceNumber = deviceNumber;
    }

    public String getTerminalManufacturer() {
        return terminalManufacturer;
    }

    public void setTerminalManufacturer(String terminalManufacturer) {
        this.terminalManufacturer = terminalManufacturer;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getTerminalType() {
        return terminalType;
    }

    public void setTerminalType(String terminalType) {
        this.terminalType = terminalType;
    }

    public Integer getMonitorRegionId() {
        return monitorRegionId;
    }

    public void setMonitorRegionId(Integer monitorRegionId) {
        this.monitorRegionId = monitorRegionId;
    }

    public String getMonitorRegionName() {
        return monitorRegionName;
    }

    public void setMonitorRegionName(String monitorRegionName) {
        this.monitorRegionName = monitorRegionName;
    }

    public Integer getOrgRegionId() {
        return orgRegionId;
    }

    public void setOrgRegionId(Integer orgRegionId) {
        this.orgRegionId = orgRegionId;
    }

    public String getOrgRegionName() {
        return orgRegionName;
    }

    public void setOrgRegionName(String orgRegionName) {
        this.orgRegionName = orgRegionName;
    }

    public String getOrgMail() {
        return orgMail;
    }

    public void setOrgMail(String orgMail) {
        this.orgMail = orgMail;
    }

    public String getSendMail() {
        return sendMail;
    }

    public void setSendMail(String sendMail) {
        this.sendMail = sendMail;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getVehicleCategoryId() {
        return vehicleCategoryId;
    }

    public void setVehicleCategoryId(String vehicleCategoryId) {
        this.vehicleCategoryId = vehicleCategoryId;
    }

    /**
     * Compares the fields in the same order hashCode lists them; the && chain stops at the first
     * field that differs.
     */
    @Override
    public boolean equals(Object o) {
        // The same reference returns true without comparing any field.
        if (this == o) {
            return true;
        }
        // Requires the exact same runtime class rather than instanceof, so a subclass instance
        // never equals a MonitorInfo even with identical fields, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MonitorInfo that = (MonitorInfo) o;
        // Objects.equals treats two nulls as equal, so two instances whose only set field is
        // monitorId "a" are equal, while one with monitorName "x" added is not.
        return Objects.equals(monitorId, that.monitorId)
            && Objects.equals(monitorName, that.monitorName)
            && Objects.equals(assignmentName, that.assignmentName)
            && Objects.equals(plateColorName, that.plateColorName)
            && Objects.equals(plateColor, that.plateColor)
            && Objects.equals(vehicleType, that.vehicleType)
            && Objects.equals(monitorType, that.monitorType)
            && Objects.equals(professionalsName, that.professionalsName)
            && Objects.equals(professionalsPhone, that.professionalsPhone)
            && Objects.equals(groupId, that.groupId)
            && Objects.equals(groupName, that.groupName)
            && Objects.equals(isStart, that.isStart)
            && Objects.equals(accessNetwork, that.accessNetwork)
            && Objects.equals(provinceId, that.provinceId)
            && Objects.equals(cityId, that.cityId)
            && Objects.equals(province, that.province)
            && Objects.equals(city, that.city)
            && Objects.equals(county, that.county)
            && Objects.equals(deviceNumber, that.deviceNumber)
            && Objects.equals(terminalManufacturer, that.terminalManufacturer)
            && Objects.equals(deviceType, that.deviceType)
            && Objects.equals(terminalType, that.terminalType)
            && Objects.equals(monitorRegionId, that.monitorRegionId)
            && Objects.equals(monitorRegionName, that.monitorRegionName)
            && Objects.equals(orgRegionId, that.orgRegionId)
            && Objects.equals(orgRegionName, that.orgRegionName)
            && Objects.equals(orgMail, that.orgMail)
            && Objects.equals(sendMail, that.sendMail)
            && Objects.equals(operation, that.operation)
            && Objects.equals(vehicleCategoryId, that.vehicleCategoryId);
    }

    /**
     * Must hash exactly the fields equals compares; a field added to one method but not the other
     * lets equal objects hash differently and breaks lookups and grouping.
     */
    @Override
    public int hashCode() {
        // Objects.hash combines the values as 31 times the running result plus each value's hash,
        // with null contributing 0; argument order changes the number but not correctness, as long
        // as the same fields appear.
        return Objects.hash(monitorId, monitorName, assignmentName, plateColorName, plateColor, vehicleType, monitorType, professionalsName, professionalsPhone, groupId, groupName, isStart, accessNetwork, provinceId, cityId, province, city, county, deviceNumber, terminalManufacturer, deviceType, terminalType, monitorRegionId, monitorRegionName, orgRegionId, orgRegionName, orgMail, sendMail, operation, vehicleCategoryId);
    }
}
