/*
 * Serializable carrier for one detail of a batch task: batch number, detail ID, status and
 * business data of type B. status holds the string code of a TaskDetailStatus ("0" to "3"), not
 * the enum itself. busiData must also be serializable for the object to serialize.
 */
package com.evberia.common.task;

import java.io.Serializable;

/**
 * 批量任务明细
 */
public class TaskDetailJsonBO<B> implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 批次号 */
    private Long batchNo;
    /** 明细ID */
    private Long taskDetailId;
    /** 明细状态，见TaskDetailStatus */
    private String status;
    /** 业务数据 */
    private B busiData;

    public Long getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(Long batchNo) {
        this.batchNo = batchNo;
    }

    public Long getTaskDetailId() {
        return taskDetailId;
    }

    public void setTaskDetailId(Long taskDetailId) {
        this.taskDetailId = taskDetailId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public B getBusiData() {
        return busiData;
    }

    public void setBusiData(B busiData) {
        this.busiData = busiData;
    }
}
