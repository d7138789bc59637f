/*
 * Builds one transactional message producer per configured topic and hands producers out by
 * resolved topic name. init scans property keys containing "_PID", maps each to its "TOPIC" key,
 * and in ONS mode creates a TransactionProducer that uses the injected LocalTransactionChecker. It
 * stores each producer's settings so getSynTransactionProducer can rebuild one later. When
 * ons.native is true, a NativeTransOnsProductor backed by the cache service is used, and the PID
 * value is not read. setLocalTransactionChecker, setPropertyConfigurer and setCacheService must
 * all run before init.
 */
package com.evberia.base.mq;

import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.transaction.LocalTransactionChecker;
import com.aliyun.openservices.ons.api.transaction.TransactionProducer;
import com.evberia.common.cache.service.CacheService;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MqTranProducerPool {
    private static final Logger log = LoggerFactory.getLogger(MqTranProducerPool.class);
    /**
     * Synchronized so lookups can run while getSynTransactionProducer adds producers.
     */
    private Map<String, TransactionProducer> producers = Collections.synchronizedMap(new HashMap<String, TransactionProducer>());
    /**
     * Passed to every ONS transaction producer, both in init and in getSynTransactionProducer.
     */
    private LocalTransactionChecker localTransactionChecker;
    private Properties propertyConfigurer;
    private boolean nativeOns = false;
    private CacheService cacheService;
    /**
     * Written only in ONS mode, and holds the connection settings needed to rebuild a producer.
     */
    private Map<String,Properties> producerProperties = new HashMap<String,Properties>();
    
    /**
     * Setter Method
     *
     * @param localTransactionChecker 补偿处理对象
     */
    public void setLocalTransactionChecker(LocalTransactionChecker localTransactionChecker) {
        this.localTransactionChecker = localTransactionChecker;
    }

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
     * 按配置中的 *_PID 项为每个topic创建事务消息生产者<br>
     */
    public void init() {
        String accessKey = propertyConfigurer.getProperty("ons.AccessKey");
        String secretKey = propertyConfigurer.getProperty("ons.SecretKey");
        String namesrvAddr = propertyConfigurer.getProperty("mq.NAMESRV_ADDR");
        String oNSAddr = propertyConfigurer.getProperty("mq.ONSAddr");
        // No default is given, but parseBoolean(null) is false, so a missing property selects ONS
        // mode.
        nativeOns = Boolean.parseBoolean(propertyConfigurer.getProperty("ons.native"));
        String key, topic, pid, topicKey;
        TransactionProducer producer;
        for (Object p : propertyConfigurer.keySet()) {
            key = String.valueOf(p);
            if (key.contains("_PID")) {
                // "PAY_PID" becomes "PAY_TOPIC" by dropping the final three characters and
                // appending "TOPIC".
                topicKey = key.substring(0, key.length() - 3) + "TOPIC";
                topic = propertyConfigurer.getProperty(topicKey);
                if(StringUtils.isNotBlank(topic)){
                	topic = topic.trim();
                }else{
                	// The log names both keys so the broken pair can be found; processing
                	// continues with the unresolved topic.
                	log.error("topic和pic的属性配置错误，请参照其他消息配置！{PID:"+key+",TOPIC:"+topicKey+"}");
                }
                producer = null;
                // In native mode the PID value is never read, so a blank PID logs nothing here.
                if (nativeOns) {
                    // 本地模式下使用NativeTransOnsProductor发送mq消息
                    producer = new NativeTransOnsProductor(cacheService);
                    producer.start();
                } else {
                    // 使用ONS发送mq消息
                    pid = propertyConfigurer.getProperty(key);
                    if(StringUtils.isNotBlank(pid)){
                    	pid = pid.trim();
                    }else{
                    	log.error("topic和pic的属性配置错误，请参照其他消息配置！{PID:"+key+",TOPIC:"+topicKey+"}");
                    }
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
                    
                    // Unlike plain producers, these use the checker to settle the state of a
                    // transaction left undecided.
                    producer = ONSFactory.createTransactionProducer(properties, localTransactionChecker);
                    producer.start();
                    
                    producerProperties.put(topic, properties);
                }
                
                // Keys are visited in hash order, so the last PID entry resolving to a given topic
                // replaces earlier ones.
                producers.put(topic, producer);
            }
        }
    }
    
    public TransactionProducer getTransactionProducer(String topic){
        // Returns null for an unknown topic without creating one.
        return producers.get(topic);
    }
    
    /**
     * Synchronized so only one producer is created and started per missing topic, using the
     * settings init recorded for it.
     */
    public synchronized TransactionProducer getSynTransactionProducer(String topic){
    	
    	TransactionProducer tp = producers.get(topic);
    	
    	if(tp == null){
    		Properties properties = producerProperties.get(topic);
    		tp = ONSFactory.createTransactionProducer(properties, localTransactionChecker);
    		tp.start();
    		producers.put(topic, tp);
    	}
    	
    	return tp;
    }
    

}
