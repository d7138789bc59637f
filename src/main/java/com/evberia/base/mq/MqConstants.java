/*
 * Groups the message-queue constants: integer status codes for sending and consuming, the default
 * charset, a message-id prefix, expiry values and a default consumer thread count.
 */
package com.evberia.base.mq;

public class MqConstants {
    
    /** 发送状态-成功 */
    public static final Integer PRODUCT_SEND_STATUS_SUCCESS = 0;
    /** 发送状态-失败 */
    public static final Integer PRODUCT_SEND_STATUS_FAILURE = 1;
    /** 发送状态-超时 */
    public static final Integer PRODUCT_SEND_STATUS_TIMETOOLONG = 2;

    /** 消息消费状态-成功 */
    public static final Integer CONSUMER_STATUS_SUCCESS = 0;
    /** 消息消费状态-失败 */
    public static final Integer CONSUMER_STATUS_FAILURE = 1;
    /** 消息消费状态-更新 */
    public static final Integer CONSUMER_STATUS_UPDATE = 2;
    
    /** 阿里消息默认编码格式 */
    public static final String ONS_CHARSET_DEFAULT = "utf-8";
    public static final String MQ_PREFIX = "MSG_ID";

    /**
     * 2*60*60*1000 = 7,200,000 is computed as int without overflow, then widened to long; read as
     * milliseconds, that is two hours.
     */
    public static final long MQ_EXPIRE = 2 * 60 * 60 * 1000;
    
    public static final int MQ_TRAN_EXPIRE = 5;
    /**
     * 10*60 evaluates to 600.
     */
    public static final int MQ_TRAN_CHECK_EXPIRE = 10 * 60;
    
    /** 默认消费线程数目 */
    public static final int CONSUME_THREAD_NUMS = 5;
       
}
