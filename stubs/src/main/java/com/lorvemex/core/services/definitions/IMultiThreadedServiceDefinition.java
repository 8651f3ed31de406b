package com.lorvemex.core.services.definitions;

/** Stand-in for the framework's definition of a multi-threaded service. */
public interface IMultiThreadedServiceDefinition extends IServiceDefinition {
}
