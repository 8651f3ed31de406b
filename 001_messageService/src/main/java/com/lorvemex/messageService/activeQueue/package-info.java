/**
 * Puts this package's JAXB elements in the core namespace, qualified, and binds the core prefix to
 * that namespace for marshalled XML.
 */
@XmlSchema(xmlns = {@XmlNs(prefix = "core", namespaceURI = "http://www.lorvemex.com/core"),
        @XmlNs(prefix = "core", namespaceURI = "http://www.lorvemex.com/core")}, namespace = "http://www.lorvemex.com/core", elementFormDefault = XmlNsForm.QUALIFIED)
package com.lorvemex.messageService.activeQueue;

import javax.xml.bind.annotation.XmlNs;
import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
