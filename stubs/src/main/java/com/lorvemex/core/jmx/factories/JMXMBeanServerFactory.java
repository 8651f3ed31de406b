package com.lorvemex.core.jmx.factories;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import com.lorvemex.core.jmx.IJMXMBeanServer;
import com.lorvemex.core.jmx.JMXException;

/**
 * Stand-in for the framework's MBean server factory: per domain, a view of the platform MBean
 * server where a free-text name maps to {@code domain:name="text"} (quoted object name value).
 */
public class JMXMBeanServerFactory {

    private static final JMXMBeanServerFactory INSTANCE = new JMXMBeanServerFactory();

    private JMXMBeanServerFactory() {
    }

    public static JMXMBeanServerFactory getInstance() {
        return INSTANCE;
    }

    public IJMXMBeanServer getMBeanServer(String domain) throws JMXException {
        if (domain == null || domain.isEmpty()) {
            throw new JMXException("No JMX domain given", null);
        }
        return new DomainMBeanServer(ManagementFactory.getPlatformMBeanServer(), domain);
    }

    private static final class DomainMBeanServer implements IJMXMBeanServer {

        private final MBeanServer server;
        private final String domain;

        DomainMBeanServer(MBeanServer server, String domain) {
            this.server = server;
            this.domain = domain;
        }

        private ObjectName objectName(String name) throws JMXException {
            try {
                return new ObjectName(domain, "name", ObjectName.quote(name));
            } catch (MalformedObjectNameException | NullPointerException e) {
                throw new JMXException("Invalid MBean name " + name, e);
            }
        }

        @Override
        public boolean isRegistered(String name) throws JMXException {
            return server.isRegistered(objectName(name));
        }

        @Override
        public void registerMBean(Object mbean, String name) throws JMXException {
            ObjectName objectName = objectName(name);
            try {
                server.registerMBean(mbean, objectName);
            } catch (Exception e) {
                throw new JMXException("Failed to register MBean " + name, e);
            }
        }

        @Override
        public void unregisterMBean(String name) throws JMXException {
            ObjectName objectName = objectName(name);
            try {
                server.unregisterMBean(objectName);
            } catch (Exception e) {
                throw new JMXException("Failed to unregister MBean " + name, e);
            }
        }
    }
}
