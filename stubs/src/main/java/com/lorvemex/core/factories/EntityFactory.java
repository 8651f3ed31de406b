package com.lorvemex.core.factories;

import com.lorvemex.core.utilities.PropertyRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Stand-in for the framework's entity factory singleton: entity classes registered by QName
 * (namespace, entity name). On first use it instantiates each IEntityDetailsRegistrar class named in
 * the setting {@code EntityFactory.Registrars} (comma-separated) and asks it to register its entities.
 */
public class EntityFactory implements IEntityFactory, IEntityDetailsEntityFactory {

    public static final String REGISTRARS_PROPERTY = "EntityFactory.Registrars";

    private static final EntityFactory INSTANCE = new EntityFactory();

    private final Map<QName, String> classNames = new LinkedHashMap<>();
    private boolean registrarsLoaded = false;

    private EntityFactory() {
    }

    public static EntityFactory getInstance() {
        return INSTANCE;
    }

    @Override
    public synchronized void registerEntity(String entityName, String namespace, String className,
            String displayNameKey, String messagesBaseName) {
        classNames.put(new QName(namespace, entityName), className);
    }

    /** A new instance of the class registered for the QName. */
    public Object getEntityByName(QName entityName) throws UnknownEntityException {
        try {
            return getEntityClass(entityName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new UnknownEntityException("Cannot create entity " + entityName, e);
        }
    }

    @Override
    public Class<?> getEntityClass(QName entityName) throws UnknownEntityException, ClassNotFoundException {
        String className;
        synchronized (this) {
            loadRegistrars();
            className = classNames.get(new QName(entityName.getNamespaceURI(), entityName.getLocalPart()));
        }
        if (className == null) {
            throw new UnknownEntityException("Unknown entity " + entityName);
        }
        return loadClass(className);
    }

    /** The registered entity classes (for the XML utilities' JAXB context). */
    public List<Class<?>> getRegisteredClasses() throws ClassNotFoundException {
        List<String> names;
        synchronized (this) {
            loadRegistrars();
            names = new ArrayList<>(classNames.values());
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String name : names) {
            Class<?> entityClass = loadClass(name);
            if (!classes.contains(entityClass)) {
                classes.add(entityClass);
            }
        }
        return classes;
    }

    private void loadRegistrars() {
        if (registrarsLoaded) {
            return;
        }
        registrarsLoaded = true;
        String registrars = PropertyRegistry.getCoreConfigs().getProperty(REGISTRARS_PROPERTY);
        if (registrars == null) {
            return;
        }
        for (String name : registrars.split(",")) {
            if (!name.trim().isEmpty()) {
                try {
                    IEntityDetailsRegistrar registrar = (IEntityDetailsRegistrar) loadClass(name.trim())
                            .getDeclaredConstructor().newInstance();
                    registrar.registerEntities(this);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot load the entity registrar " + name, e);
                }
            }
        }
    }

    private static Class<?> loadClass(String className) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return Class.forName(className, true, loader != null ? loader : EntityFactory.class.getClassLoader());
    }
}
