/*
 * Defines a queue connector service as a JAXB-mapped entity. It adds a host id to the inherited
 * connected-process settings and reports the qualified name that identifies this entity type.
 */
package com.lorvemex.messageService.queueConnector;

import com.lorvemex.core.services.definitions.ConnectedProcessServiceDefinition;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(
    name = "QueueConnectorServiceDefinition",
    namespace = "http://www.lorvemex.com/core",
    propOrder = {
    })
@XmlRootElement(name = "queueConnectorServiceDefinition", namespace = "http://www.lorvemex.com/core")
public class QueueConnectorServiceDefinition extends ConnectedProcessServiceDefinition implements IQueueConnectorServiceDefinition {

    static private final long serialVersionUID = 1L;
    static final public String ENTITY_NAME = "queueConnectorServiceDefinition";
    static final public QName ENTITY_QNAME = new QName("http://www.lorvemex.com/core", "queueConnectorServiceDefinition", "core");
    // Plain value with no validation; null is kept as given.
    private String hostId;

    public String getHostId() {
        return this.hostId;
    }

    public void setHostId(String hostId) {
        this.hostId = hostId;
    }

    // Returns the shared constant, so every instance reports the same name.
    public QName getEntityQName() {
        return ENTITY_QNAME;
    }
}
