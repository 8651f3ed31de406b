package com.lorvemex.core.jmx;

/** Stand-in for the framework's JMXException: keeps the JMX cause. */
public class JMXException extends Exception {

    private static final long serialVersionUID = 1L;

    public JMXException(String message, Throwable cause) {
        super(message, cause);
    }
}
