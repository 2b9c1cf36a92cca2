/*
 * A Serializable bean that pairs a monitor id with lon, la and gpsTime. Wrapper types let each
 * value stay null until it is set.
 */
package com.zw.platform.domain.basicinfo;

import java.io.Serializable;

public class LastPositionalInfo implements Serializable {
    /**
     * A fixed serialVersionUID keeps earlier serialized instances readable after recompiling, as
     * long as field changes stay compatible.
     */
    private static final long serialVersionUID = -3501980681139504147L;

    private String monitorId;
    private Double lon;
    private Double la;
    private Long gpsTime;

    public String getMonitorId() {
        return monitorId;
    }

    public void setMonitorId(String monitorId) {
        this.monitorId = monitorId;
    }

    public Double getLon() {
        return lon;
    }

    public void setLon(Double lon) {
        this.lon = lon;
    }

    public Double getLa() {
        return la;
    }

    public void setLa(Double la) {
        this.la = la;
    }

    public Long getGpsTime() {
		return gpsTime;
	}

	public void setGpsTime(Long gpsTime) {
		this.gpsTime = gpsTime;
	}

}
