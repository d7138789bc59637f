package com.evberia.base.util;

/**
 * 仅作为业务日志的logger名称使用
 *
 */
final class BusiLogger {


}
