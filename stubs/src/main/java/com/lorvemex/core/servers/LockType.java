package com.lorvemex.core.servers;

/** Stand-in for the framework's lock types: UPDATE_LOCK and EXCLUSIVE_LOCK lock the rows read until the transaction ends. */
public enum LockType {
    READ_LOCK, READ_LOCK_NO_CACHE, UPDATE_LOCK, EXCLUSIVE_LOCK;

    /** True when the rows read are locked (SELECT ... FOR UPDATE). */
    public boolean locksRows() {
        return this == UPDATE_LOCK || this == EXCLUSIVE_LOCK;
    }
}
