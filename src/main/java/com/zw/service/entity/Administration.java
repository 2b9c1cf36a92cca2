/*
 * Keeps a named region as a list of java.awt Path2D.Double shapes, so a position can be tested
 * against each block with Path2D.contains using longitude as x and latitude as y.
 */
package com.zw.service.entity;

import java.io.Serializable;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;

/**
 * 行政区域
 */
public class Administration implements Serializable {

    private static final long serialVersionUID = -2689491994494826925L;

    /** 区域名称 */
    private String name;

    /** 区域边界, 每个区块一个多边形(经度为 x, 纬度为 y) */
    private List<Path2D.Double> polygons = new ArrayList<>();

    public Administration() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the live list, not a copy, so callers add polygons straight into it; it starts
     * empty, not null.
     */
    public List<Path2D.Double> getPolygons() {
        return polygons;
    }

    /**
     * Replaces the list reference; passing null makes getPolygons return null.
     */
    public void setPolygons(List<Path2D.Double> polygons) {
        this.polygons = polygons;
    }
}
