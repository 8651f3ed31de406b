package com.lorvemex.core.processConnections;

/** Stand-in (host) for the framework's file queue endpoint: the queue root (may hold ${...}). */
public interface IFileQueueProviderEndpointReference extends IQueueProviderEndpointReference {

    String getUrl();
}
