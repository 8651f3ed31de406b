package com.lorvemex.core.processConnections;

import com.lorvemex.core.signOn.IUserPrincipal;

/** Stand-in (host) for the framework's HTTP queue endpoint: URL, monitoring tag and user principal. */
public interface IHttpQueueProviderEndpointReference extends IQueueProviderEndpointReference {

    String getUrl();

    String getMonitoringTag();

    IUserPrincipal getUserPrincipal();
}
