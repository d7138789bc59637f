/*
 * Sends a serialized object as an ordinary message through a producer taken from a pool that all
 * instances share. The pool comes in through an instance setter but is stored statically, so
 * sendMsg cannot work until some instance has received it. The topic argument names a
 * configuration entry and is resolved to the real topic first. The TraceId user property comes
 * from EagleEye or, when that is blank, from the consumer thread's value.
 */
package com.evberia.base.mq;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.Producer;
import com.evberia.base.util.LogUtils;
import com.evberia.base.util.SerializeUtils;
import com.taobao.eagleeye.EagleEye;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 普通消息生产者
 */
public class MqProducer {

	private static final Logger log = LoggerFactory.getLogger(MqProducer.class);

	private static MqProducerPool mqProducerPool;

	public void setMqProducerPool(MqProducerPool mqProducerPool) {
		MqProducer.mqProducerPool = mqProducerPool;
	}

	/**
	 * 发送消息去Mq
	 * 
	 * @param topic 主题的配置项名称
	 * @param tag
	 * @param body
	 */
	public static void sendMsg(String topic, String tag, Object body) {
		topic = mqProducerPool.getPropertyConfigurer().getProperty(topic);
		Message msg = new Message(topic, tag, SerializeUtils.serialize(body));

		String traceId = EagleEye.getTraceId();
		if (StringUtils.isBlank(traceId)) {
			// When this runs inside a consumer, falling back to the listener's ThreadLocal carries
			// the consumed message's trace into the new message.
			traceId = MqMessageListener.traceIds.get();
		}
		msg.putUserProperties("TraceId", traceId);

		Producer producer = mqProducerPool.getProducer(topic);
		if (producer == null) {
			// No regular producer is registered for the topic, so the one from getSynProducer is
			// used instead.
			producer = mqProducerPool.getSynProducer(topic);
		}
		try {
			producer.send(msg);
			LogUtils.printMQProducerLog(MqProducer.class.getName(), "sendMsg", msg, body);
		} catch (RuntimeException e) {
			log.error("send msg exception msg={" + msg + "}  body={" + body + "} ", e);
			LogUtils.printMQErrorLog(MqProducer.class.getName(), "sendMsg", msg, body, e);
			// Rethrown after both logs so the caller still sees the failure.
			throw e;
		}
	}
}
