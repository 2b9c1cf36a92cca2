/*
 * Mutable serializable holder for the values filled into a Word detail report: recipient and
 * sender mail addresses, organization, region and administrator names, image paths, date strings,
 * and monitor and alarm-supervision counters. Callers fill it through the setters and read it back
 * through the getters. No method computes anything, so every count and formatted string is
 * whatever a caller last stored. Collections and counters start non-null (empty sets and list,
 * counters at 0), so callers can add or increment without a null check. The String fields and
 * regionId start as null.
 */
package com.zw.service.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>Description:Word详情模板的基本参数实体</p>
 */
public class WordDetailInfo implements Serializable {
    /**
     * Keep this value fixed when adding or removing fields so that instances serialized earlier
     * still deserialize. A field absent from the stream comes back at its type default (null for
     * Integer and Set), not at the initializer shown here, because this class's field initializers
     * do not run during deserialization.
     */
    private static final long serialVersionUID = 2538880605112815242L;
    private String orgMail;//组织机构邮箱
    private String sendMail;//发送邮箱
    private String orgName;//组织机构名
    private String operation;//运营商名
    private Integer regionId;//行政区域
    private String regionName;//行政区域名
    private String adminName;//管理员名
    /**
     * Starts as an empty ArrayList so image paths can be appended through getUrls() directly.
     * Insertion order is kept and duplicates are allowed, unlike the Set fields below.
     */
    private List<String> urls = new ArrayList<>(); //图片路径
    /**
     * HashSet, so adding an id already present has no effect, and iteration order is unspecified.
     */
    private Set<String> orgIdSet = new HashSet<>();//组织机构的id的集合
    private String createTimeFull;//邮件发送时间
    private String createTimeYMD;//邮件发送时间（只有年月日）
    private String todayStr;//日期字符串
    private String todayNameStr;//星期
    /**
     * Counters are boxed Integer starting at 0, and incrementing one means set(get() + 1). If a
     * setter ever stores null, the unboxing in get() + 1 throws NullPointerException.
     */
    private Integer monitorNum = 0;//监控对象总数
    private Integer accessMonitorNum = 0;//已接入监控对象个数
    private Integer unAccessMonitorNum = 0;//未接入监控对象个数
    private Integer uplineMonitorNum = 0;//上线监控对象个数
    private Integer offlineMonitorNum = 0;//离线监控对象个数
    private Integer operatorMonitorNum = 0;//已定位监控对象个数
    private Integer unOperatorMonitorNum = 0;//未定位监控对象个数
    /**
     * Each Set and its matching count field are independent: nothing in this class keeps
     * trackRate80MonitorNum equal to trackRate80MonitorSet.size(). Because the set drops
     * duplicates, adding the same name twice while incrementing the count twice gives a count of 2
     * against a set size of 1.
     */
    private Set<String> trackRate80MonitorSet = new HashSet<>();//回传率在80%以上监控对象Set
    private Integer trackRate80MonitorNum = 0;//回传率在80%以上监控对象个数
    private Set<String> trackRate30MonitorSet = new HashSet<>();//回传率在30%以下监控对象Set
    private Integer trackRate30MonitorNum = 0;//回传率在30%以下监控对象个数
    private Integer overSpeedMonitorNum = 0;//超速报警监控对象个数
    private Set<String> overSpeedMonitorSet = new HashSet<>();//存超速报警监控对象名称
    private Integer tireMonitorNum = 0;//疲劳驾驶报警监控对象个数
    private Set<String> tireMonitorSet = new HashSet<>();//疲劳驾驶报警监控对象名称
    private String tireTimeStr;//疲劳驾驶合计时间
    /**
     * Raw total kept beside tireTimeStr. The class never formats one into the other, so a caller
     * that changes tireTime must also update tireTimeStr if both are read.
     */
    private Long tireTime = 0l;//疲劳驾驶合计时间
    private Integer exMoveMonitorNum = 0;//非法移动报警监控数
    private Set<String> exMoveMonitorSet = new HashSet<>();//存非法移动的名称
    /**
     * The supervision counters are stored separately. Nothing here checks that the per-type
     * counts, or the dealt and not-dealt counts, add up to superviseNum.
     */
    private Integer superviseNum = 0;//报警监督情况个数
    private Integer overSpeedSuperviseNum = 0;//报警监督情况超速个数
    private Integer tireSuperviseNum = 0;//报警监督情况疲劳个数
    private Integer deviceSuperviseNum = 0;//报警监督情况终端故障个数
    private Integer dealSuperviseNum = 0;//处理报警个数
    private Integer unDealSuperviseNum = 0;//未处理报警个数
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
    public String getOrgName() {
        return orgName;
    }
    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }
    public String getOperation() {
        return operation;
    }
    public void setOperation(String operation) {
        this.operation = operation;
    }
    /**
     * Returns the stored list itself, not a copy, so adding to the result changes this object's
     * urls.
     */
    public List<String> getUrls() {
        return urls;
    }
    /**
     * Stores the caller's list reference, so later changes the caller makes to that list show up
     * here. Passing null makes getUrls() return null.
     */
    public void setUrls(List<String> urls) {
        this.urls = urls;
    }
    public String getAdminName() {
        return adminName;
    }
    public void setAdminName(String adminName) {
        this.adminName = adminName;
    }
    public String getCreateTimeFull() {
        return createTimeFull;
    }
    public void setCreateTimeFull(String createTimeFull) {
        this.createTimeFull = createTimeFull;
    }
    public String getCreateTimeYMD() {
        return createTimeYMD;
    }
    public void setCreateTimeYMD(String createTimeYMD) {
        this.createTimeYMD = createTimeYMD;
    }
    public String getTodayStr() {
        return todayStr;
    }
    public void setTodayStr(String todayStr) {
        this.todayStr = todayStr;
    }
    public Integer getMonitorNum() {
        return monitorNum;
    }
    public void setMonitorNum(Integer monitorNum) {
        this.monitorNum = monitorNum;
    }
    public Integer getAccessMonitorNum() {
        return accessMonitorNum;
    }
    public void setAccessMonitorNum(Integer accessMonitorNum) {
        this.accessMonitorNum = accessMonitorNum;
    }
    public Integer getUnAccessMonitorNum() {
        return unAccessMonitorNum;
    }
    public void setUnAccessMonitorNum(Integer unAccessMonitorNum) {
        this.unAccessMonitorNum = unAccessMonitorNum;
    }
    public Integer getUplineMonitorNum() {
        return uplineMonitorNum;
    }
    public void setUplineMonitorNum(Integer uplineMonitorNum) {
        this.uplineMonitorNum = uplineMonitorNum;
    }
    public Integer getOfflineMonitorNum() {
        return offlineMonitorNum;
    }
    public void setOfflineMonitorNum(Integer offlineMonitorNum) {
        this.offlineMonitorNum = offlineMonitorNum;
    }
    public Integer getOperatorMonitorNum() {
        return operatorMonitorNum;
    }
    public void setOperatorMonitorNum(Integer operatorMonitorNum) {
        this.operatorMonitorNum = operatorMonitorNum;
    }
    public Integer getUnOperatorMonitorNum() {
        return unOperatorMonitorNum;
    }
    public void setUnOperatorMonitorNum(Integer unOperatorMonitorNum) {
        this.unOperatorMonitorNum = unOperatorMonitorNum;
    }
    public Integer getTrackRate80MonitorNum() {
        return trackRate80MonitorNum;
    }
    public void setTrackRate80MonitorNum(Integer trackRate80MonitorNum) {
        this.trackRate80MonitorNum = trackRate80MonitorNum;
    }
    public Integer getTrackRate30MonitorNum() {
        return trackRate30MonitorNum;
    }
    public void setTrackRate30MonitorNum(Integer trackRate30MonitorNum) {
        this.trackRate30MonitorNum = trackRate30MonitorNum;
    }
    public Integer getOverSpeedMonitorNum() {
        return overSpeedMonitorNum;
    }
    public void setOverSpeedMonitorNum(Integer overSpeedMonitorNum) {
        this.overSpeedMonitorNum = overSpeedMonitorNum;
    }
    public Integer getTireMonitorNum() {
        return tireMonitorNum;
    }
    public void setTireMonitorNum(Integer tireMonitorNum) {
        this.tireMonitorNum = tireMonitorNum;
    }
    public String getTireTimeStr() {
        return tireTimeStr;
    }
    public void setTireTimeStr(String tireTimeStr) {
        this.tireTimeStr = tireTimeStr;
    }
    public Integer getExMoveMonitorNum() {
        return exMoveMonitorNum;
    }
    public void setExMoveMonitorNum(Integer exMoveMonitorNum) {
        this.exMoveMonitorNum = exMoveMonitorNum;
    }
    public Integer getSuperviseNum() {
        return superviseNum;
    }
    public void setSuperviseNum(Integer superviseNum) {
        this.superviseNum = superviseNum;
    }
    public Integer getOverSpeedSuperviseNum() {
        return overSpeedSuperviseNum;
    }
    public void setOverSpeedSuperviseNum(Integer overSpeedSuperviseNum) {
        this.overSpeedSuperviseNum = overSpeedSuperviseNum;
    }
    public Integer getTireSuperviseNum() {
        return tireSuperviseNum;
    }
    public void setTireSuperviseNum(Integer tireSuperviseNum) {
        this.tireSuperviseNum = tireSuperviseNum;
    }
    public Integer getDeviceSuperviseNum() {
        return deviceSuperviseNum;
    }
    public void setDeviceSuperviseNum(Integer deviceSuperviseNum) {
        this.deviceSuperviseNum = deviceSuperviseNum;
    }
    public Integer getDealSuperviseNum() {
        return dealSuperviseNum;
    }
    public void setDealSuperviseNum(Integer dealSuperviseNum) {
        this.dealSuperviseNum = dealSuperviseNum;
    }
    public Integer getUnDealSuperviseNum() {
        return unDealSuperviseNum;
    }
    public void setUnDealSuperviseNum(Integer unDealSuperviseNum) {
        this.unDealSuperviseNum = unDealSuperviseNum;
    }
    /**
     * Like every Set getter here, returns the live set, so callers can add names to it in place.
     */
    public Set<String> getOverSpeedMonitorSet() {
        return overSpeedMonitorSet;
    }
    public void setOverSpeedMonitorSet(Set<String> overSpeedMonitorSet) {
        this.overSpeedMonitorSet = overSpeedMonitorSet;
    }
    public Set<String> getTireMonitorSet() {
        return tireMonitorSet;
    }
    public void setTireMonitorSet(Set<String> tireMonitorSet) {
        this.tireMonitorSet = tireMonitorSet;
    }
    public Long getTireTime() {
        return tireTime;
    }
    public void setTireTime(Long tireTime) {
        this.tireTime = tireTime;
    }
    public Set<String> getExMoveMonitorSet() {
        return exMoveMonitorSet;
    }
    public void setExMoveMonitorSet(Set<String> exMoveMonitorSet) {
        this.exMoveMonitorSet = exMoveMonitorSet;
    }
    public Set<String> getTrackRate80MonitorSet() {
        return trackRate80MonitorSet;
    }
    public void setTrackRate80MonitorSet(Set<String> trackRate80MonitorSet) {
        this.trackRate80MonitorSet = trackRate80MonitorSet;
    }
    public Set<String> getTrackRate30MonitorSet() {
        return trackRate30MonitorSet;
    }
    public void setTrackRate30MonitorSet(Set<String> trackRate30MonitorSet) {
        this.trackRate30MonitorSet = trackRate30MonitorSet;
    }
    /**
     * Live set of organization ids. Replacing it through setOrgIdSet swaps the reference rather
     * than merging contents.
     */
    public Set<String> getOrgIdSet() {
        return orgIdSet;
    }
    public void setOrgIdSet(Set<String> orgIdSet) {
        this.orgIdSet = orgIdSet;
    }
    /**
     * regionId has no initializer, so it is null until set. Unboxing it into an int before
     * setRegionId is called throws NullPointerException.
     */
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

    /**
     * todayNameStr is independent of todayStr; setting one does not fill the other.
     */
    public String getTodayNameStr() {
        return todayNameStr;
    }

    public void setTodayNameStr(String todayNameStr) {
        this.todayNameStr = todayNameStr;
    }


}
