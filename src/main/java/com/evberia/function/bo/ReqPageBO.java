/*
 * Adds session, query service, batch number, paging window and export template fields to
 * ReqInfoBO. Every accessor only reads or writes its field, with no validation or defaults.
 */
package com.evberia.function.bo;

/**
 * 批量查询及分页请求
 */
public class ReqPageBO extends ReqInfoBO {

    private static final long serialVersionUID = 1L;

    /** 会话 */
    private String sessionId;
    /** 查询服务ID */
    private String qserviceId;
    /** 查询批次号 */
    private String queryBatchNo;
    /** 起始记录 */
    private Integer offset;
    /** 每页记录数 */
    private Integer limit;
    /** 导出模板ID */
    private String templateId;

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getQserviceId() {
        return qserviceId;
    }

    public void setQserviceId(String qserviceId) {
        this.qserviceId = qserviceId;
    }

    public String getQueryBatchNo() {
        return queryBatchNo;
    }

    public void setQueryBatchNo(String queryBatchNo) {
        this.queryBatchNo = queryBatchNo;
    }

    /**
     * Offset is an Integer rather than an int, so an unset offset comes back as null, and callers
     * must handle that before doing arithmetic with it.
     */
    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    /**
     * Limit is likewise null when unset, and nothing here checks that it is positive.
     */
    public Integer getLimit() {
        return limit;
    }

    public void setLimit(Integer limit) {
        this.limit = limit;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }
}
