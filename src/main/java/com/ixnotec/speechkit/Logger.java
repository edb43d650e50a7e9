/*
 * A lazily created singleton that forwards each log level, with its source object and text, to the
 * matching static LoggerOem call. setInstance can swap in another Logger or clear it; after a null
 * is set, the next instance() call builds a fresh one.
 */
package com.ixnotec.speechkit;

import com.ixnotec.dragon.toolkit.oem.impl.LoggerOem;

class Logger {   
    private static Logger _instance;

    public static Logger instance() {
        if(_instance == null) {
            _instance = new Logger();
        }
        return _instance;
    }
    
    static void setInstance(Logger instance) {
    	_instance = instance;
    }
    
    private Logger() {
    } 
    
    public void verbose(Object source, String text) {
    	LoggerOem.verbose(source, text);
    }
    
    public void debug(Object source, String text) {
    	LoggerOem.debug(source, text);
    }
    
    public void info(Object source, String text) {
    	LoggerOem.info(source, text);
    }

    public void warn(Object source, String text) {
        LoggerOem.warn(source, text);
    }
    
    public void error(Object source, String text) {
    	LoggerOem.error(source, text);
    }
    
    public void error(Object source, String text, Throwable tr) {
    	LoggerOem.error(source, text, tr);
    }
    
    public void fatal(Object source, String text) {
    	LoggerOem.fatal(source, text);
    }
    
    public void fatal(Object source, String text, Throwable tr) {
    	LoggerOem.fatal(source, text, tr);
    }

}
