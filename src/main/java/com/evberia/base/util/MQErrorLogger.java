package com.evberia.base.util;

/**
 * 仅作为MQ出错日志的logger名称使用
 *
 */
final class MQErrorLogger {


}
