package com.lorvemex.core.services.definitions;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessDataType;

import javax.xml.bind.annotation.XmlTransient;
import javax.xml.namespace.QName;

/** Stand-in for the framework's connected-process service definition; JAXB-neutral, subclasses bind. */
@XmlTransient
public class ConnectedProcessServiceDefinition extends ServiceDefinition implements IConnectedProcessServiceDefinition {

    private static final long serialVersionUID = 1L;

    public static final QName ENTITY_QNAME = new QName("http://www.lorvemex.com/core",
            "connectedProcessServiceDefinition", "core");
    public static final IApplicationProcessDataType ENTITY_DATA_TYPE = new ApplicationProcessDataType(
            "lorvemex.core.ConnectedProcessServiceDefinition", IConnectedProcessServiceDefinition.class.getName());

    public ConnectedProcessServiceDefinition() {
    }

    @Override
    public QName getEntityQName() {
        return ENTITY_QNAME;
    }

    @Override
    public IApplicationProcessDataType getEntityDataType() {
        return ENTITY_DATA_TYPE;
    }
}
