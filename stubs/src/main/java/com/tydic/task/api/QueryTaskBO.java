package com.tydic.task.api;

import java.io.Serializable;
import java.util.List;

/** Stand-in for the task centre's client API type of the same name (not served by any registry). */
public class QueryTaskBO<D> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sessionId;
    private String qserviceId;
    private D daoParam;
    private List<Long> subtreasuryList;

    public String getSessionId() {
        return sessionId;
    }

    public String getQserviceId() {
        return qserviceId;
    }

    public D getDaoParam() {
        return daoParam;
    }

    public List<Long> getSubtreasuryList() {
        return subtreasuryList;
    }

    public static class Builder<D> {
        private final QueryTaskBO<D> bo = new QueryTaskBO<D>();

        public Builder(String sessionId, String qserviceId, D daoParam, List<Long> subtreasuryList) {
            bo.sessionId = sessionId;
            bo.qserviceId = qserviceId;
            bo.daoParam = daoParam;
            bo.subtreasuryList = subtreasuryList;
        }

        public QueryTaskBO<D> build() {
            return bo;
        }
    }
}
