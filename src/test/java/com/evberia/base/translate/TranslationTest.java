/*
 * Checks TranslationManage's lookup order against a real Redis started as a child process. An id
 * is looked up in the caller's map, then in Redis under prefix:paraType:id, and only then through
 * the TranslationService of the config bean. A counting lambda service shows how often the service
 * is asked, and the ids "boom" and "none" give a failing and an empty lookup. The config is found
 * by bean name through a Spring context with ApplicationContextUtil, while the manager's own
 * configs map stays empty.
 */
package com.evberia.base.translate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evberia.base.dict.util.ApplicationContextUtil;
import com.evberia.translate.TranslationService;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.data.redis.connection.RedisStandaloneConfiguration;
import org.springframework.data.redis.connection.jedis.JedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

public class TranslationTest {

    /** Debian's redis-server on a free port of 127.0.0.1, nothing saved */
    private static Process startRedis(int port) throws Exception {
        Process redis = new ProcessBuilder("redis-server", "--port", String.valueOf(port), "--bind", "127.0.0.1",
                "--save", "", "--appendonly", "no").redirectErrorStream(true).start();
        // Up to 100 tries 100 ms apart, about ten seconds, before giving up.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                // A successful connect means the server accepts connections; the socket is closed
                // at once.
                return redis;
            } catch (java.io.IOException notYet) {
                Thread.sleep(100);
            }
        }
        redis.destroy();
        throw new IllegalStateException("redis-server did not start");
    }

    @Test
    public void translateIdToName() throws Exception {
        int port;
        // Takes a free port number from the system and releases it for Redis.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process redis = startRedis(port);
        JedisConnectionFactory factory = new JedisConnectionFactory(new RedisStandaloneConfiguration("127.0.0.1", port));
        // Initialises the factory; it must run before the template opens connections.
        factory.afterPropertiesSet();
        try {
            AtomicInteger asked = new AtomicInteger();
            TranslationService service = (id, paraType) -> {
                asked.incrementAndGet();
                if ("boom".equals(id)) {
                    throw new IllegalStateException("db down");
                }
                // For "none" the service returns null, which the manager turns into "".
                return "none".equals(id) ? null : paraType + " name of " + id;
            };
            TranslationConfig config = new TranslationConfig();
            config.setParaType("STAFF");
            config.setPrefix("tr");
            // The key's remaining life is checked below to be above 0 and at most 300 seconds.
            config.setRedisTimeOut(5);
            config.setTranslationService(service);
            GenericApplicationContext context = new GenericApplicationContext();
            context.registerBean("staff", TranslationConfig.class, () -> config);
            context.registerBean(ApplicationContextUtil.class);
            context.refresh();

            StringRedisTemplate redisTemplate = new StringRedisTemplate(factory);
            TranslationManage manage = new TranslationManage();
            manage.setRedisTemplate(redisTemplate);
            manage.setTranslationConfigs(new HashMap<String, TranslationConfig>());
            Map<String, String> tranMap = new HashMap<String, String>();

            assertEquals("STAFF name of 1", manage.translateIdToName("staff", "1", tranMap));
            assertEquals("STAFF name of 2", manage.translateIdToName("staff", "2", tranMap));
            // Two distinct ids, two service calls.
            assertEquals(2, asked.get());
            assertEquals("STAFF name of 1", redisTemplate.opsForValue().get("tr:STAFF:1"));
            long ttl = redisTemplate.getExpire("tr:STAFF:1");
            assertTrue(String.valueOf(ttl), ttl > 0 && ttl <= 300);
            // The map is keyed like Redis, by the full prefixed key.
            assertEquals("STAFF name of 1", tranMap.get("tr:STAFF:1"));

            // later calls: from the map, then from Redis, without asking the service
            assertEquals("STAFF name of 1", manage.translateIdToName("staff", "1", tranMap));
            // A fresh map forces a Redis read; the counter still at 2 shows the service was
            // skipped.
            assertEquals("STAFF name of 2", manage.translateIdToName("staff", "2", new HashMap<String, String>()));
            assertEquals(2, asked.get());

            assertEquals("", manage.translateIdToName("staff", "boom", tranMap));
            assertEquals("", manage.translateIdToName("staff", "none", tranMap));
            assertEquals("a failed lookup is not kept", null, redisTemplate.opsForValue().get("tr:STAFF:boom"));
            assertEquals("", manage.translateIdToName("staff", "boom", new HashMap<String, String>()));
            // 5 = 2 + boom + none + boom again; the second boom, with a fresh map, reaches the
            // service because nothing was kept for it.
            assertEquals(5, asked.get());
            assertEquals("a type that names no bean", "", manage.translateIdToName("dept", "1", tranMap));
            context.close();
        } finally {
            factory.destroy();
            redis.destroy();
        }
    }
}
