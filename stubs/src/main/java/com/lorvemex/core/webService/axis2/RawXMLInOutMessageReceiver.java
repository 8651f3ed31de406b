package com.lorvemex.core.webService.axis2;

import com.lorvemex.core.utilities.ClassFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.receivers.AbstractInOutMessageReceiver;

/**
 * Stand-in for the framework's raw XML in-out Axis2 message receiver: creates the service's
 * "ServiceClass" (through the context class loader), calls its {@code OMElement m(OMElement)} method
 * named after the request element and puts the response element (if any) in the reply envelope.
 */
public class RawXMLInOutMessageReceiver extends AbstractInOutMessageReceiver {

    public RawXMLInOutMessageReceiver() {
    }

    @Override
    public void invokeBusinessLogic(MessageContext inMessage, MessageContext outMessage) throws AxisFault {
        doInvokeBusinessLogic(inMessage, outMessage);
    }

    public void doInvokeBusinessLogic(MessageContext inMessage, MessageContext outMessage) throws AxisFault {
        try {
            OMElement request = inMessage.getEnvelope().getBody().getFirstElement();
            Object service = createServiceClass(inMessage);
            OMElement response = invokeMethod(request, service, getMethodName(request), inMessage);
            outMessage.setEnvelope(createResponseEnvelope(getSOAPFactory(inMessage), inMessage,
                    request == null ? null : request.getLocalName(), response));
        } catch (AxisFault e) {
            throw e;
        } catch (Exception e) {
            throw AxisFault.makeFault(e);
        }
    }

    /** The local name of the request element. */
    protected String getMethodName(OMElement message) {
        return message == null ? null : message.getLocalName();
    }

    protected Object createServiceClass(MessageContext inMessage)
            throws ClassNotFoundException, InstantiationException, IllegalAccessException, AxisFault {
        Parameter serviceClass = inMessage.getAxisService().getParameter("ServiceClass");
        if (serviceClass == null || serviceClass.getValue() == null) {
            throw new AxisFault("The service has no ServiceClass parameter");
        }
        return ClassFactory.createInstance(serviceClass.getValue().toString().trim());
    }

    /** Calls {@code service.methodName(request)}; an exception of the method is thrown as is. */
    protected OMElement invokeMethod(OMElement request, Object service, String methodName, MessageContext inMessage)
            throws Exception {
        Method method = service.getClass().getMethod(methodName, OMElement.class);
        try {
            return (OMElement) method.invoke(service, request);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            }
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw e;
        }
    }

    /** A default envelope whose body holds the response element; an empty body when it is null. */
    protected SOAPEnvelope createResponseEnvelope(SOAPFactory factory, MessageContext inMessage, String messageName,
            OMElement response) throws Exception {
        SOAPEnvelope envelope = factory.getDefaultEnvelope();
        if (response != null) {
            envelope.getBody().addChild(response);
        }
        return envelope;
    }
}
