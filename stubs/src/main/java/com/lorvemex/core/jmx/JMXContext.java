package com.lorvemex.core.jmx;

import com.lorvemex.core.utilities.PropertyRegistry;

/** Stand-in for the framework's JMX context: the application's JMX domain (setting JMX.DomainName). */
public class JMXContext {

    private static final JMXContext INSTANCE = new JMXContext();

    private JMXContext() {
    }

    public static JMXContext getInstance() {
        return INSTANCE;
    }

    public String getDomainName() {
        return PropertyRegistry.getCoreConfigs().getProperty("JMX.DomainName", "Lorvemex");
    }
}
