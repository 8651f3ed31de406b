package com.lorvemex.coreUI.views;

import com.lorvemex.coreUI.processes.IUIProcessManager;
import com.lorvemex.coreUI.processes.IUIProcessRunner;

/** Stand-in (host) for the framework's process view: where processes are created and run. */
public interface IProcessView {

    void setProcessRunner(IUIProcessRunner processRunner);

    IUIProcessManager getProcessManager();
}
