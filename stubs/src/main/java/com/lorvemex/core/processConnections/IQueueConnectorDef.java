package com.lorvemex.core.processConnections;

/** Stand-in (host) for the framework's queue connector process: moves messages from one queue to another. */
public interface IQueueConnectorDef extends IConnectedProcessDef<IQueueConnectorDef> {

    String getListExpression();

    String getListVariable();

    Integer getBatchSize();

    int getPollInterval();

    String getTransform();
}
