/*
 * A serializable type with only a version constant and a no-argument constructor.
 */
package com.zw.service.entity;

import java.io.Serializable;

/**
 * 人员排班信息
 */
public class PeopleScheduledInfo implements Serializable {

    private static final long serialVersionUID = 3342710168674986760L;

    public PeopleScheduledInfo() {
    }
}
