/*
 * Serializable result of running one batch task detail. It carries the batch and detail IDs, the
 * status before and after, the business data of type B, and a reply code and description. Both
 * status fields hold TaskDetailStatus string codes; a detail that went from doing to success has
 * oldStatus "1" and detailStatus "2".
 */
package com.evberia.common.task;

import java.io.Serializable;

/**
 * 批量任务明细的执行结果
 */
public class TaskStatusInfoBO<B> implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 批次号 */
    private Long batchNo;
    /** 明细ID */
    private Long taskDetailId;
    /** 新状态 */
    private String detailStatus;
    /** 原状态 */
    private String oldStatus;
    /** 业务数据 */
    private B busiData;
    /** 应答编码 */
    private String respCode;
    /** 应答描述 */
    private String respDesc;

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

    public String getDetailStatus() {
        return detailStatus;
    }

    public void setDetailStatus(String detailStatus) {
        this.detailStatus = detailStatus;
    }

    public String getOldStatus() {
        return oldStatus;
    }

    public void setOldStatus(String oldStatus) {
        this.oldStatus = oldStatus;
    }

    public B getBusiData() {
        return busiData;
    }

    public void setBusiData(B busiData) {
        this.busiData = busiData;
    }

    public String getRespCode() {
        return respCode;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public String getRespDesc() {
        return respDesc;
    }

    public void setRespDesc(String respDesc) {
        this.respDesc = respDesc;
    }
}
