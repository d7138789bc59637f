/*
 * Derives a numeric key from a device number by dropping its last four characters.
 */
package com.evberia.base.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NumUtils {
	
	private static final Logger logger = LoggerFactory.getLogger(NumUtils.class);

	/**
	 * 根据设备号获取号分段H3分库
	 * @param deviceNumber
	 * @return
	 */
	public static Long getNumH3(String deviceNumber) {
		logger.debug("获取号分段H3分库建开始...");
		logger.debug("deviceNumber = " + deviceNumber);
		// For example, "13812345678" becomes 1381234; fewer than four characters throws
		// StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
		Long numH3 = Long.valueOf(deviceNumber.substring(0, deviceNumber.length() - 4));
		logger.debug("获取号分段H3分库建结果，numH3 = " + numH3);
		return numH3;
	}

}
