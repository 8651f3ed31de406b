package com.lorvemex.core.webService.epr;

/** Stand-in (host) for the framework's RMI service endpoint reference. */
public interface IRMIEndpoint extends IBaseServiceEndpointReference {
}
