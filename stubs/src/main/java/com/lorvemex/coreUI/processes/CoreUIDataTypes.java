package com.lorvemex.coreUI.processes;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessDataType;

/** Stand-in for the framework's shared UI data types (names "lorvemex.coreUI.*"). */
public class CoreUIDataTypes {

    private static final String PREFIX = "lorvemex.coreUI.";

    public static final IApplicationProcessDataType CONNECTED_PROCESS_CLIENT_ID_DATA = new ApplicationProcessDataType(PREFIX + "ConnectedProcessClientId",
            "java.lang.String");
    public static final IApplicationProcessDataType CONNECTED_PROCESS_HOST_ID_DATA = new ApplicationProcessDataType(PREFIX + "ConnectedProcessHostId",
            "java.lang.String");
    public static final IApplicationProcessDataType CONNECTED_PROCESS_ID_DATA = new ApplicationProcessDataType(PREFIX + "ConnectedProcessId",
            "java.lang.String");
    public static final IApplicationProcessDataType CONNECTION_POINT_ID_DATA = new ApplicationProcessDataType(PREFIX + "ConnectionPointId",
            "java.lang.String");
    public static final IApplicationProcessDataType CONNECTION_PROVIDER_DATA = new ApplicationProcessDataType(PREFIX + "ConnectionProvider",
            "com.lorvemex.core.processConnections.IConnectionProviderDef");
    public static final IApplicationProcessDataType DEVICE_ID_DATA = new ApplicationProcessDataType(PREFIX + "DeviceId",
            "java.lang.String");
    public static final IApplicationProcessDataType ENDPOINT_REFERENCE_DATA = new ApplicationProcessDataType(PREFIX + "EndpointReference",
            "com.lorvemex.core.processConnections.IEndpointReference");
    public static final IApplicationProcessDataType EXPIRY_TIME_DATA = new ApplicationProcessDataType(PREFIX + "ExpiryTime",
            "java.lang.Integer");
    public static final IApplicationProcessDataType LIST_DATA = new ApplicationProcessDataType(PREFIX + "List",
            "java.util.List");
    public static final IApplicationProcessDataType MAX_QUEUE_ENTRIES = new ApplicationProcessDataType(PREFIX + "MaxQueueEntries",
            "java.lang.Integer");
    public static final IApplicationProcessDataType MESSAGE_DATA = new ApplicationProcessDataType(PREFIX + "Message",
            "java.lang.String");
    public static final IApplicationProcessDataType MESSAGE_TEXT_DATA = new ApplicationProcessDataType(PREFIX + "MessageText",
            "java.lang.String");
    public static final IApplicationProcessDataType OBJECT_DATA = new ApplicationProcessDataType(PREFIX + "Object",
            "java.lang.Object");
    public static final IApplicationProcessDataType OPERATION_NAME_DATA = new ApplicationProcessDataType(PREFIX + "OperationName",
            "java.lang.String");
    public static final IApplicationProcessDataType PROCESS_CONNECTIONS_CONTEXT_DATA = new ApplicationProcessDataType(PREFIX + "ProcessConnectionsContext",
            "com.lorvemex.core.processConnections.IProcessConnectionsContext");
    public static final IApplicationProcessDataType PROCESS_CONNECTIONS_DEFINITION_ID_DATA = new ApplicationProcessDataType(PREFIX + "ProcessConnectionsDefinitionId",
            "java.lang.String");
    public static final IApplicationProcessDataType QUEUE_NAME_DATA = new ApplicationProcessDataType(PREFIX + "QueueName",
            "java.lang.String");
    public static final IApplicationProcessDataType QUEUE_READER_DATA = new ApplicationProcessDataType(PREFIX + "QueueReader",
            "com.lorvemex.core.queues.IQueueReader");
    public static final IApplicationProcessDataType QUEUE_WRITER_DATA = new ApplicationProcessDataType(PREFIX + "QueueWriter",
            "com.lorvemex.core.queues.IQueueWriter");
    public static final IApplicationProcessDataType RECEIPT_CONNECTION_POINT_ID_DATA = new ApplicationProcessDataType(PREFIX + "ReceiptConnectionPointId",
            "java.lang.String");
    public static final IApplicationProcessDataType TIMEOUT_MS = new ApplicationProcessDataType(PREFIX + "TimeoutMS",
            "java.lang.Integer");
    public static final IApplicationProcessDataType USER_ID_DATA = new ApplicationProcessDataType(PREFIX + "UserId",
            "java.lang.String");
    public static final IApplicationProcessDataType USER_PIN_DATA = new ApplicationProcessDataType(PREFIX + "UserPin",
            "java.lang.String");
    public static final IApplicationProcessDataType WAIT_TIME_MS = new ApplicationProcessDataType(PREFIX + "WaitTimeMs",
            "java.lang.Integer");
    public static final IApplicationProcessDataType XML_DATA = new ApplicationProcessDataType(PREFIX + "XML",
            "java.lang.String");

    private CoreUIDataTypes() {
    }
}
