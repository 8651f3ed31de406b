package com.lorvemex.core.factories;

/** Stand-in for the framework's base of module entity factories. */
public abstract class BaseEntityFactory implements IEntityFactory {

    public BaseEntityFactory() {
    }

    public abstract String getDefaultNamespace();

    public abstract String getMessagesBaseName();
}
