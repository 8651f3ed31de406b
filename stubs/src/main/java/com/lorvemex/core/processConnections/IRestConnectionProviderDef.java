package com.lorvemex.core.processConnections;

/** Stand-in (host) for the framework's REST connection provider: the service URL. */
public interface IRestConnectionProviderDef extends IConnectionProviderDef {

    String getUrl();
}
