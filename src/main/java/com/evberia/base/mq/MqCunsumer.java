package com.evberia.base.mq;

import com.evberia.common.bo.MqSubScribeSingleBO;

/**
 * mq接口
 */
public interface MqCunsumer {

	/**
     * 订阅接口
     */
	MqSubScribeSingleBO subscribe();
    
	/**
     * 消费消息
     */
	void execute(String tag, Object msg);
}
