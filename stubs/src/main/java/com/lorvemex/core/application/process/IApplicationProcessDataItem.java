package com.lorvemex.core.application.process;

/** Stand-in for the framework's process data item: one typed value handed to a process. */
public interface IApplicationProcessDataItem<T> {
}
