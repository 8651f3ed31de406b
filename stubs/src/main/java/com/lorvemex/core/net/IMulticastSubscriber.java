package com.lorvemex.core.net;

import java.io.IOException;

/**
 * Stand-in (host) for the framework's multicast subscriber (process item
 * "lorvemex.core.MulticastSubscriber"): notifications in arrival order; {@link MulticastChannel} is
 * an in-process implementation.
 */
public interface IMulticastSubscriber {

    /** The next notification, waiting up to the timeout; null when none arrived. */
    IMulticastMessage receiveMessageWait(int timeoutMillis) throws IOException;

    /** The next notification if one is waiting, else null. */
    IMulticastMessage receiveMessage() throws IOException;
}
