/*
 * Polls the cache about every 600 ms for messages stored under the local-queue prefix. Each
 * unclaimed message is handed to the consumer registered for its topic, and the cache entry is
 * deleted afterwards.
 */
package com.evberia.base.mq;

import com.evberia.base.util.SerializeUtils;
import com.evberia.common.bo.MessageInfoBO;
import com.evberia.common.cache.service.CacheService;
import com.evberia.common.exception.ResourceException;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NativeMqListener extends Thread {

	private static final Logger log = LoggerFactory.getLogger(NativeMqListener.class);

	public static Map<String, MqCunsumer> nativeTopics = null;

	private CacheService cacheService;

	public NativeMqListener(CacheService cacheService) {
		this.cacheService = cacheService;
	}

	@Override
	public void run() {
		do {
			try {
				doBusi();
			} catch (Exception e) {
				log.error("本地消费者模式下出现异常了！请检查错误！", e);
			}
			try {
				Thread.sleep(600L);
			} catch (InterruptedException e) {
				log.error("线程sleep异常！", e);
				// An interrupt during the sleep ends the polling thread for good.
				return;
			}
		} while (true);
	}

	private void doBusi() {
		MqCunsumer mqc;
		String topic;
		Set<String> keys = cacheService.getkeys(NativeOnsProductor.LOCAL_MQ_PREFIX + "*");
		for (String key : keys) {
			MessageInfoBO msgbo = cacheService.get(key, MessageInfoBO.class);
			// Only entries with no status are taken. Setting the status before consuming makes
			// later polls skip this message.
			if (msgbo != null && msgbo.getConsumerStatus() == null) {
				msgbo.setConsumerStatus(MqConstants.CONSUMER_STATUS_UPDATE);
				cacheService.put(key, msgbo);
				topic = msgbo.getTopic();
				if (nativeTopics == null)
					nativeTopics = MqCunsumerSubscribe.nativeTopics;
				mqc = nativeTopics.get(topic);
				if (mqc == null) {
					// With no consumer for the topic, the status is reset so a later poll picks
					// the message up again.
					msgbo.setConsumerStatus(null);
					cacheService.put(key, msgbo);
					continue;
				}
				try {
					mqc.execute(msgbo.getTag(), SerializeUtils.deserialize(msgbo.getBody()));
				} catch (ResourceException e) {
					log.error("业务执行失败！消息消费失败！请检查错误", e);
				} catch (Exception e) {
					log.error("系统异常!消息消费失败！请检查错误", e);
				} finally {
					// The entry is deleted even when the consumer throws, so a failed message is
					// not retried.
					cacheService.delete(key);
				}
			}
		}
	}

}
