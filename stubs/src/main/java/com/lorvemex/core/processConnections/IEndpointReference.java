package com.lorvemex.core.processConnections;

/** Stand-in (host) for the framework's endpoint reference of a connection provider: a marker. */
public interface IEndpointReference {
}
