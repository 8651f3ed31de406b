package com.lorvemex.core.application.process;

/** Stand-in for the framework's ApplicationProcessDataItem: a data type paired with its value. */
public class ApplicationProcessDataItem<T> implements IApplicationProcessDataItem<T> {

    private final IApplicationProcessDataType dataType;
    private final Object value;

    public ApplicationProcessDataItem(IApplicationProcessDataType dataType, Object value) {
        this.dataType = dataType;
        this.value = value;
    }

    @Override
    public String toString() {
        return dataType.getName() + "=" + value;
    }
}
