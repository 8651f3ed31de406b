package com.lorvemex.core.utilities;

/**
 * Stand-in for the framework's property registry: the host's settings, read from
 * {@link CoreConfigs} with defaults.
 */
public class PropertyRegistry {

    private static volatile CoreConfigs coreConfigs;

    private PropertyRegistry() {
    }

    public static CoreConfigs getCoreConfigs() {
        if (coreConfigs == null) {
            synchronized (PropertyRegistry.class) {
                if (coreConfigs == null) {
                    coreConfigs = new CoreConfigs();
                }
            }
        }
        return coreConfigs;
    }

    public static String getDatasourceName() {
        return getCoreConfigs().getProperty("Application.DatasourceName", "default");
    }

    public static String getServiceDeviceId() {
        return getCoreConfigs().getProperty("Application.ServiceDeviceId", "localhost");
    }

    public static String getServiceDeviceType() {
        return getCoreConfigs().getProperty("Application.ServiceDeviceType", "server");
    }

    public static String getProcessConnectionsDefinitionId() {
        return getCoreConfigs().getProperty("Application.ProcessConnectionsDefinitionId", "default");
    }

    public static String getApplicationHome() {
        return getCoreConfigs().getProperty("Application.Home", System.getProperty("user.dir"));
    }

    public static String getApplicationDataHome() {
        return getCoreConfigs().getProperty("Application.DataHome", getApplicationHome());
    }

    public static String getProcessSet() {
        return getCoreConfigs().getProperty("Application.ProcessSet", "default");
    }

    public static String getParentProcessSet() {
        return getCoreConfigs().getProperty("Application.ParentProcessSet", "");
    }
}
