package com.lorvemex.commonUI.webService.processes;

import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.coreUI.actions.IUIAction;

/**
 * Stand-in (host) for the framework's call of a REST service: the same POST of the object to
 * the endpoint address as InvokeWrappedWebServiceAction, the reply going to OBJECT_DATA.
 */
public class InvokeRestServiceAction implements IUIAction {

    private static final long serialVersionUID = 1L;

    public InvokeRestServiceAction() {
    }

    @Override
    public IApplicationProcessOutcome execute(IApplicationProcessData inputData, IApplicationProcessData outputData)
            throws ApplicationProcessException {
        return InvokeWrappedWebServiceAction.invoke(inputData, outputData);
    }
}
