package com.lorvemex.core.el;

import com.lorvemex.core.utilities.ClassFactory;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.PropertyRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.el.FunctionMapper;

/**
 * Stand-in for the framework's EL helpers and its function mapper registry. Mappers are registered
 * by prefix with {@link #registerFunctionMapper}, or listed in the setting {@value #FUNCTION_MAPPERS_SETTING}
 * as "prefix=class,prefix=class" (each class a FunctionMapper with a public no-argument constructor,
 * e.g. a StaticMethodsFunctionMapper subclass), read on first use.
 */
public class ELUtils {

    public static final String FUNCTION_MAPPERS_SETTING = "EL.FunctionMappers";

    private static final Logger LOG = Logger.getLogger(ELUtils.class);

    private static final Map<String, FunctionMapper> MAPPERS = new ConcurrentHashMap<>();

    private static volatile boolean configuredMappersLoaded;

    private ELUtils() {
    }

    /** True when the text holds an EL expression (${...} or #{...}). */
    public static boolean isExpression(String text) {
        if (text == null) {
            return false;
        }
        int dollar = text.indexOf("${");
        int hash = text.indexOf("#{");
        int start = dollar < 0 ? hash : (hash < 0 ? dollar : Math.min(dollar, hash));
        return start >= 0 && text.indexOf('}', start) > start;
    }

    public static void registerFunctionMapper(String prefix, FunctionMapper mapper) {
        MAPPERS.put(prefix, mapper);
    }

    /** The mapper registered for the prefix, or null. */
    public static FunctionMapper getFunctionMapper(String prefix) {
        if (!configuredMappersLoaded) {
            loadConfiguredMappers();
        }
        return prefix == null ? null : MAPPERS.get(prefix);
    }

    private static synchronized void loadConfiguredMappers() {
        if (configuredMappersLoaded) {
            return;
        }
        String setting = PropertyRegistry.getCoreConfigs().getProperty(FUNCTION_MAPPERS_SETTING);
        if (setting != null) {
            for (String entry : setting.split(",")) {
                int separator = entry.indexOf('=');
                if (separator <= 0) {
                    continue;
                }
                String prefix = entry.substring(0, separator).trim();
                String className = entry.substring(separator + 1).trim();
                try {
                    MAPPERS.putIfAbsent(prefix, (FunctionMapper) ClassFactory.createInstance(className));
                } catch (ReflectiveOperationException | ClassCastException e) {
                    LOG.log(1000, "Could not create EL function mapper " + className, e);
                }
            }
        }
        configuredMappersLoaded = true;
    }
}
