package com.lorvemex.coreUI.processConnections.actions;

import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.processConnections.IConnectionProviderDef;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.queues.connection.ProcessConnectionResolver;
import com.lorvemex.core.utilities.PropertyRegistry;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.processes.CoreUIDataTypes;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;

/**
 * Stand-in (host) for the framework's action resolving the connection provider of a (connected
 * process, connection point) in the process-connections definition (default: the configured one):
 * the provider goes under CONNECTION_PROVIDER_DATA with Success, Fail when there is none.
 */
public class ResolveConnectionProviderAction implements IUIAction {

    private static final long serialVersionUID = 1L;

    public ResolveConnectionProviderAction() {
    }

    @Override
    public IApplicationProcessOutcome execute(IApplicationProcessData inputData, IApplicationProcessData outputData)
            throws ApplicationProcessException {
        String definitionId = inputData.containsNotNullData(CoreUIDataTypes.PROCESS_CONNECTIONS_DEFINITION_ID_DATA)
                ? (String) inputData.getData(CoreUIDataTypes.PROCESS_CONNECTIONS_DEFINITION_ID_DATA)
                : PropertyRegistry.getProcessConnectionsDefinitionId();
        String processId = inputData.containsNotNullData(CoreUIDataTypes.CONNECTED_PROCESS_ID_DATA)
                ? (String) inputData.getData(CoreUIDataTypes.CONNECTED_PROCESS_ID_DATA) : null;
        String connectionPointId = inputData.containsNotNullData(CoreUIDataTypes.CONNECTION_POINT_ID_DATA)
                ? (String) inputData.getData(CoreUIDataTypes.CONNECTION_POINT_ID_DATA) : null;

        IConnectionProviderDef provider;
        try {
            provider = ProcessConnectionResolver.getInstance(definitionId).resolveConnectionProvider(processId, connectionPointId);
        } catch (QueueException e) {
            throw new UIProcessException(e, "ConfigurationError", "Cannot read process connections " + definitionId);
        }
        if (provider == null) {
            return CoreUIOutcomes.FAIL_OUTCOME;
        }
        outputData.setData(CoreUIDataTypes.CONNECTION_PROVIDER_DATA, provider);
        return CoreUIOutcomes.SUCCESS_OUTCOME;
    }
}
