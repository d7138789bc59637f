/*
 * Checks several small helpers in one test. The cache factory returns the named cache from the
 * Spring cache manager, or 'mqEhcache' when built without a name. The shard info keeps its connect
 * and socket timeouts apart, and getNumH3 keeps the first seven digits as a Long. The staff id
 * helpers add or strip only a two-character prefix, and DictRecord reads both absent attributes
 * and the text 'null' as empty.
 */
package com.evberia.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.evberia.base.cache.MyJedisShardInfo;
import com.evberia.base.cache.ehcache.EHCache;
import com.evberia.base.dict.DictRecord;
import com.evberia.base.util.NumUtils;
import com.evberia.base.util.StaffUtils;

import org.junit.Test;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;

public class HelpersTest {

    @Test
    public void smallHelpers() throws Exception {
        ConcurrentMapCacheManager manager = new ConcurrentMapCacheManager("mqEhcache", "other");
        EHCache factory = new EHCache("other");
        factory.setEhCacheManager(manager);
        assertSame(manager.getCache("other"), factory.getObject());
        EHCache byDefault = new EHCache();
        byDefault.setEhCacheManager(manager);
        assertSame(manager.getCache("mqEhcache"), byDefault.getObject());

        MyJedisShardInfo shard = new MyJedisShardInfo("127.0.0.1", 1500, 2500);
        assertEquals(1500, shard.getConnectionTimeout());
        assertEquals(2500, shard.getSoTimeout());

        assertEquals(Long.valueOf(1860123L), NumUtils.getNumH3("18601234567"));

        assertEquals("11_staff01", StaffUtils.getOldStaffId("11", "staff01"));
        assertNull(StaffUtils.getOldStaffId("", "staff01"));
        assertEquals("staff01", StaffUtils.splitStaffId("11_staff01"));
        // '111_' is not a two-character prefix, so the id comes back whole.
        assertEquals("111_staff01", StaffUtils.splitStaffId("111_staff01"));
        assertNull(StaffUtils.splitStaffId(" "));

        DictRecord record = new DictRecord("SEX");
        record.setAttribute("NAME", "男");
        record.setAttribute("REMARK", "null");
        assertEquals("男", record.getAttribute("NAME"));
        assertEquals("", record.getAttribute("REMARK"));
        assertEquals("", record.getAttribute("MISSING"));
    }
}
