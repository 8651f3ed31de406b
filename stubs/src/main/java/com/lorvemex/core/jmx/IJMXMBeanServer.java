package com.lorvemex.core.jmx;

/**
 * Stand-in for the framework's MBean server of one domain: beans are named by free text, which
 * becomes the object name {@code domain:name="text"}.
 */
public interface IJMXMBeanServer {

    boolean isRegistered(String name) throws JMXException;

    void registerMBean(Object mbean, String name) throws JMXException;

    void unregisterMBean(String name) throws JMXException;
}
