package com.lorvemex.core.application.process;

/**
 * Stand-in for the framework's ApplicationProcessDataType: a named data item descriptor, matched by
 * name only (the declared value class is informative; no type check is made).
 */
public class ApplicationProcessDataType implements IApplicationProcessDataType {

    private final String name;
    private final String className;

    public ApplicationProcessDataType(String name, String className) {
        this.name = name;
        this.className = className;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IApplicationProcessDataType
                && name.equals(((IApplicationProcessDataType) other).getName());
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name + " (" + className + ")";
    }
}
