package com.tydic.task.api.filequery.bo;

import java.io.Serializable;

/** Stand-in for the task centre's client API type of the same name (not served by any registry). */
public class FileQueryTaskBO<D> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String sessionId;
    private String qserviceId;
    private String filePath;
    private D daoParam;
    private String provinceCode;
    private String staffId;
    private String areaCode;
    private String countyCode;
    private String userFileName;

    public String getSessionId() {
        return sessionId;
    }

    public String getQserviceId() {
        return qserviceId;
    }

    public String getFilePath() {
        return filePath;
    }

    public D getDaoParam() {
        return daoParam;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public String getStaffId() {
        return staffId;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getCountyCode() {
        return countyCode;
    }

    public String getUserFileName() {
        return userFileName;
    }

    public static class Builder<D> {
        private final FileQueryTaskBO<D> bo = new FileQueryTaskBO<D>();

        public Builder(String sessionId, String qserviceId, String filePath, D daoParam, String provinceCode,
                String staffId) {
            bo.sessionId = sessionId;
            bo.qserviceId = qserviceId;
            bo.filePath = filePath;
            bo.daoParam = daoParam;
            bo.provinceCode = provinceCode;
            bo.staffId = staffId;
        }

        public Builder<D> setAreaCode(String areaCode) {
            bo.areaCode = areaCode;
            return this;
        }

        public Builder<D> setCountyCode(String countyCode) {
            bo.countyCode = countyCode;
            return this;
        }

        public Builder<D> setUserFileName(String userFileName) {
            bo.userFileName = userFileName;
            return this;
        }

        public FileQueryTaskBO<D> build() {
            return bo;
        }
    }
}
