package com.lorvemex.objectCache;

/** Stand-in for the framework's cache mode: how a named cache guards concurrent use. */
public enum CacheMode {
    /** Entries may be read and written by any thread without locking a whole entry group. */
    UNSAFE,
    /** Every access is serialised. */
    SAFE
}
