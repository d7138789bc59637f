/*
 * Extends the base response code and description with a batch number, which is stored and returned
 * unchanged.
 */
package com.evberia.function.bo;

/**
 * 批量任务应答
 */
public class RspBatchBO extends RspInfoBO {

    private static final long serialVersionUID = 1L;

    /** 批次号 */
    private String batchNo;

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }
}
