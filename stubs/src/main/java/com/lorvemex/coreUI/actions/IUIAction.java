package com.lorvemex.coreUI.actions;

import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.coreUI.processes.UIProcessException;

import java.io.Serializable;

/** Stand-in for the framework's UI action: one step of a process, run as new X().execute(in, out). */
public interface IUIAction extends Serializable {

    IApplicationProcessOutcome execute(IApplicationProcessData inputData, IApplicationProcessData outputData)
            throws UIProcessException, ApplicationProcessException;
}
