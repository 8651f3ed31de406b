package com.lorvemex.core.services.definitions;

import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.entities.IEntity;

/** Stand-in for the framework's service definition: an entity carried as a typed process data item. */
public interface IServiceDefinition extends IEntity {

    IApplicationProcessDataType getEntityDataType();
}
