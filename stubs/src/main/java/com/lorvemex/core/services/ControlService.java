package com.lorvemex.core.services;

/** Stand-in (host) for the framework's control service of a managed service: its type and running flag. */
public class ControlService {

    private final String serviceType;
    private volatile boolean running = true;

    public ControlService(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getServiceType() {
        return serviceType;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }
}
