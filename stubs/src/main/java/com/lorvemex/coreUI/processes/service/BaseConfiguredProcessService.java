package com.lorvemex.coreUI.processes.service;

import java.util.HashMap;
import java.util.Map;

/** Stand-in (host) for the framework's configured process service base: keeps the operation to process id map. */
public abstract class BaseConfiguredProcessService implements IConfiguredProcessService {

    private final Map<String, String> operationToProcessId = new HashMap<>();

    public BaseConfiguredProcessService() {
    }

    @Override
    public void initialise(Map<String, String> operationToProcessId) {
        this.operationToProcessId.clear();
        if (operationToProcessId != null) {
            this.operationToProcessId.putAll(operationToProcessId);
        }
    }

    /** The process id configured for the operation, or null. */
    protected String getProcessId(String operation) {
        return operationToProcessId.get(operation);
    }
}
