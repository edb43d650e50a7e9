/*
 * Calls a public no-argument method by name on an object, but only when that method carries the
 * JsBridgeInterface annotation, and returns its result.
 */
package com.youdao.jssdk.common.util;

import com.youdao.jssdk.jsbridge.JsBridgeInterface;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectionUtils {

    /**
     * Returns null in several cases: null input, a missing or unannotated method, a void method,
     * or an invoked method that throws. The caught exceptions are all swallowed.
     */
    public static Object tryInvoke(Object object, String methodName) {
        if (null == object || null == methodName) return null;

        Class<?> objectClass = object.getClass();

        Method method = null;
        try {
            method = objectClass.getMethod(methodName);
            if (null != method) {
                JsBridgeInterface annotation = method.getAnnotation(JsBridgeInterface.class);
                if (null != annotation) {
                    return method.invoke(object);
                }
            }
        } catch (NoSuchMethodException e) {
            // do nothing
        } catch (IllegalAccessException e) {
            // do nothing
        } catch (InvocationTargetException e) {
            // do nothing
        }
        return null;
    }
}
