/*
 * Maps each toolkit log level to the matching android.util.Log call. All of them derive the tag
 * the same way from the caller argument.
 */
package com.ixnotec.dragon.toolkit.oem.impl;

import android.util.Log;

/**
 * Android implementation of the toolkit logging: writes to android.util.Log with the simple name
 * of the caller's class as tag.
 */
public final class LoggerOem {

    private LoggerOem() {
    }

    /**
     * A null caller gets the fixed tag "NMT". A Class object is used as is, so static code can
     * pass X.class.
     */
    private static String tag(Object caller) {
        if (caller == null) {
            return "NMT";
        }
        Class<?> c = (caller instanceof Class) ? (Class<?>) caller : caller.getClass();
        String name = c.getName();
        // Keeps the text after the last dot: "com.a.Foo" gives "Foo", and "com.a.Outer$Inner"
        // keeps "Outer$Inner". A name without dots gives lastIndexOf -1, so substring(0) returns
        // the whole name.
        return name.substring(name.lastIndexOf('.') + 1);
    }

    public static void verbose(Object caller, String msg) {
        Log.v(tag(caller), msg);
    }

    public static void debug(Object caller, String msg) {
        Log.d(tag(caller), msg);
    }

    public static void info(Object caller, String msg) {
        Log.i(tag(caller), msg);
    }

    public static void warn(Object caller, String msg) {
        Log.w(tag(caller), msg);
    }

    public static void error(Object caller, String msg) {
        Log.e(tag(caller), msg);
    }

    public static void error(Object caller, String msg, Throwable t) {
        Log.e(tag(caller), msg, t);
    }

    /**
     * Log.wtf is Android's level for conditions that should never happen.
     */
    public static void fatal(Object caller, String msg) {
        Log.wtf(tag(caller), msg);
    }

    public static void fatal(Object caller, String msg, Throwable t) {
        Log.wtf(tag(caller), msg, t);
    }
}
