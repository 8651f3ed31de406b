package com.lorvemex.core.endpoint;

import com.lorvemex.core.utilities.Logger;

/** Stand-in for the framework's endpoint monitor: records the health of a tagged endpoint in the log. */
public class EndpointMonitor {

    private static final Logger LOG = Logger.getLogger(EndpointMonitor.class);

    private EndpointMonitor() {
    }

    public static void logHealthyStatus(String tag) {
        LOG.log(300, "Endpoint " + tag + " is healthy");
    }

    public static void logTimedOutStatus(String tag) {
        LOG.log(900, "Endpoint " + tag + " timed out");
    }

    public static void logFailedStatus(String tag) {
        LOG.log(900, "Endpoint " + tag + " failed");
    }
}
