/*
 * Serializable summary of a batch task: its batch number and total number of details. amount is a
 * primitive and defaults to 0, while batchNo can be null.
 */
package com.evberia.common.task;

import java.io.Serializable;

/**
 * 批量任务信息
 */
public class TaskJsonBO<R, F, L, B> implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 批次号 */
    private Long batchNo;
    /** 任务明细总数 */
    private long amount;

    public Long getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(Long batchNo) {
        this.batchNo = batchNo;
    }

    public long getAmount() {
        return amount;
    }

    public void setAmount(long amount) {
        this.amount = amount;
    }
}
