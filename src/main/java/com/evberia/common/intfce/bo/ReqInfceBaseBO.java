package com.evberia.common.intfce.bo;

import java.io.Serializable;

/**
 * 接口请求基础信息
 */
public class ReqInfceBaseBO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 请求流水号 */
    private String reqNo;
    /** 号码 */
    private String serialNumberBase;
    /** 卡号 */
    private String iccidBase;
    /** 省份编码 */
    private String provinceCode;
    /** 地市编码 */
    private String cityCode;
    /** 区县编码 */
    private String districtCode;
    /** 部门 */
    private String departId;
    /** 渠道 */
    private String channelId;
    /** 操作员 */
    private String staffId;

    public String getReqNo() {
        return reqNo;
    }

    public void setReqNo(String reqNo) {
        this.reqNo = reqNo;
    }

    public String getSerialNumberBase() {
        return serialNumberBase;
    }

    public void setSerialNumberBase(String serialNumberBase) {
        this.serialNumberBase = serialNumberBase;
    }

    public String getIccidBase() {
        return iccidBase;
    }

    public void setIccidBase(String iccidBase) {
        this.iccidBase = iccidBase;
    }

    public String getProvinceCode() {
        return provinceCode;
    }

    public void setProvinceCode(String provinceCode) {
        this.provinceCode = provinceCode;
    }

    public String getCityCode() {
        return cityCode;
    }

    public void setCityCode(String cityCode) {
        this.cityCode = cityCode;
    }

    public String getDistrictCode() {
        return districtCode;
    }

    public void setDistrictCode(String districtCode) {
        this.districtCode = districtCode;
    }

    public String getDepartId() {
        return departId;
    }

    public void setDepartId(String departId) {
        this.departId = departId;
    }

    public String getChannelId() {
        return channelId;
    }

    public void setChannelId(String channelId) {
        this.channelId = channelId;
    }

    public String getStaffId() {
        return staffId;
    }

    public void setStaffId(String staffId) {
        this.staffId = staffId;
    }
}
