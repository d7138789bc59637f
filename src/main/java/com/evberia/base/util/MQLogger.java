package com.evberia.base.util;

/**
 * 仅作为MQ日志的logger名称使用
 *
 */
final class MQLogger {


}
