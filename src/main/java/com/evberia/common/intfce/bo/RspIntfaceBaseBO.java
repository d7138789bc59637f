/*
 * Adds no state to RspInfoBO; respCode and respDesc come from the parent.
 */
package com.evberia.common.intfce.bo;

import com.evberia.function.bo.RspInfoBO;

/**
 * 接口应答基础信息：字段与业务应答基础信息相同
 */
public class RspIntfaceBaseBO extends RspInfoBO {

    private static final long serialVersionUID = 1L;
}
