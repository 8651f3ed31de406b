package com.lorvemex.core.queues.connection;

import com.lorvemex.core.application.process.ApplicationProcessData;
import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.el.ApplicationProcessELEvaluator;
import com.lorvemex.core.el.ELUtils;
import com.lorvemex.core.el.IApplicationProcessELEvaluator;
import com.lorvemex.core.processConnections.ConnectionProviderDefKey;
import com.lorvemex.core.processConnections.IConnectionProviderDef;
import com.lorvemex.core.processConnections.IEndpointReference;
import com.lorvemex.core.processConnections.IProcessConnectionDef;
import com.lorvemex.core.processConnections.IProcessConnectionDef.IdType;
import com.lorvemex.core.processConnections.IProcessConnectionsContext;
import com.lorvemex.core.processConnections.IProcessConnectionsDef;
import com.lorvemex.core.processConnections.IQueueConnectionProviderDef;
import com.lorvemex.core.processConnections.IQueueDef;
import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.processConnections.ProcessConnectionsDefKey;
import com.lorvemex.core.processConnections.ProcessConnectionsDefServer;
import com.lorvemex.core.processConnections.QueueDefKey;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.servers.LockType;
import com.lorvemex.core.utilities.ClassFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (host) for the framework's process connection resolver over the diagram stored in
 * ProcessConnectionsDefServer; a new resolver per call of {@link #getInstance}.
 */
public class ProcessConnectionResolver implements IProcessConnectionResolver {

    public static final String FAILED_TO_RESOLVE = "FailedToResolveQueueConnection";

    private final IProcessConnectionsDef definition;
    private IApplicationProcessELEvaluator evaluator;

    private ProcessConnectionResolver(IProcessConnectionsDef definition) {
        this.definition = definition;
    }

    /** A resolver over the diagram of the id; QE when there is none. */
    public static IProcessConnectionResolver getInstance(String processConnectionsDefinitionId) throws QueueException {
        try {
            return new ProcessConnectionResolver(ProcessConnectionsDefServer.getServer()
                    .load(new ProcessConnectionsDefKey(processConnectionsDefinitionId), LockType.READ_LOCK));
        } catch (DatabaseException e) {
            throw new QueueException(e, "UnknownProcessConnections",
                    "No process connections definition " + processConnectionsDefinitionId);
        }
    }

    @Override
    public void setELEvaluator(IApplicationProcessELEvaluator evaluator) {
        this.evaluator = evaluator;
    }

    @Override
    public IConnectionProviderDef resolveConnectionProvider(String connectedProcessId, String connectionPointId) {
        IProcessConnectionDef connection = findConnection(connectedProcessId, connectionPointId);
        return connection == null ? null : getProvider(connection);
    }

    @Override
    public IQueueConnection resolveConnection(IProcessConnectionsContext context, String connectedProcessId,
            String connectionPointId) throws QueueException {
        IConnectionProviderDef provider = resolveConnectionProvider(connectedProcessId, connectionPointId);
        IQueueConnectionFactory factory = createFactory(provider);
        IEndpointReference endpoint = factory == null ? null : provider.getEndpointReference();
        if (factory == null || (endpoint != null && !(endpoint instanceof IQueueProviderEndpointReference))) {
            throw new QueueException(FAILED_TO_RESOLVE,
                    "No queue connection for " + connectedProcessId + "/" + connectionPointId);
        }
        return factory.createConnection(context.getClientId(), (IQueueProviderEndpointReference) endpoint);
    }

    @Override
    public String resolveQueueName(IProcessConnectionsContext context, String connectedProcessId,
            String connectionPointId) throws QueueException {
        IProcessConnectionDef connection = findConnection(connectedProcessId, connectionPointId);
        String queueId = connection == null ? null
                : connection.getFromType() == IdType.QUEUE ? connection.getFromId()
                : connection.getToType() == IdType.QUEUE ? connection.getToId() : null;
        IQueueDef queue = queueId == null ? null : definition.getQueues().get(new QueueDefKey(queueId));
        if (queue == null) {
            throw new QueueException(FAILED_TO_RESOLVE, "No queue for " + connectedProcessId + "/" + connectionPointId);
        }
        return evaluateName(context, connection, queue.getQueueName());
    }

    @Override
    public List<IProcessConnectionDef> resolveSubscriberConnections(IProcessConnectionsContext context, String queueName)
            throws QueueException {
        List<IProcessConnectionDef> subscribers = new ArrayList<>();
        for (IQueueDef queue : definition.getQueues().values()) {
            if (!isNamed(context, queue, queueName)) {
                continue;
            }
            for (IProcessConnectionDef connection : definition.getProcessConnections().values()) {
                if (connection.getFromType() == IdType.QUEUE && queue.getQueueId().equals(connection.getFromId())) {
                    subscribers.add(connection);
                }
            }
        }
        return subscribers;
    }

    @Override
    public IQueueConnectionManagementBean resolveQueueManagementBean(IProcessConnectionsContext context,
            String queueName, String toId) throws QueueException {
        for (IProcessConnectionDef connection : resolveSubscriberConnections(context, queueName)) {
            if (connection.getToId() != null && connection.getToId().equals(toId)) {
                IQueueConnectionFactory factory = createFactory(getProvider(connection));
                if (factory != null) {
                    return factory.createManagementBean();
                }
            }
        }
        return null;
    }

    @Override
    public void resolveEndpointVariables(IEndpointReference endpointReference) throws QueueException {
        if (!(endpointReference instanceof IQueueProviderEndpointReference)) {
            return;
        }
        IQueueProviderEndpointReference endpoint = (IQueueProviderEndpointReference) endpointReference;
        List<String> names = new ArrayList<>();
        endpoint.getPropertyNames().forEach(names::add);
        for (String name : names) {
            String value = endpoint.getProperty(name);
            if (ELUtils.isExpression(value)) {
                try {
                    endpoint.setProperty(name, (String) getEvaluator().evaluate(value, String.class.getName()));
                } catch (ApplicationProcessException e) {
                    throw new QueueException(e, "FailedToResolveEndpoint", "Cannot evaluate endpoint property " + name);
                }
            }
        }
    }

    private IApplicationProcessELEvaluator getEvaluator() {
        if (evaluator == null) {
            evaluator = new ApplicationProcessELEvaluator();
        }
        return evaluator;
    }

    /** The connection whose id is the connection point and which leads into or out of the process. */
    private IProcessConnectionDef findConnection(String processId, String connectionPointId) {
        for (IProcessConnectionDef connection : definition.getProcessConnections().values()) {
            if (connection.getConnectionId() != null && connection.getConnectionId().equals(connectionPointId)
                    && ((connection.getFromType() == IdType.PROCESS && processId != null && processId.equals(connection.getFromId()))
                            || (connection.getToType() == IdType.PROCESS && processId != null && processId.equals(connection.getToId())))) {
                return connection;
            }
        }
        return null;
    }

    private IConnectionProviderDef getProvider(IProcessConnectionDef connection) {
        return definition.getConnectionProviders().get(new ConnectionProviderDefKey(connection.getProviderId()));
    }

    /** The queue connection factory of the provider; null when it is not a queue provider. */
    private static IQueueConnectionFactory createFactory(IConnectionProviderDef provider) throws QueueException {
        if (!(provider instanceof IQueueConnectionProviderDef)
                || ((IQueueConnectionProviderDef) provider).getConnectionFactoryClassName() == null) {
            return null;
        }
        String className = ((IQueueConnectionProviderDef) provider).getConnectionFactoryClassName();
        try {
            return (IQueueConnectionFactory) ClassFactory.createInstance(className);
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new QueueException(e, FAILED_TO_RESOLVE, "Cannot create queue connection factory " + className);
        }
    }

    /** The name, EL-evaluated over the context's variables and those mapped by the connection. */
    private String evaluateName(IProcessConnectionsContext context, IProcessConnectionDef connection, String name)
            throws QueueException {
        if (!ELUtils.isExpression(name)) {
            return name;
        }
        try {
            IApplicationProcessELEvaluator eval = getEvaluator();
            if (context != null) {
                IApplicationProcessData variables = new ApplicationProcessData();
                variables.addAll(context.getVariables());
                if (connection != null && connection.getVariableMappings() != null) {
                    variables.add(context.getVariables(), connection.getVariableMappings());
                }
                eval.addInputData(variables);
            }
            return (String) eval.evaluate(name, String.class.getName());
        } catch (ApplicationProcessException e) {
            throw new QueueException(e, FAILED_TO_RESOLVE, "Cannot evaluate queue name " + name);
        }
    }

    private boolean isNamed(IProcessConnectionsContext context, IQueueDef queue, String queueName) {
        if (queue.getQueueId().equals(queueName)) {
            return true;
        }
        try {
            return queueName != null && queueName.equals(evaluateName(context, null, queue.getQueueName()));
        } catch (QueueException e) {
            return false;
        }
    }
}
