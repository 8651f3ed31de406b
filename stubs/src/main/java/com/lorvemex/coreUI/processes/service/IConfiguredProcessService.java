package com.lorvemex.coreUI.processes.service;

import java.util.Map;

/** Stand-in (host) for the framework's web service configured with the process to run per operation. */
public interface IConfiguredProcessService {

    void initialise(Map<String, String> operationToProcessId);
}
