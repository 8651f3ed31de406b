package com.lorvemex.coreUI.processes;

import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.coreUI.views.IProcessView;

/** Stand-in (host) for the framework's UI process: a run of action steps over process data. */
public interface IUIProcess {

    enum CallType { EXECUTE_PROCESS, CALL_PROCESS }

    void initialise() throws ApplicationProcessException;

    void setView(IProcessView view);

    void setCallType(CallType callType);

    /** Runs the steps on the input data; the outcome of the last step run. */
    IApplicationProcessOutcome start(IApplicationProcessData inputData) throws ApplicationProcessException;

    IApplicationProcessData getOutputData();
}
