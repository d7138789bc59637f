/*
 * Stores one boolean flag: setNeed writes it, isNeedExcludeMqConsumer reads it.
 */
package com.evberia.base.mq;

public final class ProjectNameUtils {

	/**
	 * 配置判断是否需要排除MQ消费者
	 */
	private boolean isNeed;
	
	public void setNeed(boolean isNeed) {
		this.isNeed = isNeed;
	}

	/**
	 * Returns false until setNeed(true) is called.
	 */
	public boolean isNeedExcludeMqConsumer(){
		return isNeed;
	}
}
