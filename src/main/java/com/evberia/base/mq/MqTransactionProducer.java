/*
 * Sends transactional messages to the message queue and runs a caller-supplied business method as
 * the local transaction step. Each send resolves the topic through the pool's property configurer,
 * serializes the body, attaches a trace id and picks a producer for that topic. A cached executer
 * for the service and method gets the argument through a thread-local before the producer calls
 * back into it. The pool and cache service are static but set through instance setters, so a
 * setter must run before any send. When the pool is not native, the send outcome is stored in the
 * cache under the message id.
 */
package com.evberia.base.mq;

import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.SendResult;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionExecuter;
import com.aliyun.openservices.ons.api.transaction.TransactionProducer;
import com.aliyun.openservices.ons.api.transaction.TransactionStatus;
import com.evberia.base.util.ClassUtils;
import com.evberia.base.util.LogUtils;
import com.evberia.base.util.ReflectionUtils;
import com.evberia.base.util.SerializeUtils;
import com.evberia.common.cache.service.CacheService;
import com.evberia.common.exception.ResourceException;
import com.taobao.eagleeye.EagleEye;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * <p>
 * Description:.事务消息生产者
 * </p>
 */
public class MqTransactionProducer {

	private static final Logger log = LoggerFactory.getLogger(MqTransactionProducer.class);

	/**
	 * Read once when the class loads, so changing the log level later does not turn the debug
	 * lines below on or off.
	 */
	private static final boolean isDebugEnabled = log.isDebugEnabled();

	/**
	 * Keyed by the service's string form joined with the method name, so every send to the same
	 * service and method shares one executer. Two threads that miss at once each create one, and
	 * the later put replaces the earlier.
	 */
	private static Map<Object, LocalTransactionExecuter> execters = new ConcurrentHashMap<Object, LocalTransactionExecuter>();

	/**
	 * Uses the same key scheme as the executer map, so reflection runs only until a method is
	 * found for a service and name.
	 */
	private static Map<String, Method> localMethods = new ConcurrentHashMap<String, Method>();

	private static MqTranProducerPool mqTranProducerPool;

	private static CacheService cacheService;

	/**
	 * An instance setter writes a static field, so the last instance configured supplies the pool
	 * to every static send.
	 */
	public void setMqTranProducerPool(MqTranProducerPool mqTranProducerPool) {
		MqTransactionProducer.mqTranProducerPool = mqTranProducerPool;
	}

	public void setCacheService(CacheService cacheService) {
		MqTransactionProducer.cacheService = cacheService;
	}

	/**
	 * <p>
	 * Description:.发送事务消息去Mq
	 * </p>
	 * 
	 * @param mQLocalExecuterService
	 *            本地业务类，需要在mq提交成功后执行的本地业务类
	 * @param method
	 *            本地事务执行时调用的本地业务方法名
	 * @param arg
	 *            本地业务方法参数
	 * @param topic
	 * @param tag
	 * @param body
	 */
	public static void sendMsg(Object mQLocalExecuterService, String method, Object arg, String topic, String tag, Object body) {
		// The topic argument is a property key, and the resolved value replaces it for both the
		// message and the producer lookup.
		topic = mqTranProducerPool.getPropertyConfigurer().getProperty(topic);
		Message msg = new Message(topic, tag, SerializeUtils.serialize(body));

		String traceId = getTraceId();
		// When no EagleEye trace exists, this falls back to the id that MqMessageListener holds
		// for this thread. A message sent while another is being consumed then keeps the incoming
		// trace.
		if (StringUtils.isBlank(traceId)) {
			traceId = MqMessageListener.traceIds.get();
		}

		msg.putUserProperties("TraceId", traceId);
		// Stores the argument in the shared executer's thread-local for the calling thread. This
		// relies on the producer running the local transaction on that same thread during send.
		LocalTransactionExecuter localTransactionExecuter = getLocalTranExecuter(mQLocalExecuterService, method, arg);
		TransactionProducer transactionProducer = mqTranProducerPool.getTransactionProducer(topic);
		if (transactionProducer == null) {
			// With no transactional producer for the topic, the synchronous one is used instead.
			transactionProducer = mqTranProducerPool.getSynTransactionProducer(topic);
		}
		// Clears any exception recorded earlier on this thread, so the catch blocks see only one
		// raised during this send.
		ResourceException.MQ_THREAD_EXCEPTION.set(null);
		SendResult srt;
		Object obj;
		String className = null;
		try {
			// The real class name is only used for logging. If lookup fails, it stays null and the
			// send still goes ahead.
			obj = ClassUtils.getTarget(mQLocalExecuterService);
			className = obj.getClass().getName();
		} catch (Exception e1) {
			log.error("获取生产者真实类出错，请检测代码", e1);
		}
		try {
			srt = transactionProducer.send(msg, localTransactionExecuter, arg);
			LogUtils.printMQProducerLog(className, method, msg, body);
			if (!mqTranProducerPool.isNativeOns()) {
				// Records success for this message id, expiring after MQ_TRAN_CHECK_EXPIRE.
				cacheService.put(msg.getMsgID(), MqConstants.PRODUCT_SEND_STATUS_SUCCESS, MqConstants.MQ_TRAN_CHECK_EXPIRE);
				if (isDebugEnabled)
					log.debug("send tran msg msgId={" + msg.getMsgID() + "}  topic=" + topic + " tag=" + tag + "  key={" + msg.getKey() + "}  body={" + body + "}  SendResult={" + srt + "}");
			}
		} catch (ResourceException e) {
			if (!mqTranProducerPool.isNativeOns()) {
				cacheService.put(msg.getMsgID(), MqConstants.PRODUCT_SEND_STATUS_FAILURE, MqConstants.MQ_TRAN_CHECK_EXPIRE);
			}
			// A ResourceException recorded on the thread wins over the caught one and is the one
			// rethrown.
			ResourceException re = ResourceException.MQ_THREAD_EXCEPTION.get();
			log.error("send tran msg exception msg={" + msg + "}  body={" + body + "} ", re);
			if (re != null)
				throw re;
			else
				throw e;
		} catch (Throwable e) {
			if (!mqTranProducerPool.isNativeOns()) {
				// Writes the failure status only when the producer has assigned a message id.
				if (msg.getMsgID() != null)
					cacheService.put(msg.getMsgID(), MqConstants.PRODUCT_SEND_STATUS_FAILURE, MqConstants.MQ_TRAN_CHECK_EXPIRE);
			}
			// The same precedence applies here, and whichever exception is rethrown is also passed
			// to the MQ error log.
			ResourceException re = ResourceException.MQ_THREAD_EXCEPTION.get();
			log.error("send tran msg exception msg={" + msg + "}  body={" + body + "} ", re);
			if (re != null) {
				LogUtils.printMQErrorLog(className, method, msg, body, re);
				throw re;
			} else {
				LogUtils.printMQErrorLog(className, method, msg, body, e);
				throw e;
			}
		}
	}

	/**
	 * <p>
	 * Description:.发送事务消息去Mq
	 * </p>
	 * 
	 * @param mQLocalExecuterService
	 *            本地业务类，需要在mq提交成功后执行的本地业务类
	 * @param method
	 *            本地事务执行时调用的本地业务方法名
	 * @param arg
	 *            本地业务方法参数
	 * @param topic
	 * @param tag
	 * @param key
	 * @param body
	 */
	public static void sendMsg(Object mQLocalExecuterService, String method, Object arg, String topic, String tag, String key, Object body) {
		// Follows the same flow as the overload above, except that the message also carries the
		// caller's key, which the debug line prints.
		topic = mqTranProducerPool.getPropertyConfigurer().getProperty(topic);
		Message msg = new Message(topic, tag, key, SerializeUtils.serialize(body));

		String traceId = getTraceId();
		if (StringUtils.isBlank(traceId)) {
			traceId = MqMessageListener.traceIds.get();
		}

		msg.putUserProperties("TraceId", traceId);
		LocalTransactionExecuter localTransactionExecuter = getLocalTranExecuter(mQLocalExecuterService, method, arg);
		TransactionProducer transactionProducer = mqTranProducerPool.getTransactionProducer(topic);
		if (transactionProducer == null) {
			transactionProducer = mqTranProducerPool.getSynTransactionProducer(topic);
		}
		ResourceException.MQ_THREAD_EXCEPTION.set(null);
		SendResult srt;
		Object obj;
		String className = null;
		try {
			obj = ClassUtils.getTarget(mQLocalExecuterService);
			className = obj.getClass().getName();
		} catch (Exception e1) {
			log.error("获取生产者真实类出错，请检测代码", e1);
		}
		try {
			srt = transactionProducer.send(msg, localTransactionExecuter, arg);
			LogUtils.printMQProducerLog(className, method, msg, body);
			if (!mqTranProducerPool.isNativeOns()) {
				cacheService.put(msg.getMsgID(), MqConstants.PRODUCT_SEND_STATUS_SUCCESS, MqConstants.MQ_TRAN_CHECK_EXPIRE);
				if (isDebugEnabled)
					log.debug("send tran msg msgId={" + msg.getMsgID() + "}  topic=" + topic + " tag=" + tag + "  key={" + msg.getKey() + "}  body={" + body + "}  SendResult={" + srt + "}");
			}
		} catch (ResourceException e) {
			if (!mqTranProducerPool.isNativeOns()) {
				cacheService.put(msg.getMsgID(), MqConstants.PRODUCT_SEND_STATUS_FAILURE, MqConstants.MQ_TRAN_CHECK_EXPIRE);
			}
			ResourceException re = ResourceException.MQ_THREAD_EXCEPTION.get();
			log.error("send tran msg exception msg={" + msg + "}  body={" + body + "} ", re);
			if (re != null)
				throw re;
			else
				throw e;
		} catch (Throwable e) {
			if (!mqTranProducerPool.isNativeOns()) {
				if (msg.getMsgID() != null)
					cacheService.put(msg.getMsgID(), MqConstants.PRODUCT_SEND_STATUS_FAILURE, MqConstants.MQ_TRAN_CHECK_EXPIRE);
			}
			ResourceException re = ResourceException.MQ_THREAD_EXCEPTION.get();
			log.error("send tran msg exception msg={" + msg + "}  body={" + body + "} ", re);
			if (re != null) {
				LogUtils.printMQErrorLog(className, method, msg, body, re);
				throw re;
			} else {
				LogUtils.printMQErrorLog(className, method, msg, body, e);
				throw e;
			}
		}
	}

	/**
	 * Returns the cached or newly created executer after setting this thread's argument. Because
	 * the argument is per thread, concurrent sends through one executer do not see each other's
	 * values.
	 */
	private static LocalTransactionExecuter getLocalTranExecuter(Object mQLocalExecuterService, String methodName, Object args) {
		AbstractLocalTransactionExecuter localTransactionExecuter = (AbstractLocalTransactionExecuter) execters.get(mQLocalExecuterService + methodName);
		if (localTransactionExecuter == null) {
			localTransactionExecuter = new AbstractLocalTransactionExecuter(mQLocalExecuterService, methodName);
			execters.put(mQLocalExecuterService + methodName, localTransactionExecuter);
		}
		localTransactionExecuter.setArgs(args);
		return localTransactionExecuter;
	}

	private static class AbstractLocalTransactionExecuter implements LocalTransactionExecuter {
		private ThreadLocal<Object> args = new ThreadLocal<Object>();

		private final Object mQLocalExecuterService;

		private final String methodName;

		public AbstractLocalTransactionExecuter(Object mQLocalExecuterService, String methodName) {
			this.mQLocalExecuterService = mQLocalExecuterService;
			this.methodName = methodName;
		}

		public void setArgs(Object args) {
			this.args.set(args);
		}

		@Override
		public TransactionStatus execute(Message msg, Object arg) {
			try {
				invokeMethod(mQLocalExecuterService, methodName, args.get());
			} catch (Exception e) {
				log.error("msgid:[" + msg.getMsgID() + "]本地事务异常，默认回滚并回滚消息", e);
				return TransactionStatus.RollbackTransaction;
			} finally {
				// Clearing in finally keeps a stale argument from reaching a later send on this
				// thread.
				args.set(null);
			}
			return TransactionStatus.CommitTransaction;
		}
	}

	/**
	 * Looks the method up by name through ReflectionUtils and caches it only when found. It is
	 * then invoked on the service with args as the argument.
	 */
	private static void invokeMethod(Object mQLocalExecuterService, String methodName, Object args) throws Exception {
		Method method = localMethods.get(mQLocalExecuterService + methodName);
		if (method == null) {
			method = ReflectionUtils.getDeclaredMethod(mQLocalExecuterService, methodName);
			if (method != null)
				localMethods.put(mQLocalExecuterService + methodName, method);
		}
		log.debug("method=" + method);
		method.invoke(mQLocalExecuterService, args);
	}

	/**
	 * Returns an empty string instead of a blank or null id, so callers test with isBlank and then
	 * fall back.
	 */
	private static final String getTraceId() {
		String traceId = EagleEye.getTraceId();
		if (StringUtils.isBlank(traceId)) {
			traceId = "";
		}
		return traceId;
	}

}
