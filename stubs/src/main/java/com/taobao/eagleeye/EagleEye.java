package com.taobao.eagleeye;

/**
 * Stand-in for Alibaba's EagleEye call-tracing agent (not served by any registry).
 * It only keeps the trace id of the call the current thread is in; outside a traced call there is none.
 */
public final class EagleEye {

    private static final ThreadLocal<String> TRACE_ID = new ThreadLocal<String>();

    private EagleEye() {
    }

    /** Starts a traced call on this thread. */
    public static void startTrace(String traceId) {
        TRACE_ID.set(traceId);
    }

    /** Ends the traced call on this thread. */
    public static void endTrace() {
        TRACE_ID.remove();
    }

    /** The current thread's trace id, null outside a traced call. */
    public static String getTraceId() {
        return TRACE_ID.get();
    }
}
