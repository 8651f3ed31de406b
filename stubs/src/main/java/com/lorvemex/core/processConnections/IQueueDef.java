package com.lorvemex.core.processConnections;

/** Stand-in (host) for the framework's queue of a process-connections diagram; the name may be an EL expression. */
public interface IQueueDef {

    String getQueueId();

    String getQueueName();

    boolean isFullyQualified();

    String getWildCard();

    IQueueMetaData getMetaData();
}
