package com.lorvemex.core.processConnections;

import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.application.process.IParameterDefList;
import com.lorvemex.core.signOn.IUserPrincipal;
import com.lorvemex.core.webService.epr.IBaseServiceEndpointReference;
import com.lorvemex.core.webService.epr.IRMIEndpoint;
import com.lorvemex.core.webService.epr.ISoapHttpEndpoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Stand-in (host) for the framework's process-connections diagram beans, filled by the host or a
 * test and stored with {@link ProcessConnectionsDefServer#save}: the diagram and plain beans for its
 * queues, connections, queue, REST and web service connection providers, queue and service
 * endpoints and queue connectors.
 */
public class ProcessConnectionsDef implements IProcessConnectionsDef {

    private final Map<String, IConnectedProcessDef<?>> connectedProcesses = new LinkedHashMap<>();
    private final Map<QueueDefKey, IQueueDef> queues = new LinkedHashMap<>();
    private final Map<ConnectionProviderDefKey, IConnectionProviderDef> connectionProviders = new LinkedHashMap<>();
    private final Map<String, IProcessConnectionDef> processConnections = new LinkedHashMap<>();

    @Override
    public Map<String, IConnectedProcessDef<?>> getConnectedProcesses() {
        return connectedProcesses;
    }

    @Override
    public Map<QueueDefKey, IQueueDef> getQueues() {
        return queues;
    }

    @Override
    public Map<ConnectionProviderDefKey, IConnectionProviderDef> getConnectionProviders() {
        return connectionProviders;
    }

    @Override
    public Map<String, IProcessConnectionDef> getProcessConnections() {
        return processConnections;
    }

    public ProcessConnectionsDef addConnectedProcess(IConnectedProcessDef<?> process) {
        connectedProcesses.put(process.getProcessId(), process);
        return this;
    }

    public ProcessConnectionsDef addQueue(IQueueDef queue) {
        queues.put(new QueueDefKey(queue.getQueueId()), queue);
        return this;
    }

    public ProcessConnectionsDef addConnectionProvider(IConnectionProviderDef provider) {
        connectionProviders.put(new ConnectionProviderDefKey(provider.getConnectionProviderId()), provider);
        return this;
    }

    public ProcessConnectionsDef addProcessConnection(IProcessConnectionDef connection) {
        processConnections.put(connection.getConnectionId(), connection);
        return this;
    }

    /** A queue; fully qualified unless a wild card is set. Its metadata is itself. */
    public static class QueueDef implements IQueueDef, IQueueMetaData {

        private final String queueId;
        private final String queueName;
        private String wildCard;
        private final List<IApplicationProcessDataType> variables = new ArrayList<>();

        public QueueDef(String queueId, String queueName) {
            this.queueId = queueId;
            this.queueName = queueName;
        }

        @Override
        public String getQueueId() {
            return queueId;
        }

        @Override
        public String getQueueName() {
            return queueName;
        }

        @Override
        public boolean isFullyQualified() {
            return wildCard == null;
        }

        @Override
        public String getWildCard() {
            return wildCard;
        }

        public void setWildCard(String wildCard) {
            this.wildCard = wildCard;
        }

        @Override
        public IQueueMetaData getMetaData() {
            return this;
        }

        @Override
        public Collection<IApplicationProcessDataType> getVariables() {
            return variables;
        }
    }

    /** A connection; its id names the connection point at the process end. */
    public static class ProcessConnectionDef implements IProcessConnectionDef {

        private final String connectionId;
        private final IdType fromType;
        private final String fromId;
        private final IdType toType;
        private final String toId;
        private final String providerId;
        private String toHostId;
        private final Map<String, String> variableMappings = new HashMap<>();

        public ProcessConnectionDef(String connectionId, IdType fromType, String fromId, IdType toType, String toId,
                String providerId) {
            this.connectionId = connectionId;
            this.fromType = fromType;
            this.fromId = fromId;
            this.toType = toType;
            this.toId = toId;
            this.providerId = providerId;
        }

        @Override
        public IdType getFromType() {
            return fromType;
        }

        @Override
        public IdType getToType() {
            return toType;
        }

        @Override
        public String getFromId() {
            return fromId;
        }

        @Override
        public String getToId() {
            return toId;
        }

        /** The host of the process at the far end, set by the host. */
        @Override
        public String getToHostId() {
            return toHostId;
        }

        public void setToHostId(String toHostId) {
            this.toHostId = toHostId;
        }

        @Override
        public String getProviderId() {
            return providerId;
        }

        @Override
        public String getConnectionId() {
            return connectionId;
        }

        @Override
        public Map<String, String> getVariableMappings() {
            return variableMappings;
        }

        @Override
        public String toString() {
            return connectionId + " (" + fromId + " -> " + toId + ")";
        }
    }

    /** A connection provider: its id and endpoint, the part every provider kind below shares. */
    public static class ConnectionProviderDef implements IConnectionProviderDef {

        private final String providerId;
        private final IEndpointReference endpointReference;

        public ConnectionProviderDef(String providerId, IEndpointReference endpointReference) {
            this.providerId = providerId;
            this.endpointReference = endpointReference;
        }

        @Override
        public String getConnectionProviderId() {
            return providerId;
        }

        @Override
        public IEndpointReference getEndpointReference() {
            return endpointReference;
        }
    }

    /** A queue connection provider: an IQueueConnectionFactory class name and an endpoint. */
    public static class QueueConnectionProviderDef extends ConnectionProviderDef implements IQueueConnectionProviderDef {

        private final String connectionFactoryClassName;

        public QueueConnectionProviderDef(String providerId, String connectionFactoryClassName,
                IEndpointReference endpointReference) {
            super(providerId, endpointReference);
            this.connectionFactoryClassName = connectionFactoryClassName;
        }

        @Override
        public String getConnectionFactoryClassName() {
            return connectionFactoryClassName;
        }
    }

    /** A REST connection provider: the service URL; it has no endpoint reference. */
    public static class RestConnectionProviderDef extends ConnectionProviderDef implements IRestConnectionProviderDef {

        private final String url;

        public RestConnectionProviderDef(String providerId, String url) {
            super(providerId, null);
            this.url = url;
        }

        @Override
        public String getUrl() {
            return url;
        }
    }

    /** A web service connection provider: an endpoint, with transforms and parameters per operation. */
    public static class WebServiceConnectionDef extends ConnectionProviderDef implements IWebServiceConnectionDef {

        private final Map<String, IConnectionMessageTransformsDef> operationTransforms = new HashMap<>();
        private final Map<String, IParameterDefList> operationConnectionParameters = new HashMap<>();

        public WebServiceConnectionDef(String providerId, IEndpointReference endpointReference) {
            super(providerId, endpointReference);
        }

        @Override
        public Map<String, IConnectionMessageTransformsDef> getOperationTransforms() {
            return operationTransforms;
        }

        @Override
        public Map<String, IParameterDefList> getOperationConnectionParameters() {
            return operationConnectionParameters;
        }
    }

    /** A service endpoint: its address and the user principal to call it as. */
    public static class ServiceEndpointReference implements IBaseServiceEndpointReference {

        private final String address;
        private IUserPrincipal userPrincipal;

        public ServiceEndpointReference(String address) {
            this.address = address;
        }

        @Override
        public String getAddress() {
            return address;
        }

        @Override
        public IUserPrincipal getUserPrincipal() {
            return userPrincipal;
        }

        @Override
        public void setUserPrincipal(IUserPrincipal userPrincipal) {
            this.userPrincipal = userPrincipal;
        }
    }

    /** A SOAP over HTTP service endpoint. */
    public static class SoapHttpEndpoint extends ServiceEndpointReference implements ISoapHttpEndpoint {

        public SoapHttpEndpoint(String address) {
            super(address);
        }
    }

    /** An RMI service endpoint. */
    public static class RMIEndpoint extends ServiceEndpointReference implements IRMIEndpoint {

        public RMIEndpoint(String address) {
            super(address);
        }
    }

    /**
     * A queue endpoint of any provider kind: its properties, with the typed getters reading
     * "url", "datasourceName", "jndiName" and "monitoringTag".
     */
    public static class QueueProviderEndpointReference implements IDatabaseQueueProviderEndpointReference,
            IFileQueueProviderEndpointReference, IHttpQueueProviderEndpointReference, IJMSQueueProviderEndpointReference {

        private final Map<String, String> properties = new LinkedHashMap<>();
        private IUserPrincipal userPrincipal;

        @Override
        public Iterable<String> getPropertyNames() {
            return new ArrayList<>(properties.keySet());
        }

        @Override
        public String getProperty(String name) {
            return properties.get(name);
        }

        @Override
        public String getProperty(String name, String defaultValue) {
            return properties.getOrDefault(name, defaultValue);
        }

        @Override
        public boolean getBooleanProperty(String name, boolean defaultValue) {
            String value = properties.get(name);
            return value == null || value.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
        }

        @Override
        public void setProperty(String name, String value) {
            if (value == null) {
                properties.remove(name);
            } else {
                properties.put(name, value);
            }
        }

        @Override
        public String getUrl() {
            return getProperty("url");
        }

        @Override
        public String getDatasourceName() {
            return getProperty("datasourceName");
        }

        @Override
        public String getJndiName() {
            return getProperty("jndiName");
        }

        @Override
        public String getMonitoringTag() {
            return getProperty("monitoringTag");
        }

        @Override
        public IUserPrincipal getUserPrincipal() {
            return userPrincipal;
        }

        public void setUserPrincipal(IUserPrincipal userPrincipal) {
            this.userPrincipal = userPrincipal;
        }
    }

    /** A queue connector process (entity "queueConnector"). */
    public static class QueueConnectorDef implements IQueueConnectorDef {

        private final String processId;
        private final String hostId;
        private String listExpression;
        private String listVariable;
        private Integer batchSize;
        private int pollInterval;
        private String transform;

        public QueueConnectorDef(String processId, String hostId) {
            this.processId = processId;
            this.hostId = hostId;
        }

        @Override
        public String getHostId() {
            return hostId;
        }

        @Override
        public String getProcessId() {
            return processId;
        }

        @Override
        public QName getEntityQName() {
            return new QName("http://www.lorvemex.com/core", "queueConnector");
        }

        @Override
        public String getListExpression() {
            return listExpression;
        }

        @Override
        public String getListVariable() {
            return listVariable;
        }

        /** The list to iterate (an EL expression) and the variable each item is put in. */
        public void setList(String listExpression, String listVariable) {
            this.listExpression = listExpression;
            this.listVariable = listVariable;
        }

        @Override
        public Integer getBatchSize() {
            return batchSize;
        }

        public void setBatchSize(Integer batchSize) {
            this.batchSize = batchSize;
        }

        @Override
        public int getPollInterval() {
            return pollInterval;
        }

        public void setPollInterval(int pollInterval) {
            this.pollInterval = pollInterval;
        }

        @Override
        public String getTransform() {
            return transform;
        }

        public void setTransform(String transform) {
            this.transform = transform;
        }
    }
}
