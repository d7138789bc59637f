package com.evberia.base.util;

/**
 * XML管理工具类，LogUtils借用其类加载器读取env.properties
 */
public class XmlManageDom4jUtils {

}
