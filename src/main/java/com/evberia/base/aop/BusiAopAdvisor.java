/*
 * Around advice that logs each intercepted call: it asks LogUtils for an info array before
 * proceeding, fills the result or the error details into that array, and passes it to the end log
 * or the error log. Any exception from the call is rethrown after logging, so callers see the same
 * failure.
 */
package com.evberia.base.aop;

import com.evberia.base.util.LogUtils;
import com.evberia.common.exception.ResourceException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.aspectj.lang.ProceedingJoinPoint;
import org.springframework.core.Ordered;

/**
 * 切面类进行每次请求的监控。
 *
 */
public class BusiAopAdvisor implements Ordered {
    /**
     * Spring ranks advice by this value, and lower numbers run earlier.
     */
    public int getOrder() {
        return 100;
    }
    /**
     * aop请求拦截方法。
     */
    public Object throwAopTreat(ProceedingJoinPoint pjp) throws Throwable {
        // May be null, so the result and ResourceException paths write into it only after a null
        // check.
        String[] infos = LogUtils.printBusiAopStartLog(pjp);
        Object returnObj = null;
        try {
            returnObj = pjp.proceed();
        }catch (ResourceException e) {
            if(infos!=null) {
                infos[18] = e.getMsgCode();
                // Only a ResourceException with exactly one argument gets it stored in slot 19;
                // zero or several arguments leave that slot unchanged.
                if(e.getArgs()!=null && e.getArgs().length == 1) {
                    infos[19] = e.getArgs()[0];
                }
                LogUtils.printBusiAopErrorLog(infos, e);
            }
            throw e;
        }catch (Throwable e) {
            LogUtils.printBusiAopErrorLog(infos, e);
            throw e;
        }
        // The end log runs only when the call returns normally.
        if(infos!=null ) {
            if(returnObj!=null) {
                ObjectMapper mapper = new ObjectMapper();
                try {
                    infos[17] = mapper.writeValueAsString(returnObj);
                } catch (JsonProcessingException e) {
                    // If JSON conversion fails, the toString text is used with CRLF pairs removed,
                    // keeping the log entry on one line.
                    infos[17] = ("请求报文转json出错，改用toString方法" + returnObj).replace("\r\n","");
                }
            }
            LogUtils.printBusiAopEndLog(infos);
        }
        return returnObj;
    }
}
