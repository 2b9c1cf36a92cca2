/*
 * Seven Phoenix column type constants; name() returns each exactly as declared.
 */
package com.zw.service.entity;

/**
 * Phoenix列类型
 */
public enum PhType {
    BIGINT, INTEGER, SMAILLINT, TINYINT, DOUBLE, FLOAT, VARCHAR
}
