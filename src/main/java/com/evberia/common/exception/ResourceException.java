/*
 * Unchecked business exception with a message code. args holds the message as its only element, or
 * is null when there is no message.
 */
package com.evberia.common.exception;

/**
 * 业务异常：带消息编码的非受检异常
 * <p>
 * 创建时记入当前线程的 MQ_THREAD_EXCEPTION，事务消息的本地事务中抛出的业务异常由此传回发送方。
 * </p>
 */
public class ResourceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** 当前线程最近创建的业务异常（事务消息发送前清空） */
    public static final ThreadLocal<ResourceException> MQ_THREAD_EXCEPTION = new ThreadLocal<ResourceException>();

    private final String msgCode;

    private final String[] args;

    public ResourceException(String msgCode, String message) {
        this(msgCode, message, null);
    }

    public ResourceException(String msgCode, String message, Throwable cause) {
        super(message, cause);
        this.msgCode = msgCode;
        this.args = message == null ? null : new String[] {message};
        // Set in the constructor, so every new instance replaces the thread's value, even one that
        // is never thrown. The value stays until it is removed or overwritten.
        MQ_THREAD_EXCEPTION.set(this);
    }

    public String getMsgCode() {
        return msgCode;
    }

    public String[] getArgs() {
        return args;
    }
}
