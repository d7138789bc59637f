package com.evberia.base.util;

/**
 * 仅作为AOP日志的logger名称使用
 *
 */
final class AOPLogger {


}
