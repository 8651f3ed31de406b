package com.lorvemex.core.signOn;

/** Stand-in (host) for the framework's privilege manager: an empty singleton. */
public class PrivilegeManager {

    private static final PrivilegeManager INSTANCE = new PrivilegeManager();

    private PrivilegeManager() {
    }

    public static PrivilegeManager getInstance() {
        return INSTANCE;
    }
}
