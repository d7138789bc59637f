/*
 * Declares one lookup: a name from the database for an id and paraType.
 */
package com.evberia.translate;

/**
 * 转译服务：按id从数据库查询名称，由应用提供实现
 */
public interface TranslationService {

    String selectNameFromDb(String id, String paraType);
}
