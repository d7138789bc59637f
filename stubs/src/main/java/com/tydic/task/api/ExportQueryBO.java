package com.tydic.task.api;

import java.io.Serializable;

/** Stand-in for the task centre's client API type of the same name (not served by any registry). */
public class ExportQueryBO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String queryBatchNo;
    private String qserviceId;
    private String provinceCode;
    private String staffId;
    private String departId;
    private String areaCode;
    private String countyCode;
    private String templateId;

    public String getQueryBatchNo() {
        return queryBatchNo;
    }

    public String getQserviceId() {
        return qserviceId;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public String getStaffId() {
        return staffId;
    }

    public String getDepartId() {
        return departId;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getCountyCode() {
        return countyCode;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String templateId) {
        this.templateId = templateId;
    }

    public static class Builder {
        private final ExportQueryBO bo = new ExportQueryBO();

        public Builder(String queryBatchNo, String qserviceId, String provinceCode, String staffId, String departId) {
            bo.queryBatchNo = queryBatchNo;
            bo.qserviceId = qserviceId;
            bo.provinceCode = provinceCode;
            bo.staffId = staffId;
            bo.departId = departId;
        }

        public Builder setAreaCode(String areaCode) {
            bo.areaCode = areaCode;
            return this;
        }

        public Builder setCountyCode(String countyCode) {
            bo.countyCode = countyCode;
            return this;
        }

        public ExportQueryBO build() {
            return bo;
        }
    }
}
