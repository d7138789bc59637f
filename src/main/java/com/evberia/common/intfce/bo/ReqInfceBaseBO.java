/*
 * Adds no state to ReqInfoBO, so both serialise with the same fields.
 */
package com.evberia.common.intfce.bo;

import com.evberia.function.bo.ReqInfoBO;

/**
 * 接口请求基础信息：字段与业务请求基础信息相同
 */
public class ReqInfceBaseBO extends ReqInfoBO {

    private static final long serialVersionUID = 1L;
}
