package com.lorvemex.core.entities;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;

/** Stand-in for the framework's multi-part entity key base: equal by class and components. */
@XmlTransient
@XmlAccessorType(XmlAccessType.NONE)
public abstract class BaseEntityComplexKey implements IEntityKey {

    private static final long serialVersionUID = 1L;

    private transient boolean dirty;

    public BaseEntityComplexKey() {
    }

    protected void markDirty() {
        dirty = true;
    }

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass()
                && Arrays.deepEquals(getComponents(), ((IEntityKey) other).getComponents());
    }

    @Override
    public int hashCode() {
        return Arrays.deepHashCode(getComponents());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + Arrays.deepToString(getComponents()) + (dirty ? "*" : "");
    }
}
