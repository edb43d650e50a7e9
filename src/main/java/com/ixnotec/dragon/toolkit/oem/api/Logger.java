package com.ixnotec.dragon.toolkit.oem.api;

import com.ixnotec.dragon.toolkit.oem.impl.LoggerOem;

/**
 * Static logging entry point of the toolkit; every call is tagged with the class of the caller.
 */
public final class Logger {

    private Logger() {
    }

    /**
     * caller may be an object or a Class; a null caller logs under a fixed default tag.
     */
    public static void verbose(Object caller, String msg) {
        LoggerOem.verbose(caller, msg);
    }

    public static void debug(Object caller, String msg) {
        LoggerOem.debug(caller, msg);
    }

    public static void info(Object caller, String msg) {
        LoggerOem.info(caller, msg);
    }

    public static void warn(Object caller, String msg) {
        LoggerOem.warn(caller, msg);
    }

    public static void error(Object caller, String msg) {
        LoggerOem.error(caller, msg);
    }

    /**
     * t is passed on so that its stack trace reaches the log.
     */
    public static void error(Object caller, String msg, Throwable t) {
        LoggerOem.error(caller, msg, t);
    }
}
