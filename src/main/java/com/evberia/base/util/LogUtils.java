/*
 * Builds pipe-separated log lines for AOP entry methods, business methods and MQ producers and
 * consumers, each written to its own logger. A start method fills a String array of fixed
 * positions (21 slots for AOP and business calls, 18 for MQ), logs it and returns it. The matching
 * end or error method overwrites the status and time slots of that same array and logs it again,
 * so callers must pass back the array they got from the start call. Trace ids come from EagleEye,
 * falling back to the value the MQ consumer start log stores in MqMessageListener.traceIds.
 * env.properties is loaded once to map consumer ids.
 */
package com.evberia.base.util;

import com.aliyun.openservices.ons.api.Message;
import com.evberia.base.mq.MqCunsumer;
import com.evberia.base.mq.MqMessageListener;
import com.evberia.base.mq.MqProducerPool;
import com.evberia.common.intfce.bo.ReqInfceBaseBO;
import com.evberia.common.intfce.bo.RspIntfaceBaseBO;
import com.evberia.function.bo.ReqInfoBO;
import com.evberia.function.bo.RspInfoBO;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.taobao.eagleeye.EagleEye;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtils {
    private static final Logger log = LoggerFactory.getLogger(LogUtils.class);
    /**
     * Each logger is named after an empty marker class, so logging configuration can route AOP,
     * business and MQ lines, and their error lines, to separate outputs.
     */
    private static final Logger aoplog = LoggerFactory.getLogger(AOPLogger.class);
    private static final Logger busilog = LoggerFactory.getLogger(BusiLogger.class);
    private static final Logger mqlog = LoggerFactory.getLogger(MQLogger.class);

    private static final Logger aopErrorLog = LoggerFactory.getLogger(AOPErrorLogger.class);
    private static final Logger busiErrorLog = LoggerFactory.getLogger(BusiErrorLogger.class);
    private static final Logger mqErrorLog = LoggerFactory.getLogger(MQErrorLogger.class);

    private static final String SEPARATOR = "|";
    private static final String CLASS_METHOD_SEPARATOR = ".";
    /**
     * Markers written into the status slots of a line: "1" for start, "2" for normal end, "0" for
     * error.
     */
    private static final String START_IDENTIFICATION = "1";
    private static final String END_IDENTIFICATION = "2";
    private static final String ERROR_IDENTIFICATION = "0";
    private static final String MQPRODUCER = "1";
    private static final String MQCONSUMER = "2";

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Caches two values per consumer class name: the name itself and the env.properties value for
     * the consumer's id. This way subscribe() and the property lookup run only on the first
     * message for each class.
     */
    private static final Map<String, String[]> classNameMap = new ConcurrentHashMap<String, String[]>();

    private static final String CONSUMER_METHOD_NAME = "execute";

    private static final String excludeMethods = "subscribe";// 排除该函数

    private static final Properties props = new Properties();

    static {
        // Runs once when the class initializes; an IOException here becomes a RuntimeException
        // that fails class initialization, leaving every method of this class unusable.
        InputStream ins = null;
        try {
            ins = XmlManageDom4jUtils.class.getClassLoader().getResourceAsStream("env.properties");
            props.load(ins);
        } catch (IOException e) {
            throw new RuntimeException("加载env.properties出错", e);
        } finally {
            if (ins != null) {
                try {
                    ins.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * <pre>
     * aop打印入口方法日志
     * 规则：
     * 1）方法名是subscribe的不记录入口出口日志，这个是mq管理类的方法，实际执行的类作为服务提供方
     * 2）方法名是execute的是mq监听类的实际执行方法，为服务消费方
     * 3）其他为正常http请求的服务提供方
     * </pre>
     *
     * @param pjp
     * @return
     * @throws Throwable
     */
    public static final String[] printAopStartLog(ProceedingJoinPoint pjp) throws Throwable {
        Long nowTime = System.currentTimeMillis();
        // AOP slot layout: 0 trace id, 2 class.method, 3 status, 4 start marker, 5 start time, 6
        // end or error time, 7 to 15 request fields, 16 request JSON, 17 response JSON, 18
        // response code, 19 response description, 20 stack trace.
        String[] infos = new String[21];
        String className = pjp.getTarget().getClass().getName();
        String methodString = pjp.getSignature().getName();
        // Returns null for subscribe and execute. The end and error methods return at once on
        // null, so nothing at all is logged for those calls.
        if (!excludeMethods.equals(methodString)) {
            if (!CONSUMER_METHOD_NAME.equals(methodString)) {
                String traceId = getTraceId();
                // When EagleEye has no trace id, the id stored by getMQConsumerStartLog is used,
                // so calls driven by an MQ message carry that message's trace id.
                if (StringUtils.isBlank(traceId)) {
                    traceId = MqMessageListener.traceIds.get();
                }

                StringBuilder classAndMethod = new StringBuilder();
                classAndMethod.append(className);
                classAndMethod.append(CLASS_METHOD_SEPARATOR);
                classAndMethod.append(methodString);

                infos[0] = traceId;
                infos[1] = "";// 暂时获取不到
                infos[2] = classAndMethod.toString();
                infos[3] = START_IDENTIFICATION;
                infos[4] = START_IDENTIFICATION;
                infos[5] = nowTime.toString();
                infos[6] = "";

                Object[] params = pjp.getArgs();
                ReqInfceBaseBO req = null;
                ReqInfoBO reqinfo = null;
                String reqNo = "";
                // Only the first argument is inspected; when it is neither request type, slots 7
                // to 20 stay null and print as empty fields.
                if (params != null && params.length > 0) {
                    if (params[0] instanceof ReqInfceBaseBO) {
                        req = (ReqInfceBaseBO) params[0];
                        reqNo = req.getReqNo();
                        if (StringUtils.isBlank(reqNo)) {
                            reqNo = "";
                        }
                        infos[7] = reqNo;
                        infos[8] = req.getSerialNumberBase();
                        infos[9] = req.getIccidBase();
                        infos[10] = req.getProvinceCode();
                        infos[11] = req.getCityCode();
                        infos[12] = req.getDistrictCode();
                        infos[13] = req.getDepartId();
                        infos[14] = req.getChannelId();
                        // Slot 15 here joins province code and staff id, for example "11_1001",
                        // whereas the ReqInfoBO branch below stores the staff id alone.
                        infos[15] = req.getProvinceCode() + "_" + req.getStaffId();
                        try {
                            // If serialization fails, toString is used instead with CRLF pairs
                            // removed, so the entry stays on one log line.
                            infos[16] = mapper.writeValueAsString(params[0]);
                        } catch (JsonProcessingException e) {
                            infos[16] = ("请求报文转json出错，改用toString方法" + params[0]).replace("\r\n", "");
                        }
                        infos[17] = "";
                        infos[18] = "";
                        infos[19] = "";
                        infos[20] = "";
                    } else if (params[0] instanceof ReqInfoBO) {
                        reqinfo = (ReqInfoBO) params[0];
                        reqNo = reqinfo.getReqNo();
                        if (StringUtils.isBlank(reqNo)) {
                            reqNo = "";
                        }
                        infos[7] = reqNo;
                        infos[8] = reqinfo.getSerialNumberBase();
                        infos[9] = reqinfo.getIccidBase();
                        infos[10] = reqinfo.getProvinceCode();
                        infos[11] = reqinfo.getCityCode();
                        infos[12] = reqinfo.getDistrictCode();
                        infos[13] = reqinfo.getDepartId();
                        infos[14] = reqinfo.getChannelId();
                        infos[15] = reqinfo.getStaffId();
                        try {
                            infos[16] = mapper.writeValueAsString(params[0]);
                        } catch (JsonProcessingException e) {
                            infos[16] = ("请求报文转json出错，改用toString方法" + params[0]).replace("\r\n", "");
                        }
                        infos[17] = "";
                        infos[18] = "";
                        infos[19] = "";
                        infos[20] = "";

                    }
                }

                aoplog.info(getLogInfoByStrings(infos));
                return infos;
            }
        }
        return null;
    }

    /**
     * aop打印入口方法出错日志
     *
     * @param infos
     * @param keyWord
     * @param e
     */
    public static void printAopErrorLog(String[] infos, String keyWord, Throwable e) {
        // A null array means the start log skipped this method.
        if (infos == null) {
            return;
        }
        Long nowTime = System.currentTimeMillis();
        infos[3] = ERROR_IDENTIFICATION;
        infos[6] = nowTime.toString();
        // Overwrites slot 18 with "8888" unconditionally, unlike printBusiAopErrorLog, which keeps
        // a code already present.
        infos[18] = "8888";
        // Stripping CRLF pairs from the stack trace keeps the whole error on one log line.
        infos[20] = ThrowableInfoUtils.getThrowableStrRep(e).replace("\r\n", "");
        aopErrorLog.error(getLogInfoByStrings(infos));
    }

    /**
     * 打印正常结束日志
     *
     * @param infos
     * @param keyWord
     * @param obj
     */
    public static void printAopEndLog(String[] infos, String keyWord, Object obj) {
        if (infos == null) {
            return;
        }
        Long nowTime = System.currentTimeMillis();
        infos[3] = END_IDENTIFICATION;
        infos[6] = nowTime.toString();
        // Only RspIntfaceBaseBO and RspInfoBO results fill slots 17 to 19. Any other return value,
        // including null, leaves them as the start log set them: empty strings when a request type
        // matched, otherwise null.
        if (obj != null && obj instanceof RspIntfaceBaseBO) {
            RspIntfaceBaseBO o = (RspIntfaceBaseBO) obj;
            try {
                infos[17] = mapper.writeValueAsString(obj);
            } catch (JsonProcessingException e) {
                infos[17] = ("请求报文转json出错，改用toString方法" + obj).replace("\r\n", "");
            }
            infos[18] = o.getRespCode();
            infos[19] = o.getRespDesc();
        } else if (obj != null && obj instanceof RspInfoBO) {
            RspInfoBO o = (RspInfoBO) obj;
            try {
                infos[17] = mapper.writeValueAsString(obj);
            } catch (JsonProcessingException e) {
                infos[17] = ("请求报文转json出错，改用toString方法" + obj).replace("\r\n", "");
            }
            infos[18] = o.getRespCode();
            infos[19] = o.getRespDesc();
        }

        aoplog.info(getLogInfoByStrings(infos));
    }

    public static final void printMQProducerLog(String className, String method, Message msg, Object body) {
        Long nowTime = System.currentTimeMillis();
        // MQ slot layout: 0 trace id, 2 class.method, 3 and 4 status markers, 5 a fixed "1.1", 6
        // time, 7 a second time slot, 8 producer or consumer id, 9 topic, 10 tag, 12 message id,
        // 13 key, 16 body JSON, 17 stack trace on errors.
        String[] infos = new String[18];
        StringBuilder classAndMethod = new StringBuilder();
        classAndMethod.append(className);
        classAndMethod.append(CLASS_METHOD_SEPARATOR);
        classAndMethod.append(method);

        // The trace id comes from the message's "TraceId" user property, not from EagleEye.
        String traceId = msg.getUserProperties("TraceId");
        infos[0] = traceId;
        infos[1] = "";// 暂时获取不到
        infos[2] = classAndMethod.toString();
        infos[3] = START_IDENTIFICATION;
        infos[4] = MQPRODUCER;
        infos[5] = "1.1";// 这里写死
        infos[6] = nowTime.toString();
        infos[7] = infos[6];// 这里写死
        // The producer id is looked up in MqProducerPool.producerIds by the message topic.
        infos[8] = MqProducerPool.producerIds.get(msg.getTopic());
        infos[9] = msg.getTopic();
        infos[10] = msg.getTag();
        infos[11] = "";// 暂时没有别的参数
        infos[12] = msg.getMsgID();
        infos[13] = msg.getKey();
        infos[14] = "";// 暂时没有
        infos[15] = "";// 暂时没有
        try {
            infos[16] = mapper.writeValueAsString(body);
        } catch (JsonProcessingException e) {
            infos[16] = ("请求报文转json出错，改用toString方法" + body).replace("\r\n", "");
        }

        mqlog.info(getLogInfoByStrings(infos));

    }

    /**
     * Builds the same 18 slots as the producer log, with "0" in slot 4 and the stack trace in slot
     * 17, and writes to the MQ error logger. It needs no array from an earlier start call.
     */
    public static void printMQErrorLog(String className, String method, Message msg, Object body, Throwable e) {
        Long nowTime = System.currentTimeMillis();
        String[] infos = new String[18];
        StringBuilder classAndMethod = new StringBuilder();
        classAndMethod.append(className);
        classAndMethod.append(CLASS_METHOD_SEPARATOR);
        classAndMethod.append(method);

        String traceId = msg.getUserProperties("TraceId");
        infos[0] = traceId;
        infos[1] = "";// 暂时获取不到
        infos[2] = classAndMethod.toString();
        infos[3] = START_IDENTIFICATION;
        infos[4] = ERROR_IDENTIFICATION;
        infos[5] = "1.1";// 这里写死
        infos[6] = nowTime.toString();
        infos[7] = infos[6];// 这里写死
        infos[8] = MqProducerPool.producerIds.get(msg.getTopic());
        infos[9] = msg.getTopic();
        infos[10] = msg.getTag();
        infos[11] = "";// 暂时没有别的参数
        infos[12] = msg.getMsgID();
        infos[13] = msg.getKey();
        infos[14] = "";// 暂时没有
        infos[15] = "";// 暂时没有
        try {
            infos[16] = mapper.writeValueAsString(body);
        } catch (JsonProcessingException ex) {
            infos[16] = ("请求报文转json出错，改用toString方法" + body).replace("\r\n", "");
        }
        infos[17] = ThrowableInfoUtils.getThrowableStrRep(e).replace("\r\n", "");

        mqErrorLog.error(getLogInfoByStrings(infos));
    }

    /**
     * Returns the array so the caller can pass it to printMQConsumerEndLog or
     * printMQConsumerErrorLog once processing finishes.
     */
    public static final String[] printMQConsumerStartLog(Message msg, MqCunsumer consumer, Object obj) {

        String[] infos = getMQConsumerStartLog(msg, consumer, obj);

        mqlog.info(getLogInfoByStrings(infos));

        return infos;

    }

    public static final String[] getMQConsumerStartLog(Message msg, MqCunsumer consumer, Object obj) {
        Long nowTime = System.currentTimeMillis();
        String[] infos = new String[18];

        String className = null;
        // For a JDK dynamic proxy, the class name of its invocation handler is logged instead of
        // the generated proxy class name.
        if (Proxy.isProxyClass(consumer.getClass())) {
            className = Proxy.getInvocationHandler(consumer).getClass().getName();
        } else {
            className = consumer.getClass().getName();
        }
        String[] consumerInfos = classNameMap.get(className);
        if (consumerInfos == null) {
            consumerInfos = new String[2];
            consumerInfos[0] = className;
            // Slot 8 later holds the env.properties value whose key is the consumer id returned by
            // subscribe(), not the id itself.
            consumerInfos[1] = props.getProperty(consumer.subscribe().getConsumerId());
            classNameMap.put(className, consumerInfos);
        }

        StringBuilder classAndMethod = new StringBuilder();
        classAndMethod.append(consumerInfos[0]);
        classAndMethod.append(CLASS_METHOD_SEPARATOR);
        classAndMethod.append(CONSUMER_METHOD_NAME);

        String traceId = msg.getUserProperties("TraceId");
        infos[0] = traceId;
        // Stores this message's trace id so printAopStartLog and printBusiAopStartLog can read it
        // when EagleEye has none.
        MqMessageListener.traceIds.set(traceId);
        infos[1] = "";// 暂时获取不到
        infos[2] = classAndMethod.toString();
        // At start, slot 3 is "2" and slot 4 is "1"; the consumer end and error methods change
        // only slot 4, slot 7 and, on error, slot 17.
        infos[3] = END_IDENTIFICATION;
        infos[4] = START_IDENTIFICATION;
        infos[5] = "1.1";// 这里写死
        infos[6] = nowTime.toString();
        infos[7] = "";
        infos[8] = consumerInfos[1];
        infos[9] = msg.getTopic();
        infos[10] = msg.getTag();
        infos[11] = "";// 暂时没有别的参数
        infos[12] = msg.getMsgID();
        infos[13] = msg.getKey();
        infos[14] = "";// 暂时没有
        infos[15] = "";// 暂时没有
        // A null body leaves slot 16 null, which prints as an empty field.
        if (obj != null) {
            try {
                infos[16] = mapper.writeValueAsString(obj);
            } catch (JsonProcessingException ex) {
                infos[16] = ("请求报文转json出错，改用toString方法" + obj).replace("\r\n", "");
            }
        }
        return infos;

    }

    /**
     * infos must be the non-null array from printMQConsumerStartLog. Slot 7 receives the finish
     * time while slot 6 keeps the start time, so both appear on the end line.
     */
    public static void printMQConsumerEndLog(String[] infos) {
        Long nowTime = System.currentTimeMillis();
        infos[4] = END_IDENTIFICATION;
        infos[7] = nowTime.toString();

        mqlog.info(getLogInfoByStrings(infos));

    }

    /**
     * Same as the end log, but it writes "0" to slot 4 and the stack trace to slot 17, and logs to
     * the MQ error logger.
     */
    public static void printMQConsumerErrorLog(String[] infos, Throwable e) {
        Long nowTime = System.currentTimeMillis();
        infos[4] = ERROR_IDENTIFICATION;
        infos[7] = nowTime.toString();
        infos[17] = ThrowableInfoUtils.getThrowableStrRep(e).replace("\r\n", "");

        mqErrorLog.error(getLogInfoByStrings(infos));

    }

    public static final String[] printBusiAopStartLog(ProceedingJoinPoint pjp) throws Throwable {
        Long nowTime = System.currentTimeMillis();
        // The trace id is resolved before the method-name check here. Slot 1 and slots 7 to 15 are
        // never set and print as empty fields.
        String traceId = getTraceId();
        if (StringUtils.isBlank(traceId)) {
            traceId = MqMessageListener.traceIds.get();
        }
        String className = pjp.getTarget().getClass().getName();
        String methodString = pjp.getSignature().getName();

        if (!excludeMethods.equals(methodString)) {
            if (!CONSUMER_METHOD_NAME.equals(methodString)) {

                StringBuilder classAndMethod = new StringBuilder();
                classAndMethod.append(className);
                classAndMethod.append(CLASS_METHOD_SEPARATOR);
                classAndMethod.append(methodString);

                String[] infos = new String[21];
                infos[0] = traceId;
                infos[2] = classAndMethod.toString();
                infos[3] = START_IDENTIFICATION;
                infos[4] = "1.1";

                infos[5] = nowTime.toString();
                infos[6] = "";

                Object[] params = pjp.getArgs();

                if (params != null && params.length > 0) {
                    // A single argument is serialized as is. Several are joined into a bracketed,
                    // comma-separated list in which a null or unserializable argument appears as
                    // null, so arguments "a" and null give ["a",null].
                    if (params.length == 1) {
                        try {
                            infos[16] = mapper.writeValueAsString(params[0]);
                        } catch (JsonProcessingException e) {
                            infos[16] = ("请求报文转json出错，改用toString方法" + params[0]).replace("\r\n", "");
                        }
                    } else {
                        StringBuilder paramsStr = new StringBuilder();
                        paramsStr.append("[");
                        String objStr;
                        for (Object obj : params) {
                            objStr = null;
                            if (obj != null) {
                                try {
                                    objStr = mapper.writeValueAsString(obj);
                                } catch (JsonProcessingException e) {
                                    objStr = null;
                                }
                            }
                            paramsStr.append(objStr);
                            paramsStr.append(",");
                        }
                        // Drops the trailing comma; the loop always adds at least one, since
                        // params is non-empty here.
                        paramsStr.setLength(paramsStr.length() - 1);
                        paramsStr.append("]");

                        infos[16] = paramsStr.toString();
                    }
                }
                busilog.info(getLogInfoByStrings(infos));
                return infos;
            }
        }

        return null;
    }

    /**
     * 记录业务的出错日志
     *
     * @param infos
     * @param e
     */
    public static void printBusiAopErrorLog(String[] infos, Throwable e) {
        // Returns at once when the start log skipped the method.
        if (infos == null) {
            return;
        }
        Long nowTime = System.currentTimeMillis();
        infos[3] = ERROR_IDENTIFICATION;
        infos[6] = nowTime.toString();
        // Sets "8888" only when slot 18 is still null, keeping any response code already recorded.
        if (infos[18] == null) {
            infos[18] = "8888";
        }
        infos[20] = ThrowableInfoUtils.getThrowableStrRep(e).replace("\r\n", "");
        busiErrorLog.error(getLogInfoByStrings(infos));
    }

    /**
     * 打印正常结束日志
     *
     * @param infos
     */
    public static void printBusiAopEndLog(String[] infos) {
        if (infos == null) {
            return;
        }
        Long nowTime = System.currentTimeMillis();
        infos[3] = END_IDENTIFICATION;
        infos[6] = nowTime.toString();

        busilog.info(getLogInfoByStrings(infos));
    }

    /**
     * Joins every slot with "|", turning null or blank slots into empty fields, then drops the
     * trailing separator; for example {"t1", null, "A.b"} gives "t1||A.b". The field count stays
     * fixed, so positions line up across the start, end and error lines of one call.
     */
    private static final String getLogInfoByStrings(String[] infos) {
        StringBuilder stb = new StringBuilder();
        for (String info : infos) {
            if (StringUtils.isBlank(info)) {
                info = "";
            }
            stb.append(info + SEPARATOR);

        }
        if (stb.length() > 1) {
            stb.setLength(stb.length() - 1);
        }
        return stb.toString();
    }

    /**
     * Turns a blank EagleEye trace id into "" so callers can test it with isBlank and fall back to
     * the MQ trace id.
     */
    private static final String getTraceId() {
        String traceId = EagleEye.getTraceId();
        if (StringUtils.isBlank(traceId)) {
            traceId = "";
        }
        return traceId;
    }

}
