/*
 * A serializable bean for one vehicle and one alarm type, holding the vehicle id both as text and
 * as raw bytes, the plate number, the alarm type code and an alarm count. All fields are
 * references that stay null until set; the class keeps the two id forms in step only if callers
 * set both.
 */
package com.zw.platform.domain.oil;

import java.io.Serializable;

/**
 * 报警处理(一辆车一种报警)
 */
public class AlarmHandle implements Serializable {

    private static final long serialVersionUID = -2040358193576226615L;

    /** 车辆id */
    private String vehicleId;

    /** 车辆id(HBase 字节) */
    private byte[] vehicleIdHbase;

    /** 车牌号 */
    private String plateNumber;

    /** 报警类型 */
    private Integer alarmType;

    /** 报警次数 */
    private Integer alarmNumber;

    public AlarmHandle() {
    }

    public String getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(String vehicleId) {
        this.vehicleId = vehicleId;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that changes it changes this
     * object's id bytes.
     */
    public byte[] getVehicleIdHbase() {
        return vehicleIdHbase;
    }

    /**
     * Keeps the caller's array reference as given, so later writes to that array show through this
     * object.
     */
    public void setVehicleIdHbase(byte[] vehicleIdHbase) {
        this.vehicleIdHbase = vehicleIdHbase;
    }

    public String getPlateNumber() {
        return plateNumber;
    }

    public void setPlateNumber(String plateNumber) {
        this.plateNumber = plateNumber;
    }

    public Integer getAlarmType() {
        return alarmType;
    }

    public void setAlarmType(Integer alarmType) {
        this.alarmType = alarmType;
    }

    public Integer getAlarmNumber() {
        return alarmNumber;
    }

    public void setAlarmNumber(Integer alarmNumber) {
        this.alarmNumber = alarmNumber;
    }
}
