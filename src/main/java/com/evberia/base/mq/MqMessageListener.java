/*
 * Consumes ONS messages at most once per message ID. A cache entry keyed by a prefix plus the
 * message ID records success or failure, and a message already marked successful is committed
 * without running the consumer. Otherwise the body is deserialized and passed to the consumer with
 * the message tag, and the success mark is written before the commit. Any Throwable marks failure
 * and asks for redelivery. The TraceId ThreadLocal is removed after every message, so no value
 * carries over to the next message on that thread.
 */
package com.evberia.base.mq;

import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.ConsumeContext;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.MessageListener;
import com.evberia.base.util.LogUtils;
import com.evberia.base.util.SerializeUtils;
import com.evberia.common.cache.service.CacheService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ONS消息监听：反序列化消息体并交给MqCunsumer处理，失败时要求重新消费；
 * 消费状态按消息ID记入缓存，已消费成功的消息再次投递时直接提交
 */
public class MqMessageListener implements MessageListener {

	private static final Logger log = LoggerFactory.getLogger(MqMessageListener.class);

	/** 消费线程当前消息的TraceId */
	public static final ThreadLocal<String> traceIds = new ThreadLocal<String>();

	private CacheService cacheService;

	private MqCunsumer consumer;

	private String tag;

	public MqMessageListener(CacheService cacheService, MqCunsumer consumer, String tag) {
		this.cacheService = cacheService;
		this.consumer = consumer;
		this.tag = tag;
	}

	@Override
	public Action consume(Message message, ConsumeContext context) {
		String[] infos = null;
		String key = MqConstants.MQ_PREFIX + message.getMsgID();
		// MQ_EXPIRE is divided by 1000, so it is treated as milliseconds and the cache receives
		// seconds.
		int expire = (int) (MqConstants.MQ_EXPIRE / 1000);
		try {
			// A failure mark does not block a retry; only the success status skips consumption.
			if (MqConstants.CONSUMER_STATUS_SUCCESS.equals(cacheService.get(key, Integer.class))) {
				log.info("消息已消费成功，不再重复消费！订阅tag=" + tag + " msgId=" + message.getMsgID());
				return Action.CommitMessage;
			}
			Object body = SerializeUtils.deserialize(message.getBody());
			infos = LogUtils.printMQConsumerStartLog(message, consumer, body);
			consumer.execute(message.getTag(), body);
			// If this put throws, the catch records failure and asks for redelivery, so execute
			// can run again for a message it already handled.
			cacheService.put(key, MqConstants.CONSUMER_STATUS_SUCCESS, expire);
			LogUtils.printMQConsumerEndLog(infos);
			return Action.CommitMessage;
		} catch (Throwable e) {
			cacheService.put(key, MqConstants.CONSUMER_STATUS_FAILURE, expire);
			log.error("消息消费失败，稍后重新消费！订阅tag=" + tag + " msgId=" + message.getMsgID(), e);
			// infos is null when the failure came before the start log, for example during
			// deserialization.
			if (infos != null) {
				LogUtils.printMQConsumerErrorLog(infos, e);
			}
			return Action.ReconsumeLater;
		} finally {
			traceIds.remove();
		}
	}
}
