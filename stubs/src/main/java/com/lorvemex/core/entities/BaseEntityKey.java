package com.lorvemex.core.entities;

import java.util.Arrays;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Stand-in for the framework's single-id entity key base: equal by class and components; exposes the
 * primary id to JAXB (as element "primaryId" of the subclass's type).
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.NONE)
public abstract class BaseEntityKey implements IEntityKey {

    private static final long serialVersionUID = 1L;

    private transient boolean dirty;

    public BaseEntityKey() {
    }

    protected void markDirty() {
        dirty = true;
    }

    protected abstract String getPrimaryId();

    protected abstract void setPrimaryId(String primaryId);

    @XmlElement(name = "primaryId")
    private String getPrimaryIdXml() {
        return getPrimaryId();
    }

    private void setPrimaryIdXml(String primaryId) {
        setPrimaryId(primaryId);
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
