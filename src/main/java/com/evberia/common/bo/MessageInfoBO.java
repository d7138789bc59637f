/*
 * Serializable record of one message stored in the cache: topic, tag, serialized body, and a
 * consumer status that is null until consumption. NativeOnsProductor fills in topic, tag and body
 * when it stores a message.
 */
package com.evberia.common.bo;

import java.io.Serializable;

/**
 * 本地消息模式下缓存中保存的消息
 */
public class MessageInfoBO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String topic;
    private String tag;
    /**
     * The raw message bytes; MqProducer produces them with SerializeUtils.serialize.
     */
    private byte[] body;
    /** 消费状态，为空表示未被消费 */
    private Integer consumerStatus;

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public Integer getConsumerStatus() {
        return consumerStatus;
    }

    public void setConsumerStatus(Integer consumerStatus) {
        this.consumerStatus = consumerStatus;
    }
}
