/*
 * Extends the connected-process service definition contract with a host id that can be set and
 * read back.
 */
package com.lorvemex.messageService.queueConnector;

import com.lorvemex.core.services.definitions.IConnectedProcessServiceDefinition;

public interface IQueueConnectorServiceDefinition extends IConnectedProcessServiceDefinition {

    public void setHostId(String hostId);
    public String getHostId();
}
