/*
 * Transactional variant of the cache-backed producer. The local transaction runs first, on the
 * calling thread, and only a CommitTransaction result stores the message through the inherited
 * send. Any other status throws, and nothing is stored.
 */
package com.evberia.base.mq;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.exception.ONSClientException;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter;
import com.aliyun.openservices.ons.api.transaction.TransactionProducer;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;
import com.evberia.common.cache.service.CacheService;

/**
 * 本地模式(ons.native=true)的事务消息生产者：先执行本地事务，提交时才把消息存入缓存
 */
public class NativeTransOnsProductor extends NativeOnsProductor implements TransactionProducer {

	public NativeTransOnsProductor(CacheService cacheService) {
		super(cacheService);
	}

	@Override
	public SendResult send(Message message, LocalTransactionExecuter executer, Object arg) {
		// An exception from execute propagates unchanged, and no message is stored.
		TransactionStatus status = executer.execute(message, arg);
		if (status != TransactionStatus.CommitTransaction) {
			throw new ONSClientException("本地事务未提交，消息已回滚：" + status);
		}
		return send(message);
	}
}
