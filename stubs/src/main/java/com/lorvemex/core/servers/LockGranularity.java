package com.lorvemex.core.servers;

/** Stand-in for the framework's lock granularity; H2 locks rows either way. */
public enum LockGranularity {
    ROW_LOCK
}
