package com.lorvemex.core.processConnections;

import javax.xml.namespace.QName;

/** Stand-in (host) for the framework's connected process of a process-connections diagram. */
public interface IConnectedProcessDef<T> {

    /** The host the process runs on; null for any host. */
    String getHostId();

    String getProcessId();

    /** The kind of process; its local part names the connector type (e.g. "queueConnector"). */
    QName getEntityQName();
}
