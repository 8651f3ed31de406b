package com.lorvemex.core.processConnections;

import com.lorvemex.core.application.process.IApplicationProcessDataType;

import java.util.Collection;

/** Stand-in (host) for the framework's queue metadata: the queue's declared variables. */
public interface IQueueMetaData {

    Collection<IApplicationProcessDataType> getVariables();
}
