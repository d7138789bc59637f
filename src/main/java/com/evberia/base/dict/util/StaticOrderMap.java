/*
 * A LinkedHashMap that keeps insertion order; getValues copies its values into a new list in that
 * same order.
 */
package com.evberia.base.dict.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 保持插入（查询）顺序的字典Map
 */
public class StaticOrderMap extends LinkedHashMap {

	/**
	 * @return 按插入顺序排列的值
	 */
	public List getValues() {
		return new ArrayList(values());
	}
}
