package com.lorvemex.core.persistence;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.persistence.mapping.EntityMapping;
import com.lorvemex.core.persistence.mapping.IEntityMapping;
import com.lorvemex.core.utilities.PropertyRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.namespace.QName;

/**
 * Stand-in for the framework's MappingManager: the entity mappings the host ships. They are the class
 * path resources listed, comma-separated, in the setting {@value #MAPPINGS_PROPERTY}, each an
 * {@code <entityMapping>} XML file (see {@link EntityMapping}).
 */
public class MappingManager {

    public static final String MAPPINGS_PROPERTY = "EntityMappings";

    private static MappingManager instance;
    private static JAXBContext context;

    private final List<IEntityMapping> mappings = new ArrayList<>();

    private MappingManager() {
    }

    public static synchronized MappingManager getInstance() {
        if (instance == null) {
            MappingManager manager = new MappingManager();
            String resources = PropertyRegistry.getCoreConfigs().getProperty(MAPPINGS_PROPERTY, "");
            for (String resource : resources.split(",")) {
                if (!resource.trim().isEmpty()) {
                    manager.mappings.add(load(resource.trim()));
                }
            }
            instance = manager;
        }
        return instance;
    }

    /** Reads the mapping file at the class path resource; null when there is none. */
    public static IEntityMapping readResource(String resource) throws IOException, JAXBException {
        InputStream in = Thread.currentThread().getContextClassLoader() == null ? null
                : Thread.currentThread().getContextClassLoader().getResourceAsStream(resource);
        if (in == null) {
            in = MappingManager.class.getClassLoader().getResourceAsStream(resource);
        }
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            return read(stream);
        }
    }

    /** Reads a mapping file. */
    public static synchronized IEntityMapping read(InputStream in) throws JAXBException {
        if (context == null) {
            context = JAXBContext.newInstance(EntityMapping.class);
        }
        return (IEntityMapping) context.createUnmarshaller().unmarshal(in);
    }

    private static IEntityMapping load(String resource) {
        try {
            IEntityMapping mapping = readResource(resource);
            if (mapping == null) {
                throw new IllegalStateException("Entity mapping " + resource + " is not on the class path");
            }
            return mapping;
        } catch (IOException | JAXBException e) {
            throw new IllegalStateException("Cannot read entity mapping " + resource, e);
        }
    }

    /** The mapping of the entity. */
    public IEntityMapping getMapping(QName entityQName) throws DatabaseException {
        for (IEntityMapping mapping : getMappings()) {
            if (entityQName != null && entityQName.equals(mapping.getEntityQName())) {
                return mapping;
            }
        }
        throw new DatabaseException("UnknownEntityMapping", "No entity mapping for " + entityQName);
    }

    /** All mappings, in the order listed. */
    public synchronized List<IEntityMapping> getMappings() {
        return new ArrayList<>(mappings);
    }
}
