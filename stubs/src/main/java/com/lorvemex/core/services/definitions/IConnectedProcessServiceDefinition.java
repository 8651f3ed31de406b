package com.lorvemex.core.services.definitions;

/** Stand-in for the framework's definition of a service attached to a connected process. */
public interface IConnectedProcessServiceDefinition extends IServiceDefinition {
}
