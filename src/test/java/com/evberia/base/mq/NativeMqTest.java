package com.evberia.base.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evberia.base.mq.MqTestContext.LocalService;
import com.evberia.base.mq.MqTestContext.QueueConsumer;
import com.evberia.common.bo.MessageInfoBO;
import com.evberia.common.exception.ResourceException;

import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.context.support.GenericApplicationContext;

public class NativeMqTest {

    @Test
    public void localModeThroughTheCache() throws Exception {
        Properties props = new Properties();
        // Local mode: messages go through the cache, with no broker.
        props.setProperty("ons.native", "true");
        props.setProperty("NATIVE_PID", "PID_NATIVE");
        props.setProperty("NATIVE_TOPIC", "T_NATIVE");
        props.setProperty("LONELY_PID", "PID_LONELY");
        props.setProperty("LONELY_TOPIC", "T_LONELY");
        MapCacheService cache = new MapCacheService();
        // Topics are given by property key; "NATIVE_TOPIC" resolves to T_NATIVE.
        QueueConsumer consumer = new QueueConsumer("NATIVE_CID", "NATIVE_TOPIC", "*");
        LocalService service = new LocalService();
        GenericApplicationContext context = MqTestContext.start(props, cache, consumer, service);

        MqProducer.sendMsg("NATIVE_TOPIC", "plain", "body-1");
        assertEquals("plain:body-1", consumer.received.poll(10, TimeUnit.SECONDS));
        MqTransactionProducer.sendMsg(service, "save", "arg-2", "NATIVE_TOPIC", "tran", "body-2");
        assertEquals(Arrays.asList("arg-2"), service.saved);
        assertEquals("tran:body-2", consumer.received.poll(10, TimeUnit.SECONDS));
        // Waits up to 5 s (50 × 100 ms) for the delivered messages' LOCALMQ_ entries to be
        // removed.
        for (int i = 0; i < 50 && !cache.getkeys("LOCALMQ_*").isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(cache.getkeys("LOCALMQ_*").isEmpty());

        // the local transaction refuses: nothing is stored and its exception reaches the sender
        try {
            // The variant that also takes a message key.
            MqTransactionProducer.sendMsg(service, "save", "bad", "NATIVE_TOPIC", "tran", "key-3", "body-3");
            fail("the local transaction's exception is thrown");
        } catch (ResourceException e) {
            assertSame(service.thrown, e);
        }
        assertTrue(cache.getkeys("LOCALMQ_*").isEmpty());

        // a topic nobody consumes: the message waits in the cache for a later consumer
        MqProducer.sendMsg("LONELY_TOPIC", "plain", "body-4");
        // Gives any dispatch time to happen; afterwards exactly one entry must wait, with no
        // consumer status.
        Thread.sleep(1500);
        assertEquals(1, cache.getkeys("LOCALMQ_*").size());
        MessageInfoBO waiting = cache.get(cache.getkeys("LOCALMQ_*").iterator().next(), MessageInfoBO.class);
        assertNull(waiting.getConsumerStatus());
        assertEquals("T_LONELY", waiting.getTopic());
        // A message for another topic never reaches this consumer.
        assertNull(consumer.received.poll(100, TimeUnit.MILLISECONDS));
        context.close();
    }
}
