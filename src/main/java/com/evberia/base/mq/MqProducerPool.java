/*
 * Builds one message producer per configured topic and hands producers out by resolved topic name.
 * init scans every property key containing "_PID", derives the matching "TOPIC" key, and in ONS
 * mode creates and starts a Producer from the shared connection settings. It keeps those settings
 * so getSynProducer can rebuild a producer later. When ons.native is true, a NativeOnsProductor
 * backed by the cache service is used instead. The setters must run before init, which reads
 * propertyConfigurer and cacheService, and producerIds is a static topic-to-producer-ID map shared
 * across the process.
 */
package com.evberia.base.mq;

import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.evberia.common.cache.service.CacheService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqProducerPool {
    private static final Logger log = LoggerFactory.getLogger(MqProducerPool.class);
    private Properties propertyConfigurer;
    /**
     * Synchronized so getProducer can read while getSynProducer adds entries.
     */
    private Map<String, Producer> producers = Collections.synchronizedMap(new HashMap<String, Producer>());
    private boolean nativeOns = false;
    private CacheService cacheService;
    
    /**
     * Filled only in ONS mode by init; getSynProducer reads it to recreate a producer for a topic.
     */
    private Map<String,Properties> producerProperties = new HashMap<String,Properties>();
    
    /** 消息生产者ID和TOPIC的关系 **/
    public final static Map<String,String> producerIds = new HashMap<String,String>();
    
    /**
     * Setter Method
     *
     * @param propertyConfigurer
     */
    public void setPropertyConfigurer(Properties propertyConfigurer) {
        this.propertyConfigurer = propertyConfigurer;
    }
    
    /**
     * Getter Method
     *
     * @return propertyConfigurer
     */
    public Properties getPropertyConfigurer() {
        return propertyConfigurer;
    }

    /**
     * Getter Method
     *
     * @return nativeOns
     */
    public boolean isNativeOns() {
        return nativeOns;
    }

    /**
     * Setter Method
     * 
     * @param cacheService
     */
    public void setCacheService(CacheService cacheService) {
        this.cacheService = cacheService;
    }

    /**
     * 按配置中的 *_PID 项为每个topic创建消息生产者<br>
     */
    public void init() {
        String accessKey = propertyConfigurer.getProperty("ons.AccessKey");
        String secretKey = propertyConfigurer.getProperty("ons.SecretKey");
        String namesrvAddr = propertyConfigurer.getProperty("mq.NAMESRV_ADDR");
        String oNSAddr = propertyConfigurer.getProperty("mq.ONSAddr");
        // The explicit "false" default keeps a missing property in ONS mode.
        nativeOns = Boolean.parseBoolean(propertyConfigurer.getProperty("ons.native","false"));
        String key, topic, pid, topicKey;
        Producer producer;
        
        for (Object p : propertyConfigurer.keySet()) {
            key = String.valueOf(p);
            if (key.contains("_PID")) {
            	// The last three characters are replaced with "TOPIC", so "ORDER_PID" looks up
            	// "ORDER_TOPIC".
            	topicKey = key.substring(0, key.length()-3)+"TOPIC";
                topic = propertyConfigurer.getProperty(topicKey);
                if(StringUtils.isNotBlank(topic)){
                	topic = topic.trim();
                }else{
                	// Processing continues after the error, so the producer is stored under a null
                	// or untrimmed topic.
                	log.error("topic和pid的属性配置错误，请参照其他消息配置！");
                }
                
                producer = null;
                pid = propertyConfigurer.getProperty(key);
                if(StringUtils.isNotBlank(pid)){
                	pid = pid.trim();
                }else{
                	log.error("topic和pid的属性配置错误，请参照其他消息配置！");
                }
                
                if (nativeOns) {
                    // 本地模式下使用NativeOnsProductor发送mq消息
                    producer = new NativeOnsProductor(cacheService);
                    // Each native producer is started here, so callers receive it ready to send.
                    producer.start();
                } else {
                    // 使用ONS发送mq消息
                    Properties properties = new Properties();
                    properties.put("ProducerId", pid);
                    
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
                    
                    producer = ONSFactory.createProducer(properties);
                    producer.start();
                    
                    producerProperties.put(topic, properties);
                    
                }
                // Keys are visited in Properties' hash order, so when two PID entries resolve to
                // the same topic the last one visited wins.
                producerIds.put(topic, pid);
                producers.put(topic, producer);
            }
        }
    }

    public Producer getProducer(String topic) {
        // Returns null for a topic init did not register, without creating one.
        return producers.get(topic);
    }
    
    /**
     * Synchronized so concurrent callers for a missing topic create and start only one producer.
     */
    public synchronized Producer getSynProducer(String topic){
    	
    	Producer tp = producers.get(topic);
    	
    	if(tp == null){
    		Properties properties = producerProperties.get(topic);
    		 tp = ONSFactory.createProducer(properties);
             tp.start();
             producers.put(topic, tp);
    	}
    	
    	return tp;
    }
}
