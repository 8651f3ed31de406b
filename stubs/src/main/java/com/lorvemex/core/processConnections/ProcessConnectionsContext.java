package com.lorvemex.core.processConnections;

import com.lorvemex.core.application.process.ApplicationProcessData;
import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;

/**
 * Stand-in (host) for the framework's process-connections context: the client and host a connection
 * is resolved for, and the variables queue-name expressions see (seeded with the client and host ids
 * under "lorvemex.coreUI.ConnectedProcessClientId" / "lorvemex.coreUI.ConnectedProcessHostId").
 */
public class ProcessConnectionsContext implements IProcessConnectionsContext {

    private final String clientId;
    private final IApplicationProcessData variables = new ApplicationProcessData();

    public ProcessConnectionsContext(String clientId, String hostId) {
        this.clientId = clientId;
        try {
            variables.setData("lorvemex.coreUI.ConnectedProcessClientId", clientId);
            variables.setData("lorvemex.coreUI.ConnectedProcessHostId", hostId);
        } catch (ApplicationProcessException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getClientId() {
        return clientId;
    }

    @Override
    public IApplicationProcessData getVariables() {
        return variables;
    }
}
