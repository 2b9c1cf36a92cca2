/*
 * Gathers the content of one organization's or region's report: identity and mail fields, a list
 * of URLs, seven typed lists, and a map of AbnormalPositionalInfo. Every collection starts empty.
 * Getters hand back the live collection so callers can fill it in place, and setters replace it
 * outright.
 */
package com.zw.service.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExcelDetailInfo implements Serializable {
    /**
     * The fixed serialVersionUID keeps serialized forms readable across builds as long as the
     * field layout stays compatible; Java serialization also requires every element type in the
     * collections to be Serializable, as AbnormalPositionalInfo is.
     */
    private static final long serialVersionUID = 7998458709179748239L;
    private String orgId;
    private String orgName;
    private Integer regionId;
    private String regionName;
    private String orgMail;
    private String sendMail;

    /**
     * The collections are created eagerly, so getters return non-null until a setter passes null;
     * the same holds for every list and map field below.
     */
    private List<String> urls = new ArrayList<>();
    private List<OfflineMonitorInfo> list1 = new ArrayList<>();
    private List<TrackMonitorDayInfo> list2 = new ArrayList<>();
    /**
     * list3, list4, list5 and list7 share the XZAlarmData type, so only the field a caller uses
     * tells their contents apart.
     */
    private List<XZAlarmData> list3 = new ArrayList<>();
    private List<XZAlarmData> list4 = new ArrayList<>();
    private List<XZAlarmData> list5 = new ArrayList<>();
    private List<AbnormalPositionalInfo> list6 = new ArrayList<>();
    /**
     * map6 and list6 hold the same type but are independent; nothing here copies entries added to
     * one into the other.
     */
    private Map<String, AbnormalPositionalInfo> map6 = new HashMap<>();
    private List<XZAlarmData> list7 = new ArrayList<>();


    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public Integer getRegionId() {
        return regionId;
    }

    public void setRegionId(Integer regionId) {
        this.regionId = regionId;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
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

    public List<OfflineMonitorInfo> getList1() {
        return list1;
    }

    public void setList1(List<OfflineMonitorInfo> list1) {
        this.list1 = list1;
    }

    public List<TrackMonitorDayInfo> getList2() {
        return list2;
    }

    public void setList2(List<TrackMonitorDayInfo> list2) {
        this.list2 = list2;
    }

    public List<XZAlarmData> getList3() {
        return list3;
    }

    public void setList3(List<XZAlarmData> list3) {
        this.list3 = list3;
    }

    public List<XZAlarmData> getList4() {
        return list4;
    }

    public void setList4(List<XZAlarmData> list4) {
        this.list4 = list4;
    }

    public List<XZAlarmData> getList5() {
        return list5;
    }

    public void setList5(List<XZAlarmData> list5) {
        this.list5 = list5;
    }

    public List<AbnormalPositionalInfo> getList6() {
        return list6;
    }

    public void setList6(List<AbnormalPositionalInfo> list6) {
        this.list6 = list6;
    }

    public List<XZAlarmData> getList7() {
        return list7;
    }

    public void setList7(List<XZAlarmData> list7) {
        this.list7 = list7;
    }

    public List<String> getUrls() {
        return urls;
    }

    public void setUrls(List<String> urls) {
        this.urls = urls;
    }

    public Map<String, AbnormalPositionalInfo> getMap6() {
        return map6;
    }

    public void setMap6(Map<String, AbnormalPositionalInfo> map6) {
        this.map6 = map6;
    }
}
