/*
 * Serializable bean with no fields; an instance carries nothing beyond its type.
 */
package com.zw.service.entity;

import java.io.Serializable;

/**
 * 统计明细
 */
public class StatisticsDetail implements Serializable {

    private static final long serialVersionUID = 81640973865146942L;

    public StatisticsDetail() {
    }
}
