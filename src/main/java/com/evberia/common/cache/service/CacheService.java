package com.evberia.common.cache.service;

import java.util.Set;

/**
 * 缓存服务，由应用提供实现（bean "cacheService"）
 */
public interface CacheService {

    void put(String key, Object value);

    /**
     * @param seconds 有效期（秒）
     */
    void put(String key, Object value, int seconds);

    <T> T get(String key, Class<T> clazz);

    /**
     * @param pattern 键的匹配模式，如 LOCALMQ_*
     */
    Set<String> getkeys(String pattern);

    void delete(String key);

    /**
     * 计数加delta并设置有效期
     * @return 加后的计数
     */
    long incrExpireTimeBy(String key, long delta, int seconds);
}
