package com.lorvemex.core.utilities;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Stand-in for the framework's core configuration: Java system properties over an optional
 * properties file (the system property {@code lorvemex.config} names the file, else
 * {@code lorvemex.properties} on the class path). A missing setting gives the caller's default.
 */
public class CoreConfigs {

    public static final String CONFIG_FILE_PROPERTY = "lorvemex.config";
    public static final String CONFIG_RESOURCE = "lorvemex.properties";

    private final Properties fileProperties = new Properties();

    CoreConfigs() {
        String file = System.getProperty(CONFIG_FILE_PROPERTY);
        try {
            if (file != null && !file.isEmpty()) {
                Path path = Paths.get(file);
                if (Files.exists(path)) {
                    try (Reader reader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                        fileProperties.load(reader);
                    }
                }
            } else {
                try (InputStream in = CoreConfigs.class.getClassLoader().getResourceAsStream(CONFIG_RESOURCE)) {
                    if (in != null) {
                        fileProperties.load(in);
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Could not read the configuration " + file, e);
        }
    }

    public String getProperty(String name) {
        String value = System.getProperty(name);
        return value != null ? value : fileProperties.getProperty(name);
    }

    public String getProperty(String name, String defaultValue) {
        String value = getProperty(name);
        return value == null ? defaultValue : value;
    }

    public int getIntProperty(String name, int defaultValue) {
        String value = getProperty(name);
        return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
    }

    public boolean getBooleanProperty(String name, boolean defaultValue) {
        String value = getProperty(name);
        return value == null || value.trim().isEmpty() ? defaultValue : Boolean.parseBoolean(value.trim());
    }

    /** The names of all settings (file and system properties), e.g. to find registrations by prefix. */
    public java.util.Set<String> getPropertyNames() {
        java.util.Set<String> names = new java.util.TreeSet<>(fileProperties.stringPropertyNames());
        names.addAll(System.getProperties().stringPropertyNames());
        return names;
    }

    /** The JNDI initial context factory for named data sources; none by default. */
    public String getDBJNDIInitialContextFactory() {
        return getProperty("DB.JNDIInitialContextFactory");
    }
}
