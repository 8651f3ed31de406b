package com.lorvemex.core.application.process;

/** Stand-in for the framework's ErrorDetails: only named as an output type. */
public class ErrorDetails {
}
