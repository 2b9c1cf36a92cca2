/*
 * Holds one work-hour sensor's threshold settings for a vehicle: sensor id, fluctuation count and
 * threshold, speed threshold, detection mode and output id. It also defines string constants with
 * column names for these values. Every field is boxed, so each reads as null until set, and the
 * bean computes and checks nothing itself.
 */
package com.zw.service.entity;

import java.io.Serializable;

/**
 * 工时传感器阈值配置
 */
public class WorkSensorThresholdInfo implements Serializable {

    private static final long serialVersionUID = 8932036559940698584L;

    /** 查询结果列名 */
    public static final String COLUMN_VEHICLE_ID = "vehicle_id";
    /**
     * The column constants are plain strings with no tie to this class's fields; renaming a field
     * leaves them unchanged, and the reverse.
     */
    public static final String COLUMN_SENSOR_ID = "sensor_id";
    public static final String COLUMN_BAUD_RATE_CALCULATE_NUMBER = "baud_rate_calculate_number";
    public static final String COLUMN_BAUD_RATE_THRESHOLD = "baud_rate_threshold";
    public static final String COLUMN_SPEED_THRESHOLD = "speed_threshold";
    public static final String COLUMN_DETECTION_MODE = "detection_mode";
    public static final String COLUMN_SENSOR_OUT_ID = "sensor_out_id";

    /** 车辆id */
    private String vcId;

    /** 传感器id */
    private String sensorId;

    /** 波动计算个数 */
    private Integer baudCnt;

    /** 波动阈值 */
    private Double buadThreshold;

    /** 速度阈值 */
    private Double speedThreshold;

    /** 检测方式 0:电压采集 1:油耗阈值 2:油耗波动 */
    private Integer detectionMode;

    /** 外部编号 80:第一路 81:第二路 */
    private Integer sensorOutId;

    public WorkSensorThresholdInfo() {
    }

    public String getVcId() {
        return vcId;
    }

    public void setVcId(String vcId) {
        this.vcId = vcId;
    }

    public String getSensorId() {
        return sensorId;
    }

    public void setSensorId(String sensorId) {
        this.sensorId = sensorId;
    }

    /**
     * Null until set; unboxing it into an int without a check throws NullPointerException.
     */
    public Integer getBaudCnt() {
        return baudCnt;
    }

    public void setBaudCnt(Integer baudCnt) {
        this.baudCnt = baudCnt;
    }

    /**
     * Null until set, so a missing threshold cannot be confused with a threshold of 0.0.
     */
    public Double getBuadThreshold() {
        return buadThreshold;
    }

    public void setBuadThreshold(Double buadThreshold) {
        this.buadThreshold = buadThreshold;
    }

    public Double getSpeedThreshold() {
        return speedThreshold;
    }

    public void setSpeedThreshold(Double speedThreshold) {
        this.speedThreshold = speedThreshold;
    }

    /**
     * Null when unset; compare with equals, for example
     * Integer.valueOf(2).equals(getDetectionMode()), which gives false for null instead of
     * throwing.
     */
    public Integer getDetectionMode() {
        return detectionMode;
    }

    public void setDetectionMode(Integer detectionMode) {
        this.detectionMode = detectionMode;
    }

    /**
     * Null when unset; check before comparing with 80 or 81.
     */
    public Integer getSensorOutId() {
        return sensorOutId;
    }

    public void setSensorOutId(Integer sensorOutId) {
        this.sensorOutId = sensorOutId;
    }
}
