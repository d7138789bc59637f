/*
 * A producer that stores messages in the cache instead of sending them. send saves topic, tag and
 * body as a MessageInfoBO under a new random key with the LOCALMQ_ prefix, and returns that key as
 * the message ID. sendOneway and sendAsync both go through send, and async callbacks run on the
 * caller's thread. The started flag only tracks start and shutdown; send does not check it.
 */
package com.evberia.base.mq;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.OnExceptionContext;
import com.aliyun.openservices.ons.api.Producer;
import com.aliyun.openservices.ons.api.SendCallback;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.exception.ONSClientException;
import com.evberia.common.bo.MessageInfoBO;
import com.evberia.common.cache.service.CacheService;

import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

/**
 * 本地模式(ons.native=true)的消息生产者：消息以MessageInfoBO存入缓存，键为 LOCALMQ_ 前缀，由NativeMqListener投递
 */
public class NativeOnsProductor implements Producer {

	/** 本地消息在缓存中的键前缀 */
	public static final String LOCAL_MQ_PREFIX = "LOCALMQ_";

	private final CacheService cacheService;

	/**
	 * volatile, so a start or shutdown on one thread is seen by isStarted on another.
	 */
	private volatile boolean started = false;

	public NativeOnsProductor(CacheService cacheService) {
		this.cacheService = cacheService;
	}

	/**
	 * 消息存入缓存，消息ID即缓存键
	 */
	@Override
	public SendResult send(Message message) {
		// The prefix plus a UUID with its hyphens removed (32 hex characters). Stored messages can
		// then be listed by the pattern LOCALMQ_*.
		String key = LOCAL_MQ_PREFIX + UUID.randomUUID().toString().replace("-", "");
		MessageInfoBO msgbo = new MessageInfoBO();
		msgbo.setTopic(message.getTopic());
		msgbo.setTag(message.getTag());
		msgbo.setBody(message.getBody());
		// The ID is also set on the caller's message, so after send returns it matches the cache
		// key.
		message.setMsgID(key);
		// Stored without an expiry, and with consumerStatus left null, which marks the message as
		// not yet consumed.
		cacheService.put(key, msgbo);
		SendResult result = new SendResult();
		result.setMessageId(key);
		result.setTopic(message.getTopic());
		return result;
	}

	@Override
	public void sendOneway(Message message) {
		send(message);
	}

	@Override
	public void sendAsync(Message message, SendCallback sendCallback) {
		try {
			// If send throws, the error goes to onException wrapped in ONSClientException. An
			// exception thrown by onSuccess itself is caught the same way.
			sendCallback.onSuccess(send(message));
		} catch (RuntimeException e) {
			OnExceptionContext context = new OnExceptionContext();
			context.setTopic(message.getTopic());
			// The message ID is still unset if send failed before setMsgID.
			context.setMessageId(message.getMsgID());
			context.setException(new ONSClientException(e));
			sendCallback.onException(context);
		}
	}

	@Override
	public void setCallbackExecutor(ExecutorService callbackExecutor) {
		// 本地模式同步回调
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	@Override
	public boolean isClosed() {
		// Closed just means not started, so a new instance counts as closed until start is called.
		return !started;
	}

	@Override
	public void start() {
		started = true;
	}

	@Override
	public void updateCredential(Properties credentialProperties) {
		// 本地模式无需凭证
	}

	@Override
	public void shutdown() {
		started = false;
	}
}
