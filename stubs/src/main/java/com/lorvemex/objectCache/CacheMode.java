package com.lorvemex.objectCache;

/** Stand-in for the framework's cache mode: how a named cache guards concurrent use. */
public enum CacheMode {
    /** Entries may be read and written by any thread without further locking. */
    UNSAFE
}
