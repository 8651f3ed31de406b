package com.lorvemex.coreUI.actions;

/** Stand-in for the framework's data-session management kinds of an action. */
public enum DataSessionManagementType {
    /** The engine opens a data-access session for the action when none is current. */
    MAKE_SESSION_IF_NO_CURRENT
}
