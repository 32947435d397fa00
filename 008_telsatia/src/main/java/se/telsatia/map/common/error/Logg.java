package se.telsatia.map.common.error;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.Util;

/**
 * Just a simple logging class, it retrieves a logger for the calling class and stores it in a HashMap,
 * later calls from the same class get the same logger from the cache instead of creating it again.
 * 
 */
public class Logg {

    /**
     * This HashMap is not synchronized itself; all access goes through the synchronized getLogger.
     */
    private static final HashMap<Class<?>, Logger> loggerCache = new HashMap<Class<?>, Logger>();

    /**
     * The method is synchronized, so the containsKey, put and get steps run as one step. SLF4J
     * returns equal loggers for the same class.
     */
    private static synchronized Logger getLogger(Class<?> callerClass) {
        if (!loggerCache.containsKey(callerClass)) {
            loggerCache.put(callerClass, LoggerFactory.getLogger(callerClass));
        }
        return loggerCache.get(callerClass);
    }

    public static void debug(String format, Object... arguments) {
        // getCallingClass finds the class that called into Logg, so log lines are named after the
        // caller and not after Logg.
        Logg.getLogger(Util.getCallingClass()).debug(format, arguments);
    }

    public static void error(String msg, Throwable t) {
        Logg.getLogger(Util.getCallingClass()).error(msg, t);
    }

    public static void error(String format, Object... arguments) {
        Logg.getLogger(Util.getCallingClass()).error(format, arguments);
    }

    public static void info(String format, Object... arguments) {
        Logg.getLogger(Util.getCallingClass()).info(format, arguments);
    }

    public static void trace(String format, Object... arguments) {
        Logg.getLogger(Util.getCallingClass()).trace(format, arguments);
    }

    public static void trace(String msg, Throwable t) {
        Logg.getLogger(Util.getCallingClass()).trace(msg, t);
    }

    public static void warn(String format, Object... arguments) {
        Logg.getLogger(Util.getCallingClass()).warn(format, arguments);
    }

    public static void warn(String msg, Throwable t) {
        Logg.getLogger(Util.getCallingClass()).warn(msg, t);
    }
}
