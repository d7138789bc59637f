/*
 * A CacheService held in a ConcurrentHashMap for tests, with every expiry argument ignored and
 * values left public so tests can inspect them.
 */
package com.evberia.base.mq;

import com.evberia.common.cache.service.CacheService;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/** The application's cache, as a test hands it in: in memory, expiry ignored. */
public class MapCacheService implements CacheService {

    public final Map<String, Object> values = new ConcurrentHashMap<String, Object>();

    @Override
    public void put(String key, Object value) {
        values.put(key, value);
    }

    @Override
    public void put(String key, Object value, int seconds) {
        values.put(key, value);
    }

    @Override
    public <T> T get(String key, Class<T> clazz) {
        // An absent key gives null, and a value of another type makes the cast throw
        // ClassCastException.
        return clazz.cast(values.get(key));
    }

    @Override
    public Set<String> getkeys(String pattern) {
        // A TreeSet returns the matches in sorted order.
        Set<String> keys = new TreeSet<String>();
        for (String key : values.keySet()) {
            // Only "*" is turned into the regex ".*"; the rest of the pattern stays a regex that
            // must match the whole key, so "MQ*" matches "MQ_MSG-1".
            if (key.matches(pattern.replace("*", ".*"))) {
                keys.add(key);
            }
        }
        return keys;
    }

    @Override
    public void delete(String key) {
        values.remove(key);
    }

    @Override
    public synchronized long incrExpireTimeBy(String key, long delta, int seconds) {
        Long count = (Long) values.get(key);
        long now = (count == null ? 0 : count) + delta;
        values.put(key, now);
        return now;
    }
}
