package com.lorvemex.core.processConnections;

import java.util.Objects;

/** Stand-in (host) for the framework's key of a process-connections definition: equal by id. */
public class ProcessConnectionsDefKey {

    private final String id;

    public ProcessConnectionsDefKey(String id) {
        this.id = id;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ProcessConnectionsDefKey && Objects.equals(id, ((ProcessConnectionsDefKey) other).id);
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
