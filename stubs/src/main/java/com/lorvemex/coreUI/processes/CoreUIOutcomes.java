package com.lorvemex.coreUI.processes;

import com.lorvemex.core.application.process.ApplicationProcessOutcome;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;

/** Stand-in for the framework's shared UI outcomes. */
public class CoreUIOutcomes {

    public static final IApplicationProcessOutcome SUCCESS_OUTCOME = new ApplicationProcessOutcome("Success");
    public static final IApplicationProcessOutcome FAIL_OUTCOME = new ApplicationProcessOutcome("Fail");
    public static final IApplicationProcessOutcome NOT_FOUND_OUTCOME = new ApplicationProcessOutcome("NotFound");
    public static final IApplicationProcessOutcome QUEUE_NOT_FOUND_OUTCOME = new ApplicationProcessOutcome("QueueNotFound");
    public static final IApplicationProcessOutcome INVALID_TYPE_OUTCOME = new ApplicationProcessOutcome("InvalidType");
    public static final IApplicationProcessOutcome NO_DATA_OUTCOME = new ApplicationProcessOutcome("NoData");
    public static final IApplicationProcessOutcome NO_SUCH_RECORD_OUTCOME = new ApplicationProcessOutcome("NoSuchRecord");
    public static final IApplicationProcessOutcome TIMEOUT_OUTCOME = new ApplicationProcessOutcome("Timeout");
    public static final IApplicationProcessOutcome BUSY_OUTCOME = new ApplicationProcessOutcome("Busy");

    private CoreUIOutcomes() {
    }
}
