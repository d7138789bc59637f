package com.evberia.base.util;

/**
 * 泛型基类，子类以类型参数声明所处理的数据类型
 */
abstract class A<T> {

}
