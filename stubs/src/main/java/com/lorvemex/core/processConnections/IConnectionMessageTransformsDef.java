package com.lorvemex.core.processConnections;

import java.util.Map;

/** Stand-in (host) for the framework's message transforms of a web service operation. */
public interface IConnectionMessageTransformsDef {

    String getInboundTransform();

    String getOutboundTransform();

    String getFaultTransform();

    Map<String, String> getInboundTransformParameters();

    Map<String, String> getOutboundTransformParameters();

    Map<String, String> getFaultTransformParameters();
}
