package com.lorvemex.core.queues.connection;

import com.lorvemex.core.el.IApplicationProcessELEvaluator;
import com.lorvemex.core.processConnections.IConnectionProviderDef;
import com.lorvemex.core.processConnections.IEndpointReference;
import com.lorvemex.core.processConnections.IProcessConnectionDef;
import com.lorvemex.core.processConnections.IProcessConnectionsContext;
import com.lorvemex.core.queues.QueueException;

import java.util.List;

/**
 * Stand-in (host) for the framework's resolver of queue connections over one process-connections
 * diagram: a (connected process, connection point) pair names the connection whose connection id
 * is the point and which leads into or out of the process; its other end is the queue.
 */
public interface IProcessConnectionResolver {

    /** The evaluator for EL queue names and endpoint properties; a plain one when none is set. */
    void setELEvaluator(IApplicationProcessELEvaluator evaluator);

    /** The provider of the connection, or null when there is no such connection or provider. */
    IConnectionProviderDef resolveConnectionProvider(String connectedProcessId, String connectionPointId);

    /** A new (unopened) connection from the provider's factory; QE "FailedToResolveQueueConnection" if none. */
    IQueueConnection resolveConnection(IProcessConnectionsContext context, String connectedProcessId,
            String connectionPointId) throws QueueException;

    /** The queue name at the other end of the connection, EL-evaluated with the context's variables. */
    String resolveQueueName(IProcessConnectionsContext context, String connectedProcessId, String connectionPointId)
            throws QueueException;

    /** The connections leaving the queue of that (id or resolved) name. */
    List<IProcessConnectionDef> resolveSubscriberConnections(IProcessConnectionsContext context, String queueName)
            throws QueueException;

    /** The management bean of the provider of the connection from the queue to toId, or null. */
    IQueueConnectionManagementBean resolveQueueManagementBean(IProcessConnectionsContext context, String queueName,
            String toId) throws QueueException;

    /** Replaces each queue endpoint property holding an EL expression by its value. */
    void resolveEndpointVariables(IEndpointReference endpointReference) throws QueueException;
}
