/*
 * Captures what the advice and LogUtils write to four named loggers through one in-memory logback
 * appender, and checks the pipe-separated fields. advisorAroundABean runs OrderService through the
 * Spring context in aop-context.xml; interfaceCallLogs calls the LogUtils start, end and error
 * methods directly on a proxy-built join point. fields turns each line into an array whose slot 0
 * is the logger's simple name. After it come slot 1 the trace id, 3 the method, 4 the phase (1
 * start, 2 end, 0 error), 8–16 request context, 17 arguments, 18 result, 19 code, 20 message and
 * 21 stack trace.
 */
package com.evberia.base.aop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evberia.base.mq.MqMessageListener;
import com.evberia.base.util.LogUtils;
import com.evberia.common.exception.ResourceException;
import com.evberia.common.intfce.bo.ReqInfceBaseBO;
import com.evberia.common.intfce.bo.RspIntfaceBaseBO;
import com.evberia.function.bo.ReqInfoBO;
import com.taobao.eagleeye.EagleEye;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

public class CallLoggingTest {

    /**
     * The advised bean: create returns normally, refuse throws a ResourceException with code B003,
     * crash throws a plain IllegalStateException, and execute, though it throws, produces no log
     * lines.
     */
    public static class OrderService {
        public List<String> create(String card, int amount) {
            return Collections.singletonList(card + "x" + amount);
        }

        public void refuse(String card) {
            throw new ResourceException("B003", "card " + card + " refused");
        }

        public void crash() {
            throw new IllegalStateException("down");
        }

        public void execute(String tag, Object msg) {
            throw new ResourceException("B004", "consumer failed");
        }
    }

    /**
     * One appender on all four loggers keeps lines in the order they were written, whichever
     * logger took them.
     */
    private final ListAppender<ILoggingEvent> lines = new ListAppender<ILoggingEvent>();

    @Before
    public void capture() {
        lines.start();
        for (String name : new String[] {"BusiLogger", "BusiErrorLogger", "AOPLogger", "AOPErrorLogger"}) {
            ((Logger) LoggerFactory.getLogger("com.evberia.base.util." + name)).addAppender(lines);
        }
    }

    @After
    public void release() {
        for (String name : new String[] {"BusiLogger", "BusiErrorLogger", "AOPLogger", "AOPErrorLogger"}) {
            ((Logger) LoggerFactory.getLogger("com.evberia.base.util." + name)).detachAppender(lines);
        }
        // The MQ trace id is a ThreadLocal and the EagleEye trace is ended here, so neither leaks
        // into the next test even when an assertion fails mid-test.
        EagleEye.endTrace();
        MqMessageListener.traceIds.remove();
    }

    /** each captured line as "logger|fields", the fields split on | */
    private List<String[]> fields() {
        List<String[]> result = new ArrayList<String[]>();
        for (ILoggingEvent e : lines.list) {
            // Limit -1 keeps trailing empty fields, so a record ending in an empty column still
            // yields all 22 slots.
            String logger = e.getLoggerName().substring(e.getLoggerName().lastIndexOf('.') + 1);
            result.add((logger + "|" + e.getFormattedMessage()).split("\\|", -1));
        }
        // Clearing lets each call return only the lines logged since the previous call.
        lines.list.clear();
        return result;
    }

    @Test
    public void advisorAroundABean() {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("aop-context.xml");
        OrderService service = context.getBean(OrderService.class);
        String method = OrderService.class.getName() + ".";

        EagleEye.startTrace("trace-1");
        assertEquals(Collections.singletonList("cardx2"), service.create("card", 2));
        List<String[]> logged = fields();
        assertEquals(2, logged.size());
        String[] start = logged.get(0);
        assertEquals("BusiLogger", start[0]);
        assertEquals(22, start.length);
        assertEquals("trace-1", start[1]);
        assertEquals(method + "create", start[3]);
        assertEquals("1", start[4]);
        // Arguments are logged as a JSON array: the String quoted, the int bare.
        assertEquals("[\"card\",2]", start[17]);
        String[] end = logged.get(1);
        assertEquals("2", end[4]);
        assertEquals("[\"cardx2\"]", end[18]);
        assertEquals("", end[19]);
        EagleEye.endTrace();

        // No EagleEye trace is active now, so the id comes from the MQ listener's thread-local.
        MqMessageListener.traceIds.set("mq-trace");
        try {
            service.refuse("c9");
            fail();
        } catch (ResourceException e) {
            assertEquals("B003", e.getMsgCode());
        }
        logged = fields();
        String[] error = logged.get(1);
        assertEquals("BusiErrorLogger", error[0]);
        assertEquals("mq-trace", error[1]);
        assertEquals("0", error[4]);
        assertEquals("B003", error[19]);
        assertEquals("card c9 refused", error[20]);
        assertTrue(error[21].startsWith(ResourceException.class.getName()));
        // the whole stack trace stays on the record's one line
        assertTrue(error[21], !error[21].contains("\n") && error[21].contains("at " + OrderService.class.getName()));

        // A non-ResourceException is rethrown unchanged and logged with code 8888 in slot 19.
        IllegalStateException down = null;
        try {
            service.crash();
        } catch (IllegalStateException e) {
            down = e;
        }
        assertEquals("down", down.getMessage());
        assertEquals("8888", fields().get(1)[19]);

        try {
            service.execute("tag", "msg");
            fail();
        } catch (ResourceException e) {
            assertEquals("B004", e.getMsgCode());
        }
        // Even a failing execute call leaves no lines.
        assertEquals(0, fields().size());
        context.close();
    }

    /**
     * Builds a join point from JDK dynamic proxies: getTarget answers target, getSignature returns
     * a Signature whose every method returns name, and every other method returns args, which is
     * what getArgs needs. The logged method therefore reads as the target's class name plus name.
     */
    private static ProceedingJoinPoint joinPoint(Object target, String name, Object... args) {
        Signature signature = (Signature) Proxy.newProxyInstance(Signature.class.getClassLoader(),
                new Class<?>[] {Signature.class}, (p, m, a) -> name);
        return (ProceedingJoinPoint) Proxy.newProxyInstance(ProceedingJoinPoint.class.getClassLoader(),
                new Class<?>[] {ProceedingJoinPoint.class}, (p, m, a) -> "getTarget".equals(m.getName()) ? target
                        : "getSignature".equals(m.getName()) ? signature : args);
    }

    @Test
    public void interfaceCallLogs() throws Throwable {
        ReqInfceBaseBO req = new ReqInfceBaseBO();
        req.setReqNo("R1");
        req.setSerialNumberBase("18600000001");
        req.setIccidBase("8986001");
        req.setProvinceCode("11");
        req.setCityCode("110");
        req.setDistrictCode("1101");
        req.setDepartId("dept");
        req.setChannelId("ch");
        req.setStaffId("staff");
        // The returned array is handed back to the end or error call so that call can complete the
        // same record.
        String[] infos = LogUtils.printAopStartLog(joinPoint(this, "query", req));
        RspIntfaceBaseBO rsp = new RspIntfaceBaseBO();
        rsp.setRespCode("0000");
        rsp.setRespDesc("ok");
        LogUtils.printAopEndLog(infos, null, rsp);
        List<String[]> logged = fields();
        assertEquals(getClass().getName() + ".query", logged.get(0)[3]);
        // Nine context values in declaration order, with the staff id prefixed by the province
        // code.
        assertEquals("R1|18600000001|8986001|11|110|1101|dept|ch|11_staff",
                String.join("|", java.util.Arrays.copyOfRange(logged.get(0), 8, 17)));
        String[] end = logged.get(1);
        assertEquals("AOPLogger", end[0]);
        assertEquals("2", end[4]);
        assertEquals("0000", end[19]);
        assertEquals("ok", end[20]);

        ReqInfoBO info = new ReqInfoBO();
        info.setProvinceCode("11");
        info.setStaffId("staff");
        // A plain ReqInfoBO: absent values log as empty, and the staff id stays unprefixed, unlike
        // the interface request above.
        infos = LogUtils.printAopStartLog(joinPoint(this, "query", info));
        LogUtils.printAopErrorLog(infos, null, new IllegalStateException("down"));
        logged = fields();
        assertEquals("staff", logged.get(0)[16]);
        assertEquals("", logged.get(0)[8]);
        assertEquals("AOPErrorLogger", logged.get(1)[0]);
        assertEquals("8888", logged.get(1)[19]);

        // For a method named subscribe the start call returns null and logs nothing.
        assertNull(LogUtils.printAopStartLog(joinPoint(this, "subscribe", req)));
        assertSame(0, fields().size());
    }
}
