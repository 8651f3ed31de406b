package com.lorvemex.core.servers;

import com.lorvemex.core.factories.UnknownServerException;
import com.lorvemex.core.utilities.ClassFactory;
import com.lorvemex.core.utilities.CoreConfigs;
import com.lorvemex.core.utilities.PropertyRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.namespace.QName;

/**
 * Stand-in for the framework's EntityServerProxy: the entity server registered for a QName, one
 * instance per QName. Registrations are the settings {@code EntityServer.<QName>=<server class>}
 * (e.g. {@code EntityServer.{http://www.vendor.example/core}message=...MessageStoreDBServer}; in a
 * properties file the colon is written {@code \:}).
 */
public class EntityServerProxy {

    public static final String SERVER_PROPERTY_PREFIX = "EntityServer.";

    private static final Map<QName, IServer<?, ?>> SERVERS = new ConcurrentHashMap<>();

    private EntityServerProxy() {
    }

    public static IServer<?, ?> getServer(QName name) throws UnknownServerException {
        IServer<?, ?> server = SERVERS.get(name);
        if (server != null) {
            return server;
        }
        synchronized (SERVERS) {
            server = SERVERS.get(name);
            if (server == null) {
                String className = name == null ? null
                        : PropertyRegistry.getCoreConfigs().getProperty(SERVER_PROPERTY_PREFIX + name);
                if (className == null || className.trim().isEmpty()) {
                    throw new UnknownServerException("No entity server is registered for " + name);
                }
                server = create(name, className.trim());
                SERVERS.put(name, server);
            }
            return server;
        }
    }

    /** The QName under which the server class is registered in the settings; null if none. */
    static QName getRegisteredName(Class<?> serverClass) {
        CoreConfigs configs = PropertyRegistry.getCoreConfigs();
        for (String property : configs.getPropertyNames()) {
            if (property.startsWith(SERVER_PROPERTY_PREFIX)
                    && serverClass.getName().equals(configs.getProperty(property).trim())) {
                return QName.valueOf(property.substring(SERVER_PROPERTY_PREFIX.length()));
            }
        }
        return null;
    }

    private static IServer<?, ?> create(QName name, String className) throws UnknownServerException {
        try {
            Object server = ClassFactory.createInstance(className);
            if (server instanceof BaseDBServer) {
                ((BaseDBServer<?, ?>) server).setServerQName(name);
            }
            return (IServer<?, ?>) server;
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new UnknownServerException("Cannot create entity server " + className + " for " + name + ": " + e);
        }
    }
}
