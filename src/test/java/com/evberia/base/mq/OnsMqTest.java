/*
 * Runs the application's ONS messaging against a RocketMQ name server and broker started in the
 * test process, with their store under target. The first test wires the beans through
 * MqTestContext, sends plain and transactional messages, and checks delivery, trace ids on the
 * log, the cache status, the rollback of a failed local call and an excluded consumer. The second
 * test drives MqMessageListener directly, without a broker. It checks that a message id already
 * consumed is committed again without running execute, while a failing consumer returns
 * ReconsumeLater each time and is logged.
 */
package com.evberia.base.mq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Message;
import com.evberia.base.mq.MqTestContext.LocalService;
import com.evberia.base.mq.MqTestContext.QueueConsumer;
import com.evberia.base.util.SerializeUtils;
import com.evberia.common.exception.ResourceException;
import com.taobao.eagleeye.EagleEye;

import java.io.File;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.broker.BrokerController;
import org.apache.rocketmq.common.BrokerConfig;
import org.apache.rocketmq.common.MQVersion;
import org.apache.rocketmq.common.namesrv.NamesrvConfig;
import org.apache.rocketmq.namesrv.NamesrvController;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyServerConfig;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.apache.rocketmq.store.config.MessageStoreConfig;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.GenericApplicationContext;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/** ONS through the ons-client against Apache RocketMQ's name server and broker, in-process on 127.0.0.1. */
public class OnsMqTest {

    /** a free port whose neighbours the broker also takes (port - 2 for its fast channel, port + 1 for HA) are free */
    private static int freePort() throws Exception {
        // Each round takes a port from the system, then briefly binds port - 2 and port + 1 as
        // well; e.g. 40000 is used only if 39998 and 40001 also bind, else a new port is tried.
        while (true) {
            int port;
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            try (ServerSocket fast = new ServerSocket(port - 2); ServerSocket ha = new ServerSocket(port + 1)) {
                return port;
            } catch (java.io.IOException taken) {
                // try another
            }
        }
    }

    private static String startRocketMq() throws Exception {
        // The remoting version property is set before any controller is created.
        System.setProperty(RemotingCommand.REMOTING_VERSION_KEY, String.valueOf(MQVersion.CURRENT_VERSION));
        // A new folder per run, named by nanoTime, so runs never share a store.
        File store = new File("target/rocketmq-" + System.nanoTime());
        NamesrvConfig namesrvConfig = new NamesrvConfig();
        namesrvConfig.setKvConfigPath(new File(store, "kvConfig.json").getAbsolutePath());
        namesrvConfig.setConfigStorePath(new File(store, "namesrv.properties").getAbsolutePath());
        NettyServerConfig namesrvNetty = new NettyServerConfig();
        namesrvNetty.setListenPort(freePort());
        NamesrvController namesrv = new NamesrvController(namesrvConfig, namesrvNetty);
        namesrv.initialize();
        namesrv.start();
        String namesrvAddr = "127.0.0.1:" + namesrvNetty.getListenPort();

        BrokerConfig brokerConfig = new BrokerConfig();
        brokerConfig.setBrokerName("test-broker");
        brokerConfig.setBrokerIP1("127.0.0.1");
        brokerConfig.setNamesrvAddr(namesrvAddr);
        brokerConfig.setAutoCreateTopicEnable(true);
        brokerConfig.setAutoCreateSubscriptionGroup(true);
        NettyServerConfig brokerNetty = new NettyServerConfig();
        brokerNetty.setListenPort(freePort());
        MessageStoreConfig storeConfig = new MessageStoreConfig();
        storeConfig.setStorePathRootDir(store.getAbsolutePath());
        storeConfig.setStorePathCommitLog(new File(store, "commitlog").getAbsolutePath());
        // Small mapped file sizes (8 MiB for the commit log) keep the store created on disk small.
        storeConfig.setMappedFileSizeCommitLog(8 * 1024 * 1024);
        storeConfig.setMappedFileSizeConsumeQueue(60000);
        storeConfig.setMaxHashSlotNum(1000);
        storeConfig.setMaxIndexNum(4000);
        BrokerController broker = new BrokerController(brokerConfig, brokerNetty, new NettyClientConfig(), storeConfig);
        assertTrue(broker.initialize());
        broker.start();
        // Waits up to 300 × 100 ms = 30 s until the name server holds route data for TBW102, which
        // shows the broker has registered.
        for (int i = 0; i < 300 && namesrv.getRouteInfoManager().pickupTopicRouteData("TBW102") == null; i++) {
            Thread.sleep(100);
        }
        assertTrue("the broker registered", namesrv.getRouteInfoManager().pickupTopicRouteData("TBW102") != null);
        return namesrvAddr;
    }

    @Test
    public void sendSendInATransactionAndConsume() throws Exception {
        Properties props = new Properties();
        props.setProperty("ons.AccessKey", "test-access-key");
        props.setProperty("ons.SecretKey", "test-secret-key");
        // The address is that of the name server just started.
        props.setProperty("mq.NAMESRV_ADDR", startRocketMq());
        props.setProperty("ORDER_PID", "PID_ORDER");
        props.setProperty("ORDER_TOPIC", "T_ORDER");
        props.setProperty("ORDER_CID", "CID_ORDER");
        props.setProperty("SKIP_CID", "CID_SKIP");
        // SKIP_CID is listed here, and the last assertion checks that the consumer with that id
        // never receives a message.
        props.setProperty("INTERFACE_MQ_CONSUMER", "SKIP_CID");
        MapCacheService cache = new MapCacheService();
        QueueConsumer consumer = new QueueConsumer("ORDER_CID", "ORDER_TOPIC", "*");
        QueueConsumer skipped = new QueueConsumer("SKIP_CID", "ORDER_TOPIC", "*");
        LocalService service = new LocalService();
        GenericApplicationContext context = MqTestContext.prepare(props, cache, consumer, skipped, service);
        // Registered after prepare and before refresh, so it exists when the context creates its
        // beans.
        ProjectNameUtils project = new ProjectNameUtils();
        project.setNeed(true);
        context.registerBean("isIntfaceProject", ProjectNameUtils.class, () -> project);
        context.refresh();

        ListAppender<ILoggingEvent> mqLines = new ListAppender<ILoggingEvent>();
        mqLines.start();
        ((Logger) LoggerFactory.getLogger("com.evberia.base.util.MQLogger")).addAppender(mqLines);
        EagleEye.startTrace("trace-ons");
        MqProducer.sendMsg("ORDER_TOPIC", "plain", "body-1");
        EagleEye.endTrace();
        // The first delivery gets the longest wait, 90 s, as it also covers the client connecting
        // to the fresh broker.
        assertEquals("plain:body-1", consumer.received.poll(90, TimeUnit.SECONDS));
        // the producer's line, then the consumer's start line, both with the trace id the message carried
        assertTrue(mqLines.list.get(0).getFormattedMessage().startsWith("trace-ons||" + MqProducer.class.getName()));
        assertTrue(mqLines.list.get(1).getFormattedMessage().startsWith("trace-ons||" + QueueConsumer.class.getName()));
        // service.save("arg-2") runs as part of the send, so "arg-2" is saved, the message
        // arrives, and the cache holds a send status of success.
        MqTransactionProducer.sendMsg(service, "save", "arg-2", "ORDER_TOPIC", "tran", "key-2", "body-2");
        assertEquals(Arrays.asList("arg-2"), service.saved);
        assertEquals("tran:body-2", consumer.received.poll(60, TimeUnit.SECONDS));
        assertTrue(cache.values.containsValue(MqConstants.PRODUCT_SEND_STATUS_SUCCESS));

        try {
            // For "bad" the local save throws, and the same ResourceException instance must reach
            // the caller.
            MqTransactionProducer.sendMsg(service, "save", "bad", "ORDER_TOPIC", "tran", "body-3");
            fail("the local transaction's exception is thrown");
        } catch (ResourceException e) {
            assertSame(service.thrown, e);
        }
        MqProducer.sendMsg("ORDER_TOPIC", "plain", "body-4");
        // body-4 is the next message to arrive, so body-3 from the failed transaction was never
        // delivered; the poll after it confirms nothing else follows.
        assertEquals("the rolled back message never arrives", "plain:body-4", consumer.received.poll(60, TimeUnit.SECONDS));
        assertNull(consumer.received.poll(2, TimeUnit.SECONDS));
        assertNull("an excluded consumer is not started", skipped.received.poll(1, TimeUnit.SECONDS));
    }

    /** the same message delivered twice: once consumed, it is committed without running execute again; a failed one runs again */
    @Test
    public void redelivery() throws Exception {
        MapCacheService cache = new MapCacheService();
        QueueConsumer consumer = new QueueConsumer("ORDER_CID", "ORDER_TOPIC", "*");
        QueueConsumer failing = new QueueConsumer("ORDER_CID", "ORDER_TOPIC", "*") {
            @Override
            public void execute(String tag, Object msg) {
                super.execute(tag, msg);
                throw new ResourceException("B001", "busy");
            }
        };
        // The body is serialized with SerializeUtils, and a message id is set because the
        // listener's cache entries are keyed by it.
        Message message = new Message("T_ORDER", "plain", SerializeUtils.serialize("body-1"));
        message.setMsgID("MSG-1");
        MqMessageListener listener = new MqMessageListener(cache, consumer, "*");
        assertEquals(Action.CommitMessage, listener.consume(message, new ConsumeContext()));
        // The second consume of MSG-1 is committed without running execute again, so only one
        // entry is queued.
        assertEquals(Action.CommitMessage, listener.consume(message, new ConsumeContext()));
        assertEquals("executed once", 1, consumer.received.size());

        // The same Message object is reused under a new id, so its cache entry starts empty.
        message.setMsgID("MSG-2");
        MqMessageListener failingListener = new MqMessageListener(cache, failing, "*");
        ListAppender<ILoggingEvent> errors = new ListAppender<ILoggingEvent>();
        errors.start();
        ((Logger) LoggerFactory.getLogger("com.evberia.base.util.MQErrorLogger")).addAppender(errors);
        assertEquals(Action.ReconsumeLater, failingListener.consume(message, new ConsumeContext()));
        assertEquals(Action.ReconsumeLater, failingListener.consume(message, new ConsumeContext()));
        // Both failures appear on MQErrorLogger, and execute ran each time because a failed
        // message is not treated as consumed.
        assertEquals("each failure is on the error log", 2, errors.list.size());
        assertEquals("a failed message runs again", 2, failing.received.size());
        // The cache keys are MQ_PREFIX plus the message id, holding the success status for MSG-1
        // and the failure status for MSG-2.
        assertEquals(MqConstants.CONSUMER_STATUS_SUCCESS, cache.values.get(MqConstants.MQ_PREFIX + "MSG-1"));
        assertEquals(MqConstants.CONSUMER_STATUS_FAILURE, cache.values.get(MqConstants.MQ_PREFIX + "MSG-2"));
    }
}
