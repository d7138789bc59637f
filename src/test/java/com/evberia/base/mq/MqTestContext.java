/*
 * Builds a Spring context for the messaging tests by registering a cache, a Properties bean, a
 * transaction checker and any test beans, then loading the bean definitions from
 * classpath:mq-context.xml. prepare leaves the context unrefreshed so a test can register more
 * beans before refresh; start does both steps. The nested classes are beans a test hands in: a
 * consumer that queues each message, and a local service whose save method the transactional send
 * runs.
 */
package com.evberia.base.mq;

import com.aliyun.openservices.ons.api.transaction.LocalTransactionChecker;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;
import com.evberia.common.bo.MqSubScribeSingleBO;
import com.evberia.common.cache.service.CacheService;
import com.evberia.common.exception.ResourceException;

import java.beans.Introspector;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.GenericApplicationContext;

/** The messaging beans wired as an application wires them (mq-context.xml), with the parts the application hands in. */
public class MqTestContext {

    /**
     * Refreshing creates the beans, including those defined in mq-context.xml.
     */
    public static GenericApplicationContext start(Properties props, CacheService cache, Object... beans) {
        GenericApplicationContext context = prepare(props, cache, beans);
        context.refresh();
        return context;
    }

    @SuppressWarnings("unchecked")
    public static GenericApplicationContext prepare(Properties props, CacheService cache, Object... beans) {
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean("cacheService", CacheService.class, () -> cache);
        context.registerBean("propertyConfigurer", Properties.class, () -> props);
        // Every transaction check answers CommitTransaction, whatever the message.
        context.registerBean("localTransactionChecker", LocalTransactionChecker.class,
                () -> msg -> TransactionStatus.CommitTransaction);
        for (Object bean : beans) {
            // The bean name is the decapitalized simple class name, so a QueueConsumer is
            // "queueConsumer"; a second bean of the same class gets its hash code appended to keep
            // the names distinct.
            String name = Introspector.decapitalize(bean.getClass().getSimpleName());
            context.registerBean(context.containsBean(name) ? name + bean.hashCode() : name, (Class<Object>) bean.getClass(),
                    () -> bean);
        }
        // The XML is read after the beans above are registered and before any refresh.
        new XmlBeanDefinitionReader(context).loadBeanDefinitions("classpath:mq-context.xml");
        return context;
    }

    /** An MqCunsumer that queues what it receives as "tag:body". */
    public static class QueueConsumer implements MqCunsumer {
        /**
         * A thread-safe queue, so the test thread can poll with a timeout while the consumer adds
         * from the client's threads.
         */
        public final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
        private final MqSubScribeSingleBO subscription = new MqSubScribeSingleBO();

        public QueueConsumer(String consumerId, String topic, String tag) {
            subscription.setConsumerId(consumerId);
            subscription.setTopic(topic);
            subscription.setTag(tag);
        }

        @Override
        public MqSubScribeSingleBO subscribe() {
            return subscription;
        }

        @Override
        public void execute(String tag, Object msg) {
            // Kept as "tag:body", e.g. "plain:body-1", so one string comparison checks both tag
            // and body.
            received.add(tag + ":" + msg);
        }
    }

    /** A local business method for transactional sends: refuses "bad" with a ResourceException. */
    public static class LocalService {
        public final List<String> saved = new ArrayList<String>();
        /**
         * Holds the exception last thrown so a test can check that the very same instance reached
         * it.
         */
        public ResourceException thrown;

        public void save(String arg) {
            if ("bad".equals(arg)) {
                thrown = new ResourceException("B001", "bad order");
                throw thrown;
            }
            saved.add(arg);
        }
    }
}
