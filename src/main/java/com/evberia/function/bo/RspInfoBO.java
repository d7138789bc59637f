/*
 * Holds a response code and description for the response classes that extend it. Implementing
 * Serializable here makes those subclasses serializable too, and RspBatchBO and RspPageBO each
 * declare their own serialVersionUID.
 */
package com.evberia.function.bo;

import java.io.Serializable;

/**
 * 业务应答基础信息
 */
public class RspInfoBO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 应答编码 */
    private String respCode;
    /** 应答描述 */
    private String respDesc;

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
