package com.lorvemex.core.webService.epr;

/** Stand-in (host) for the framework's SOAP over HTTP service endpoint reference. */
public interface ISoapHttpEndpoint extends IBaseServiceEndpointReference {
}
