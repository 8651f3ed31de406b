package com.lorvemex.coreUI.processes;

/** Stand-in (host) for the framework's process runner of a view. */
public interface IUIProcessRunner {
}
