package com.lorvemex.core.utilities;

import java.util.logging.Level;

/** Stand-in for the framework's Logger over java.util.logging; levels are its int values (debug = 300). */
public class Logger {

    private final java.util.logging.Logger delegate;

    private Logger(String name) {
        this.delegate = java.util.logging.Logger.getLogger(name);
    }

    public static Logger getLogger(Class<?> type) {
        return new Logger(type.getName());
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    public void log(int level, String message) {
        delegate.log(Level.parse(Integer.toString(level)), message);
    }

    public void log(int level, String message, Throwable thrown) {
        delegate.log(Level.parse(Integer.toString(level)), message, thrown);
    }

    public boolean isDebugEnabled() {
        return delegate.isLoggable(Level.FINEST);
    }
}
