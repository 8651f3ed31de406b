package com.lorvemex.core.processConnections;

import java.util.Objects;

/** Stand-in (host) for the framework's key of a connection provider definition: equal by id. */
public class ConnectionProviderDefKey {

    private final String id;

    public ConnectionProviderDefKey(String providerId) {
        this.id = providerId;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ConnectionProviderDefKey && Objects.equals(id, ((ConnectionProviderDefKey) other).id);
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
