/*
 * Unwraps Spring AOP proxies, proxy inside proxy, down to the target object.
 */
package com.evberia.base.util;

import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;

/**
 * 类工具
 */
public class ClassUtils {

    /**
     * 取Spring AOP代理背后的目标对象，非代理对象原样返回
     */
    public static Object getTarget(Object proxy) throws Exception {
        Object target = proxy;
        // Loops because a proxy can wrap another proxy; it stops at the first object that is not
        // an Advised AOP proxy.
        while (AopUtils.isAopProxy(target) && target instanceof Advised) {
            target = ((Advised) target).getTargetSource().getTarget();
        }
        return target;
    }
}
