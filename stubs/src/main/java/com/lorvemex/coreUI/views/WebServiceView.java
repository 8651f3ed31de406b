package com.lorvemex.coreUI.views;

import com.lorvemex.coreUI.processes.IUIProcessManager;
import com.lorvemex.coreUI.processes.IUIProcessRunner;
import com.lorvemex.coreUI.processes.UIProcessRunner;

/** Stand-in (host) for the framework's web service view: processes are those registered with UIProcessRunner. */
public class WebServiceView implements IProcessView {

    public WebServiceView() {
    }

    /** Nothing reads the runner back. */
    @Override
    public void setProcessRunner(IUIProcessRunner processRunner) {
    }

    @Override
    public IUIProcessManager getProcessManager() {
        return UIProcessRunner.getProcessManager();
    }
}
