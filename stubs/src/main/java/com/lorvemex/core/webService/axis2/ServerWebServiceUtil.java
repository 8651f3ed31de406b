package com.lorvemex.core.webService.axis2;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPFactory;

/**
 * Stand-in for the framework's server-side web service helpers: the SOAP fault detail of an
 * exception, {@code <f:Exception><f:ExceptionClass/><f:Message/></f:Exception>}.
 */
public class ServerWebServiceUtil {

    public static final String FAULT_NAMESPACE = "http://www.lorvemex.com/core/fault";

    private ServerWebServiceUtil() {
    }

    public static OMElement getFaultElement(Exception exception, SOAPFactory factory) {
        SOAPFactory soapFactory = factory != null ? factory : OMAbstractFactory.getSOAP11Factory();
        OMNamespace namespace = soapFactory.createOMNamespace(FAULT_NAMESPACE, "f");
        OMElement fault = soapFactory.createOMElement("Exception", namespace);
        soapFactory.createOMElement("ExceptionClass", namespace, fault).setText(exception.getClass().getName());
        if (exception.getMessage() != null) {
            soapFactory.createOMElement("Message", namespace, fault).setText(exception.getMessage());
        }
        return fault;
    }
}
