package com.lorvemex.core.factories;

/** Stand-in for the framework's registry side of the entity factory: records an entity's details. */
public interface IEntityDetailsEntityFactory {

    void registerEntity(String entityName, String namespace, String className, String displayNameKey,
            String messagesBaseName);
}
