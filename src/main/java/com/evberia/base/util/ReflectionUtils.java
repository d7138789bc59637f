/*
 * Finds a method by name alone, searching the class hierarchy, and makes it accessible.
 */
package com.evberia.base.util;

import java.lang.reflect.Method;

/**
 * 反射工具
 */
public class ReflectionUtils {

    /**
     * 在对象的类及其父类中查找声明的同名方法，并设为可访问
     * @return 找不到时返回null
     */
    public static Method getDeclaredMethod(Object obj, String methodName) {
        // Walks up from the runtime class, so a subclass method wins over a parent method with the
        // same name. Parameter types are ignored, and among overloads the first one returned by
        // getDeclaredMethods is used, in no specified order.
        for (Class<?> clazz = obj.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            for (Method method : clazz.getDeclaredMethods()) {
                // Compiler-generated bridge methods are skipped.
                if (method.getName().equals(methodName) && !method.isBridge()) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }
}
