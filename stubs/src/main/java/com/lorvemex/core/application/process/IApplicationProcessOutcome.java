package com.lorvemex.core.application.process;

/** Stand-in for the framework's process outcome: compared with equals and printed. */
public interface IApplicationProcessOutcome {
}
