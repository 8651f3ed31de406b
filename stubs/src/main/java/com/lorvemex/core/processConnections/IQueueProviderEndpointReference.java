package com.lorvemex.core.processConnections;

/**
 * Stand-in (host) for the framework's queue provider endpoint reference: named text properties
 * (no null values). {@code setProperty} lets the connection resolver store evaluated values.
 */
public interface IQueueProviderEndpointReference extends IEndpointReference {

    Iterable<String> getPropertyNames();

    /** The property, or null when absent. */
    String getProperty(String name);

    String getProperty(String name, String defaultValue);

    boolean getBooleanProperty(String name, boolean defaultValue);

    void setProperty(String name, String value);
}
