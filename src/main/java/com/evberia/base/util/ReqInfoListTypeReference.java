/*
 * Jackson type token for List<ReqInfoBO>, keeping the element type at runtime.
 */
package com.evberia.base.util;

import com.evberia.function.bo.ReqInfoBO;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

class ReqInfoListTypeReference extends TypeReference<List<ReqInfoBO>>{

}
