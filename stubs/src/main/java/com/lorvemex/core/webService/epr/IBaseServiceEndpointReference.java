package com.lorvemex.core.webService.epr;

import com.lorvemex.core.processConnections.IEndpointReference;
import com.lorvemex.core.signOn.IUserPrincipal;

/** Stand-in (host) for the framework's service endpoint reference: the service address and its user principal. */
public interface IBaseServiceEndpointReference extends IEndpointReference {

    String getAddress();

    IUserPrincipal getUserPrincipal();

    void setUserPrincipal(IUserPrincipal userPrincipal);
}
