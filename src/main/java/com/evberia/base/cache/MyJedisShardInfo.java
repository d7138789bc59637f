/*
 * A Jedis shard descriptor built from a host alone, with connection and socket read timeouts set
 * right after construction.
 */
package com.evberia.base.cache;

import redis.clients.jedis.JedisShardInfo;

public class MyJedisShardInfo extends JedisShardInfo {
    public MyJedisShardInfo(String host, int connectionTimeout, int soTimeout) {
        super(host);
        setConnectionTimeout(connectionTimeout);
        setSoTimeout(soTimeout);
    }
}
