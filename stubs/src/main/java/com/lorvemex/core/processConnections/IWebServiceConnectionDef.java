package com.lorvemex.core.processConnections;

import com.lorvemex.core.application.process.IParameterDefList;

import java.util.Map;

/** Stand-in (host) for the framework's web service connection provider: per-operation transforms and parameters. */
public interface IWebServiceConnectionDef extends IConnectionProviderDef {

    Map<String, IConnectionMessageTransformsDef> getOperationTransforms();

    /** Never null. */
    Map<String, IParameterDefList> getOperationConnectionParameters();
}
