/*
 * Serializable description of one subscription. consumerId and topic hold configuration entry
 * names, not values, and tag holds the subscription expression.
 */
package com.evberia.common.bo;

import java.io.Serializable;

/**
 * 消息订阅信息：消费者ID、主题的配置项名称及订阅的tag
 */
public class MqSubScribeSingleBO implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 消费者ID的配置项名称 */
    private String consumerId;
    /** 主题的配置项名称 */
    private String topic;
    /** 订阅的tag表达式 */
    private String tag;

    public String getConsumerId() {
        return consumerId;
    }

    public void setConsumerId(String consumerId) {
        this.consumerId = consumerId;
    }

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
}
