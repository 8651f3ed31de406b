package com.lorvemex.core.application.process;

/** Stand-in for the framework's process data type: the descriptor of a named data item. */
public interface IApplicationProcessDataType {

    String getName();
}
