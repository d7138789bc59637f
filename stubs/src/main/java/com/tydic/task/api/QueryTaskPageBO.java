package com.tydic.task.api;

import java.io.Serializable;

/** Stand-in for the task centre's client API type of the same name (not served by any registry). */
public class QueryTaskPageBO<R> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String qserviceId;
    private String queryBatchNo;
    private Class<R> resultType;
    private Integer offset;
    private Integer limit;
    private transient BatchQueryCustomResultHandelService batchQueryCustomResultHandelService;

    public String getQserviceId() {
        return qserviceId;
    }

    public String getQueryBatchNo() {
        return queryBatchNo;
    }

    public Class<R> getResultType() {
        return resultType;
    }

    public Integer getOffset() {
        return offset;
    }

    public Integer getLimit() {
        return limit;
    }

    public BatchQueryCustomResultHandelService getBatchQueryCustomResultHandelService() {
        return batchQueryCustomResultHandelService;
    }

    public static class Builder<R> {
        private final QueryTaskPageBO<R> bo = new QueryTaskPageBO<R>();

        public Builder(String qserviceId, String queryBatchNo, Class<R> resultType) {
            bo.qserviceId = qserviceId;
            bo.queryBatchNo = queryBatchNo;
            bo.resultType = resultType;
        }

        public Builder<R> setOffset(Integer offset) {
            bo.offset = offset;
            return this;
        }

        public Builder<R> setLimit(Integer limit) {
            bo.limit = limit;
            return this;
        }

        public Builder<R> setBatchQueryCustomResultHandelService(BatchQueryCustomResultHandelService service) {
            bo.batchQueryCustomResultHandelService = service;
            return this;
        }

        public QueryTaskPageBO<R> build() {
            return bo;
        }
    }
}
