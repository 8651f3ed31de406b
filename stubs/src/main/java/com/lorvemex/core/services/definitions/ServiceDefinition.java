package com.lorvemex.core.services.definitions;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlTransient;

/** Stand-in for the framework's service definition base bean; JAXB-neutral, subclasses bind their own fields. */
@XmlTransient
public abstract class ServiceDefinition implements IServiceDefinition, Serializable {

    private static final long serialVersionUID = 1L;

    public ServiceDefinition() {
    }
}
