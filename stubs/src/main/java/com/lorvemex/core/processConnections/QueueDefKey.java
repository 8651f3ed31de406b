package com.lorvemex.core.processConnections;

import java.util.Objects;

/** Stand-in (host) for the framework's key of a queue definition: equal by id. */
public class QueueDefKey {

    private final String id;

    public QueueDefKey(String queueId) {
        this.id = queueId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof QueueDefKey && Objects.equals(id, ((QueueDefKey) other).id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
