/*
 * Starts message subscriptions for every MqCunsumer bean once Spring passes in the application
 * context. setApplicationContext reads connection settings and two comma-separated exclusion lists
 * from the propertyConfigurer bean into static sets, then calls startConsumer once per bean. Each
 * bean's subscribe() result holds property keys, and startConsumer resolves them to the real topic
 * and consumer ID. In ONS mode a Consumer is created, bound to an MqMessageListener for the bean's
 * tag, and started. When ons.native is true, the bean is instead recorded in the static
 * nativeTopics map, and a single NativeMqListener is started after all beans are processed.
 */
package com.evberia.base.mq;

import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.evberia.common.bo.MqSubScribeSingleBO;
import com.evberia.common.cache.service.CacheService;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * 为容器中所有MqCunsumer启动消息订阅
 */
public class MqCunsumerSubscribe implements ApplicationContextAware {

	
	private static final Logger log = LoggerFactory.getLogger(MqCunsumerSubscribe.class);
	/**
	 * Captured once when the instance is built, so a log level changed later is not seen by the
	 * debug guards below.
	 */
	private final boolean isDebugEnabled = log.isDebugEnabled();
	
	/**
	 * Cache used by invokeMethod, keyed by the service's toString() followed by the method name.
	 */
	private static Map<String, Method> localMethods = new HashMap<String, Method>();
	
	private CacheService cacheService;
	private Properties props;
	private boolean nativeOns = false;
	
	/**
	 * 在配置项 INTERFACE_MQ_CONSUMER中的消息消费者ID 不会启动，
	 * 该配置项只在存在isIntfaceProject bean 并且其isNeedExcludeMqConsumer()为true 时生效
	 */
	private static Set<String> excludeConsumerSet = null;
	
	/**
	 * Holds topic property keys, not resolved topic names, for which maxReconsumeTimes is left
	 * unset; it stays null when the property is empty.
	 */
	private static Set<String> excludeReconsumeTimesTopicSet = null;
	
	/**
     * 本地topic映射
     */
    public static Map<String, MqCunsumer> nativeTopics = new HashMap<String, MqCunsumer>();

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		// Both beans are required, and getBean throws a BeansException out of this callback if
		// either is missing.
		cacheService = applicationContext.getBean("cacheService", CacheService.class);
		props = applicationContext.getBean("propertyConfigurer", Properties.class);
		
		if(applicationContext.containsBean("isIntfaceProject")){
			ProjectNameUtils pro = applicationContext.getBean("isIntfaceProject", ProjectNameUtils.class);
			if(pro.isNeedExcludeMqConsumer()){
				// The "" default splits to a single empty entry, which never matches the non-blank
				// consumer IDs checked later; "A, B" becomes {"A","B"} after trimming.
				String[] excludeConsumers = props.getProperty("INTERFACE_MQ_CONSUMER","").split(",");
				excludeConsumerSet = new HashSet<String>(excludeConsumers.length);
				for(String excludeConsumer : excludeConsumers){
					excludeConsumerSet.add(excludeConsumer.trim());
				}
			}
			
		}
		
		String accessKey = props.getProperty("ons.AccessKey");
		String secretKey = props.getProperty("ons.SecretKey");
		String namesrvAddr = props.getProperty("mq.NAMESRV_ADDR");
		String oNSAddr = props.getProperty("mq.ONSAddr");
		String maxReconsumeTimes = props.getProperty("mq.MAX_RECONSUME_TIMES");
		
		String excludeReconsumeTimesTopic = props.getProperty("mq.EXCLUDE_RECONSUME_TIMES_TOPIC","");
		if(this.isDebugEnabled){
		    log.debug("excludeReconsumeTimesTopic=["+excludeReconsumeTimesTopic+"]");
		}
		
		// The guard keeps the set null when the property is empty, so startConsumer's isNotEmpty
		// check skips the exclusion.
		if(StringUtils.isNotEmpty(excludeReconsumeTimesTopic)){
		    String[] excludeReconsumeTimesTopicArry = excludeReconsumeTimesTopic.split(",");
		    excludeReconsumeTimesTopicSet = new HashSet<String>(excludeReconsumeTimesTopicArry.length);
			for(String excludeTopic : excludeReconsumeTimesTopicArry){
				excludeReconsumeTimesTopicSet.add(excludeTopic.trim());
			}
		}
		
		if(this.isDebugEnabled){
		    log.debug("namesrvAddr=" + namesrvAddr);
		    log.debug("oNSAddr=" + oNSAddr);
		    log.debug("maxReconsumeTimes=" + maxReconsumeTimes);
		}
		
		
		// parseBoolean(null) is false, so a missing ons.native property selects ONS mode.
		nativeOns = Boolean.parseBoolean(props.getProperty("ons.native"));
		Map<String, MqCunsumer> mqMap = applicationContext.getBeansOfType(MqCunsumer.class);
		
		for (String key : mqMap.keySet()) {
			MqCunsumer mqc = mqMap.get(key);
			// Each bean gets its own try, so one bad configuration, such as a non-numeric thread
			// count, is logged and the remaining consumers still start.
			try {
				startConsumer(accessKey, secretKey, namesrvAddr, oNSAddr, maxReconsumeTimes, mqc);
			} catch (Throwable e) {
				log.error(e.getMessage(), e);
			}
		}
		// Started after the loop, so one listener serves all entries registered in nativeTopics.
		if (nativeOns) {
            NativeMqListener mql = new NativeMqListener(cacheService);
            mql.start();
        }
	}

	/**
	 * startConsumer<br>
	 * @param accessKey
	 * @param secretKey
	 * @param namesrvAddr
	 * @param oNSAddr
	 * @param maxReconsumeTimes
	 * @param mqc
	 */
    private void startConsumer(String accessKey, String secretKey, String namesrvAddr, String oNSAddr,
            String maxReconsumeTimes, MqCunsumer mqc) {
        // A bean whose subscription is null or has a blank consumer ID, topic or tag is skipped
        // without logging.
        if (mqc != null) {
        	MqSubScribeSingleBO mqBO = mqc.subscribe();
            if (mqBO != null && StringUtils.isNotBlank(mqBO.getConsumerId())
                    && StringUtils.isNotBlank(mqBO.getTopic()) && StringUtils.isNotBlank(mqBO.getTag())) {
            	
            	//过滤要排除不要启动的consumer
            	if(excludeConsumerSet != null && excludeConsumerSet.contains(mqBO.getConsumerId().trim())){
            		if(this.isDebugEnabled){
            		    log.debug("排除的ConsumerId=" + mqBO.getConsumerId());
            		}
            		return;
            	} 
            	
                Properties properties = new Properties();
                // The bean supplies a key, and its value is the real topic; if that value is
                // blank, an error is logged and the raw value, which may be null, is still used.
                String topic = props.getProperty(mqBO.getTopic());
                if(StringUtils.isNotBlank(topic)){
                    topic = topic.trim();
                }else{
                	log.error("topic为" + mqBO.getTopic() + "的消息主题配置不正确！请配置！");
                }
                
                //有配置mq.EXCLUDE_RECONSUME_TIMES_TOPIC的不设置maxReconsumeTimes
                if(!(CollectionUtils.isNotEmpty(excludeReconsumeTimesTopicSet) && excludeReconsumeTimesTopicSet.contains(mqBO.getTopic().trim()))
                		&& StringUtils.isNotBlank(maxReconsumeTimes)){
                	// Set only when the global value is non-blank and the bean's topic key is not
                	// excluded; with EXCLUDE_RECONSUME_TIMES_TOPIC "T_A" and topic key "T_A", no
                	// limit is set.
                	properties.put("maxReconsumeTimes", maxReconsumeTimes);	
                }
                
                if (nativeOns) {
                    // Keyed by the resolved topic, so a later bean with the same topic replaces an
                    // earlier one.
                    nativeTopics.put(topic, mqc);
                } else {
                    String consumerId = props.getProperty(mqBO.getConsumerId());
                    if(StringUtils.isNotBlank(consumerId)){
                        consumerId = consumerId.trim();
                    }else{
                    	log.error("消费者id为"+mqBO.getConsumerId()+"的消费者配置不正确！请配置！");
                    }
                    
                    // If the consumer ID key is absent, consumerId is null, and Properties, being
                    // a Hashtable, throws NullPointerException here, which the caller's catch
                    // logs.
                    properties.put("ConsumerId", consumerId);
                    if (StringUtils.isNotBlank(accessKey)) {
                        properties.put("AccessKey", accessKey);
                    }
                    if (StringUtils.isNotBlank(secretKey)) {
                        properties.put("SecretKey", secretKey);
                    }
                    if (StringUtils.isNotBlank(namesrvAddr)) {
                        properties.put("NAMESRV_ADDR", namesrvAddr);
                    }
                    if (StringUtils.isNotBlank(oNSAddr)) {
                        properties.put("ONSAddr", oNSAddr);
                    }
                    
                   
                    // The per-consumer override key is the consumer ID key plus "_THREAD_NUMS";
                    // "ORDER_CID_THREAD_NUMS=8" gives 8 threads, and a non-numeric value throws
                    // NumberFormatException.
                    String consumeThreadNumsStr = props.getProperty(mqBO.getConsumerId()+"_THREAD_NUMS");
                    if (StringUtils.isNotBlank(consumeThreadNumsStr)) {
                    	int consumeThreadNums = Integer.parseInt(consumeThreadNumsStr.trim());
                    	properties.put("ConsumeThreadNums",consumeThreadNums);
					}else{
						properties.put("ConsumeThreadNums",MqConstants.CONSUME_THREAD_NUMS);
					}
                    
                    Consumer consumer = ONSFactory.createConsumer(properties);
                    // The listener receives the bean's tag so that execute(tag, msg) can tell
                    // which subscription a message came from.
                    consumer.subscribe(topic, mqBO.getTag(), new MqMessageListener(cacheService, mqc, mqBO.getTag()));

                    // 日志中不输出SecretKey
                    Properties logProperties = (Properties) properties.clone();
                    logProperties.remove("SecretKey");
                    log.info("consumerInfo=" + logProperties.toString() + ", topic=" + topic + ", tag=" + mqBO.getTag());
                    System.out.println("consumerInfo=" + logProperties.toString() + ", topic=" + topic + ", tag="
                            + mqBO.getTag());
                    // Started only after subscribe has registered the listener, so no message
                    // arrives without a handler.
                    consumer.start();
                }

            }
        }
    }
	
	/**
	 * Uses the first declared method whose name matches, with no check on parameter types, and
	 * caches it; args is a single Object, so the target must take exactly one parameter.
	 */
	private void invokeMethod(Object service, String methodName, Object args) throws Exception {
		Method method = localMethods.get(service+methodName);

		if (method == null) {
			Class<? extends Object> c = service.getClass();
			Method[] methods = c.getDeclaredMethods();
			for (Method m : methods) {
				if (methodName.equals(m.getName())) {
					localMethods.put(service+methodName, m);
					method = m;
					break;
				}
			}
		}
		method.invoke(service, args);
	}
}
