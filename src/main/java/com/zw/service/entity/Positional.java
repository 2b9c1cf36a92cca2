/*
 * Carries one location record for a vehicle: time, coordinates, speed, alarm and status values,
 * fuel and oil-tank readings for two channels, mileage-sensor values, work-hour sensor state for
 * two channels, address text and validity flags. It is a plain bean with a no-arg constructor and
 * one getter and setter per field, and it does no parsing or checking of its own, so most readings
 * stay as strings for the reader to parse. Values of primitive type cannot be null, while the
 * boxed Integer and Double values read as null until set, so callers must handle both kinds of
 * "missing". The vehicle id is the raw byte array handed in, held and returned by reference.
 */
package com.zw.service.entity;

import java.io.Serializable;

/**
 * 定位数据(HBase 定位表的一行)
 * 所有 setter 都不重载: 读取时以方法值传给 setAttribute。
 */
public class Positional implements Serializable {

    /**
     * Fixed so that serialized instances stay readable after compatible class changes; altering it
     * makes older serialized forms fail to load with InvalidClassException.
     */
    private static final long serialVersionUID = 8991673904422639681L;

    /** 车辆id(行键前16字节) */
    private byte[] vehicleId;

    /** 定位时间(秒), 基本类型, 未设置时为 0 */
    private long vtime;

    /** 定位时间(yyyy-MM-dd HH:mm:ss) */
    private String vtimeStr;

    /** 终端里程 */
    private String gpsMile;

    /** 数据id */
    private String id;

    /** 分组名称 */
    private String assignmentName;

    /** 报警标识 */
    private String alarm;

    /** 状态字(十进制) */
    private String status;

    /** 经度 */
    private String longtitude;

    /** 纬度 */
    private String latitude;

    /** 速度 */
    private String speed;

    /** 预留字段(位置描述) */
    private String reserve;

    /** 累计油耗(第一路) */
    private String totalOilwearOne;

    /** 车牌号 */
    private String plateNumber;

    /** 车辆类型 */
    private String vehicleType;

    /** 加油量(第一路) */
    private String fuelAmountOne;

    /** 加油量(第二路) */
    private String fuelAmountTwo;

    /** 漏油量(第一路) */
    private String fuelSpillOne;

    /** 漏油量(第二路) */
    private String fuelSpillTwo;

    /** 油箱油量(第一路) */
    private String oilTankOne;

    /** 油箱油量(第二路) */
    private String oilTankTwo;

    /** 里程传感器速度 */
    private double mileageSpeed;

    /** 里程传感器累计里程 */
    private double mileageTotal;

    /** 工时检测方式(第一路) */
    private Integer workInspectionMethodOne;

    /** 工作状态(第一路) */
    private Integer workingPositionOne;

    /** 持续时长(第一路), 基本类型, 未设置时为 0 */
    private long continueTimeOne;

    /** 所在省份 */
    private String province;

    /** 工时检测方式(第二路) */
    private Integer workInspectionMethodTwo;

    /** 工作状态(第二路) */
    private Integer workingPositionTwo;

    /** 持续时长(第二路), 基本类型, 未设置时为 0 */
    private long continueTimeTwo;

    /** 波动值(第一路) */
    private Double fluctuateValueOne;

    /** 波动值(第二路) */
    private Double fluctuateValueTwo;

    /** 检测数据(第一路) */
    private Double checkDataOne;

    /** 检测数据(第二路) */
    private Double checkDataTwo;

    /** 格式化地址 */
    private String formattedAddress;

    /** 卫星数 */
    private String satelliteNumber;

    /** 定位状态 1:已定位 */
    private Integer locationStatus;

    /** 是否无效 0:有效 */
    private Integer invalid;

    /** 原始纬度 */
    private String originalLatitude;

    /** 原始经度 */
    private String originalLongtitude;

    /** 所属企业id */
    private String groupId;

    /** OBD 数据(JSON) */
    private String obdObj;

    /** 无效类型 */
    private Integer invalidType;

    /**
     * Leaves every field at its Java default, so a fresh record has zero time, duration and
     * mileage values and null everywhere else.
     */
    public Positional() {
    }

    /**
     * Returns the stored array itself, not a copy, so writing into the result also changes this
     * record's vehicle id.
     */
    public byte[] getVehicleId() {
        return vehicleId;
    }

    /**
     * Keeps the caller's array rather than a copy; later changes to that array show up in this
     * record.
     */
    public void setVehicleId(byte[] vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * A result of 0 cannot be told apart from a real time of 0, since the field cannot be null.
     * The value is in seconds, so APIs that take milliseconds need it multiplied by 1000, for
     * example 1600000000 becomes 1600000000000.
     */
    public long getVtime() {
        return vtime;
    }

    public void setVtime(long vtime) {
        this.vtime = vtime;
    }

    public String getVtimeStr() {
        return vtimeStr;
    }

    /**
     * Independent of vtime: setting either one does not update the other, so writers must keep the
     * two consistent.
     */
    public void setVtimeStr(String vtimeStr) {
        this.vtimeStr = vtimeStr;
    }

    public String getGpsMile() {
        return gpsMile;
    }

    public void setGpsMile(String gpsMile) {
        this.gpsMile = gpsMile;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getAssignmentName() {
        return assignmentName;
    }

    public void setAssignmentName(String assignmentName) {
        this.assignmentName = assignmentName;
    }

    public String getAlarm() {
        return alarm;
    }

    public void setAlarm(String alarm) {
        this.alarm = alarm;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Returned as text; Double.parseDouble throws NumberFormatException on non-numeric text and
     * NullPointerException on null, so check before parsing.
     */
    public String getLongtitude() {
        return longtitude;
    }

    public void setLongtitude(String longtitude) {
        this.longtitude = longtitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getReserve() {
        return reserve;
    }

    public void setReserve(String reserve) {
        this.reserve = reserve;
    }

    public String getTotalOilwearOne() {
        return totalOilwearOne;
    }

    public void setTotalOilwearOne(String totalOilwearOne) {
        this.totalOilwearOne = totalOilwearOne;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    public String getFuelAmountOne() {
        return fuelAmountOne;
    }

    /**
     * The fuel, spill and tank readings for both channels are stored as unparsed text, and nothing
     * here checks their format.
     */
    public void setFuelAmountOne(String fuelAmountOne) {
        this.fuelAmountOne = fuelAmountOne;
    }

    public String getFuelAmountTwo() {
        return fuelAmountTwo;
    }

    public void setFuelAmountTwo(String fuelAmountTwo) {
        this.fuelAmountTwo = fuelAmountTwo;
    }

    public String getFuelSpillOne() {
        return fuelSpillOne;
    }

    public void setFuelSpillOne(String fuelSpillOne) {
        this.fuelSpillOne = fuelSpillOne;
    }

    public String getFuelSpillTwo() {
        return fuelSpillTwo;
    }

    public void setFuelSpillTwo(String fuelSpillTwo) {
        this.fuelSpillTwo = fuelSpillTwo;
    }

    public String getOilTankOne() {
        return oilTankOne;
    }

    public void setOilTankOne(String oilTankOne) {
        this.oilTankOne = oilTankOne;
    }

    public String getOilTankTwo() {
        return oilTankTwo;
    }

    public void setOilTankTwo(String oilTankTwo) {
        this.oilTankTwo = oilTankTwo;
    }

    /**
     * Reads 0.0 when never set, which is the same value as a genuine zero reading.
     */
    public double getMileageSpeed() {
        return mileageSpeed;
    }

    public void setMileageSpeed(double mileageSpeed) {
        this.mileageSpeed = mileageSpeed;
    }

    public double getMileageTotal() {
        return mileageTotal;
    }

    public void setMileageTotal(double mileageTotal) {
        this.mileageTotal = mileageTotal;
    }

    /**
     * May be null; unboxing it into an int without a null check throws NullPointerException.
     */
    public Integer getWorkInspectionMethodOne() {
        return workInspectionMethodOne;
    }

    public void setWorkInspectionMethodOne(Integer workInspectionMethodOne) {
        this.workInspectionMethodOne = workInspectionMethodOne;
    }

    public Integer getWorkingPositionOne() {
        return workingPositionOne;
    }

    public void setWorkingPositionOne(Integer workingPositionOne) {
        this.workingPositionOne = workingPositionOne;
    }

    public long getContinueTimeOne() {
        return continueTimeOne;
    }

    public void setContinueTimeOne(long continueTimeOne) {
        this.continueTimeOne = continueTimeOne;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public Integer getWorkInspectionMethodTwo() {
        return workInspectionMethodTwo;
    }

    public void setWorkInspectionMethodTwo(Integer workInspectionMethodTwo) {
        this.workInspectionMethodTwo = workInspectionMethodTwo;
    }

    public Integer getWorkingPositionTwo() {
        return workingPositionTwo;
    }

    public void setWorkingPositionTwo(Integer workingPositionTwo) {
        this.workingPositionTwo = workingPositionTwo;
    }

    public long getContinueTimeTwo() {
        return continueTimeTwo;
    }

    public void setContinueTimeTwo(long continueTimeTwo) {
        this.continueTimeTwo = continueTimeTwo;
    }

    /**
     * Null until set, unlike the primitive mileage values, so a missing reading and a 0.0 reading
     * stay distinguishable.
     */
    public Double getFluctuateValueOne() {
        return fluctuateValueOne;
    }

    public void setFluctuateValueOne(Double fluctuateValueOne) {
        this.fluctuateValueOne = fluctuateValueOne;
    }

    public Double getFluctuateValueTwo() {
        return fluctuateValueTwo;
    }

    public void setFluctuateValueTwo(Double fluctuateValueTwo) {
        this.fluctuateValueTwo = fluctuateValueTwo;
    }

    public Double getCheckDataOne() {
        return checkDataOne;
    }

    public void setCheckDataOne(Double checkDataOne) {
        this.checkDataOne = checkDataOne;
    }

    public Double getCheckDataTwo() {
        return checkDataTwo;
    }

    public void setCheckDataTwo(Double checkDataTwo) {
        this.checkDataTwo = checkDataTwo;
    }

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public void setFormattedAddress(String formattedAddress) {
        this.formattedAddress = formattedAddress;
    }

    public String getSatelliteNumber() {
        return satelliteNumber;
    }

    public void setSatelliteNumber(String satelliteNumber) {
        this.satelliteNumber = satelliteNumber;
    }

    /**
     * Null when unset; Integer.valueOf(1).equals(getLocationStatus()) gives false for null instead
     * of throwing, which an unboxing comparison with 1 would do.
     */
    public Integer getLocationStatus() {
        return locationStatus;
    }

    public void setLocationStatus(Integer locationStatus) {
        this.locationStatus = locationStatus;
    }

    /**
     * Null when unset; test with equals after a null check rather than unboxing into an int.
     */
    public Integer getInvalid() {
        return invalid;
    }

    public void setInvalid(Integer invalid) {
        this.invalid = invalid;
    }

    /**
     * Stored apart from latitude; setting one does not change the other.
     */
    public String getOriginalLatitude() {
        return originalLatitude;
    }

    public void setOriginalLatitude(String originalLatitude) {
        this.originalLatitude = originalLatitude;
    }

    public String getOriginalLongtitude() {
        return originalLongtitude;
    }

    public void setOriginalLongtitude(String originalLongtitude) {
        this.originalLongtitude = originalLongtitude;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    /**
     * JSON held as unparsed text; the bean neither validates nor decodes it.
     */
    public String getObdObj() {
        return obdObj;
    }

    public void setObdObj(String obdObj) {
        this.obdObj = obdObj;
    }

    /**
     * Null until set; check for null before unboxing.
     */
    public Integer getInvalidType() {
        return invalidType;
    }

    public void setInvalidType(Integer invalidType) {
        this.invalidType = invalidType;
    }
}
