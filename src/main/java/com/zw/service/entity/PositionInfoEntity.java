/*
 * Extracts province and city from a reverse-geocoding reply. The String constructor parses the
 * text and hands the result to the JSONObject constructor, which reads both names from
 * addressComponent. Blank or unparsable text, or a reply without addressComponent, leaves both
 * fields null.
 */
package com.zw.service.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;

/**
 * 经纬度对应的行政区域
 */
public class PositionInfoEntity implements Serializable {

    private static final long serialVersionUID = 6047189661693930979L;

    /** 城市 */
    private String city;

    /** 省份 */
    private String province;

    public PositionInfoEntity() {
    }

    /**
     * @param address 逆地理编码接口返回的报文
     */
    public PositionInfoEntity(String address, float longitude, float latitude) {
        this(regeocodeOf(address), longitude, latitude);
    }

    /**
     * @param regeocode 逆地理编码结果中的一项
     */
    public PositionInfoEntity(JSONObject regeocode, float longitude, float latitude) {
        JSONObject component = regeocode == null ? null : regeocode.getJSONObject("addressComponent");
        if (component != null) {
            this.province = textOf(component.get("province"));
            this.city = textOf(component.get("city"));
        }
    }

    private static JSONObject regeocodeOf(String address) {
        if (address == null || address.trim().isEmpty()) {
            return null;
        }
        try {
            JSONObject json = JSON.parseObject(address);
            // Descends into regeocode when present and otherwise returns the parsed object itself,
            // so both a full reply and a bare regeocode object are accepted.
            return json == null || !json.containsKey("regeocode") ? json : json.getJSONObject("regeocode");
        } catch (RuntimeException e) {
            // Any runtime failure in parsing or extraction, such as malformed text or a regeocode
            // that is not an object, yields null instead of propagating.
            return null;
        }
    }

    /**
     * 无值时接口返回空数组, 只取字符串
     */
    private static String textOf(Object value) {
        // For example, province "A" with city [] gives province "A" and city null.
        return value instanceof String ? (String) value : null;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }
}
