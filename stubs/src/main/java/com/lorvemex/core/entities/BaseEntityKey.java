package com.lorvemex.core.entities;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Stand-in for the framework's single-id entity key base: equal by class and components (as
 * BaseEntityComplexKey); exposes the primary id to JAXB (as element "primaryId" of the subclass's type).
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.NONE)
public abstract class BaseEntityKey extends BaseEntityComplexKey {

    private static final long serialVersionUID = 1L;

    public BaseEntityKey() {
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
}
