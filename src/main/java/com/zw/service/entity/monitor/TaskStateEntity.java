/*
 * Records the run state of one task: its message type, id, namespace, start and end time, error
 * count and state. It is a serializable bean in which every field but the error count starts null.
 */
package com.zw.service.entity.monitor;

import java.io.Serializable;

/**
 * 任务运行状态
 */
public class TaskStateEntity implements Serializable {

    /**
     * Serialization version id fixed at 1L. It must stay the same for stored instances to load.
     */
    private static final long serialVersionUID = 1L;

    private String messageType;

    private String taskId;

    private String nameSpace;

    /**
     * 开始、结束时间(毫秒)
     */
    private Long startTime;

    /**
     * Null until set. It is in milliseconds like startTime, so the run time is endTime -
     * startTime: for example 5000 - 2000 = 3000 ms.
     */
    private Long endTime;

    /**
     * Starts at 0 rather than null, so a new object reports no errors. Calling setErrorNum(null)
     * can still make it null.
     */
    private Integer errorNum = 0;

    /**
     * running, success, failed
     */
    private String state;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getNameSpace() {
        return nameSpace;
    }

    public void setNameSpace(String nameSpace) {
        this.nameSpace = nameSpace;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getEndTime() {
        return endTime;
    }

    public void setEndTime(Long endTime) {
        this.endTime = endTime;
    }

    public Integer getErrorNum() {
        return errorNum;
    }

    public void setErrorNum(Integer errorNum) {
        this.errorNum = errorNum;
    }

    public String getState() {
        return state;
    }

    /**
     * Any string is accepted; the three values named in the field comment are not enforced here.
     */
    public void setState(String state) {
        this.state = state;
    }
}
