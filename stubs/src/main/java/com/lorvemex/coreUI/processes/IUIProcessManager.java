package com.lorvemex.coreUI.processes;

import com.lorvemex.core.application.process.ApplicationProcessException;

/** Stand-in (host) for the framework's process manager of a view. */
public interface IUIProcessManager {

    /** A new process of the registered id, or null when the id is unknown. */
    IUIProcess createProcess(String processId) throws ApplicationProcessException;
}
