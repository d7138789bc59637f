/*
 * Spring factory bean that looks up one named cache from an injected CacheManager and exposes it
 * as a Cache bean. The manager must be set through setEhCacheManager before getObject is called.
 */
package com.evberia.base.cache.ehcache;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;

public class EHCache implements FactoryBean<Cache> {
    /**
     * The no-argument constructor keeps this name, and the string constructor replaces it.
     */
    private String cacheName="mqEhcache";
    public EHCache(String cacheName) {
        this.cacheName = cacheName;
    }
    public EHCache() { }

    private CacheManager ehCacheManager;

    public CacheManager getEhCacheManager() {
        return ehCacheManager;
    }

    public void setEhCacheManager(CacheManager ehCacheManager) {
        this.ehCacheManager = ehCacheManager;
    }


    @Override
    public Cache getObject() throws Exception {
        // Because isSingleton returns true, Spring keeps the first result rather than calling this
        // again.
        return ehCacheManager.getCache(cacheName);
    }

    @Override
    public Class<?> getObjectType() {
        return Cache.class;
    }

    @Override
    public boolean isSingleton() {
        return true;
    }
}
