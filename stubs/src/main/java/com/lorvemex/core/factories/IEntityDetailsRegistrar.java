package com.lorvemex.core.factories;

/** Stand-in for the framework's entity registrar: registers its entities with the factory. */
public interface IEntityDetailsRegistrar {

    void registerEntities(IEntityDetailsEntityFactory entityDetailsFactory);
}
