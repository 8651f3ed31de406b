package com.lorvemex.core.queues.connection;

/** Stand-in for the framework's exclusive-session support: a session whose readers lock their queue. */
public interface IExclusiveQueueSessionSupport {

    void setExclusive(boolean exclusive);

    boolean isExclusive();
}
