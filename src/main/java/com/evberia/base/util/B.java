package com.evberia.base.util;

import com.evberia.function.bo.ReqInfoBO;

import java.util.List;

class B extends A<List<ReqInfoBO>>{

}
