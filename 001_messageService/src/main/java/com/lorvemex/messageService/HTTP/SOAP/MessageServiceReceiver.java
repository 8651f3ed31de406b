package com.lorvemex.messageService.HTTP.SOAP;

import com.lorvemex.core.application.process.ApplicationProcessData;
import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.classloader.ApplicationClassLoader;
import com.lorvemex.core.resources.DefaultResourceResolver;
import com.lorvemex.core.resources.IResourceContext;
import com.lorvemex.core.resources.IResourceResolver;
import com.lorvemex.core.resources.ResourceContext;
import com.lorvemex.core.utilities.AxiomUtils;
import com.lorvemex.core.utilities.FileUtils;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.PropertyRegistry;
import com.lorvemex.core.utilities.StringUtils;
import com.lorvemex.core.webService.axis2.RawXMLInOutMessageReceiver;
import com.lorvemex.core.webService.axis2.ServerWebServiceUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.transform.TransformerException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;

/**
 * Message Service Receiving axis, in which the contents of the message 
 * (payload) is simply passed on, unwrapped.
 * 
 */
public class MessageServiceReceiver extends RawXMLInOutMessageReceiver
{

    private static final Logger logger =
        Logger.getLogger(MessageServiceReceiver.class.getName());
    
    /** The method name to invoke when processing a message */
    private static final String PROCESS_METHOD = "processMessage";
    
    /** Name of the input data parameter giving the request transformation */
    private static final String REQUEST_TRANSFORM = 
        RawXMLMessagingMessageReceiver.OPERATION_REQUEST_TRANSFORM;
    
    /** Name of the input data parameter giving the response transformation */
    private static final String RESPONSE_TRANSFORM = 
        RawXMLMessagingMessageReceiver.OPERATION_RESPONSE_TRANSFORM;
    
    /** 
     * Name of the input data parameter giving the fault response 
     * transformation
     */
    private static final String FAULT_TRANSFORM = 
        RawXMLMessagingMessageReceiver.OPERATION_FAULT_TRANSFORM;
    
    /** Resource type for transformations */
    private static final String TRANSFORM_RESOURCE_TYPE = "Transform";

    /* (non-Javadoc)
     * @see 
     *  com.lorvemex.core.webService.axis2.RawXMLMessageReceiver#getMethodName(org.apache.axiom.om.OMElement)
     */
    @Override
    protected String getMethodName(OMElement message)
    {
        // Every request goes to this one method, whatever the name of its body element.
        return PROCESS_METHOD;
    }

    /* (non-Javadoc)
     * @see 
     *  org.apache.axis2.receivers.AbstractInOutMessageReceiver#doInvokeBusinessLogic(org.apache.axis2.context.MessageContext, 
     *          org.apache.axis2.context.MessageContext)
     */
    @Override
    public void doInvokeBusinessLogic(MessageContext inMessage, 
        MessageContext outMessage) throws AxisFault
    {
        AxisService service = inMessage.getServiceContext().getAxisService();
        SOAPFactory fac = AxiomUtils.getSOAPFActory(inMessage.getEnvelope());
        AxisOperation op = inMessage.getOperationContext().getAxisOperation();
        SOAPBody soapBody = inMessage.getEnvelope().getBody();
        OMElement request = soapBody.getFirstElement();
        // Operation parameters are passed to each transform. A later parameter with the same name
        // replaces an earlier one.
        Map<String, String> parameters = new HashMap<String, String>();
        for (Object o : op.getParameters())
        {
            Parameter param = (Parameter)o;
            String name = param.getName();
            String value = (String)param.getValue();
            parameters.put(name, value);
        }
        
        Logger messageLogger = null;
        String messageName = null;
        
        // Saved so the finally block can restore it, even when invocation or a transform fails.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        try
        {
            // Create the service object and its input parameters under the
            // application class loader
            ClassLoader appClassLoader = ApplicationClassLoader.createInstance(
                PropertyRegistry.getApplicationDataHome(), 
                service.getClassLoader());

            // The service object and the classes it loads are resolved through the application
            // class loader for the rest of this call.
            Thread.currentThread().setContextClassLoader(appClassLoader);
            
            Object serviceObject = createServiceClass(inMessage);
            
            messageName = request.getLocalName();
            
            // The per-message logger is only created when this class logs at debug level. It lets
            // XML dumps be enabled for each message name.
            if (logger.isDebugEnabled())
            {
                messageLogger = Logger.getLogger(
                        MessageServiceReceiver.class.getName() + 
                        "." + messageName);
            }

            // Must run after the service object is created and before the method is invoked, so
            // that the service sees the operation parameters.
            initialiseServiceClass(serviceObject, inMessage);
            
            if ((messageLogger != null) && 
                (messageLogger.isDebugEnabled()))
            {
                logXML(request, messageName, "request");
            }
            
            String requestTransform = 
                (String)op.getParameterValue(REQUEST_TRANSFORM);
            // With no transform configured, the request is passed on as received.
            if (StringUtils.notEmpty(requestTransform))
            {
                request = transform(request, requestTransform, parameters);

                if ((messageLogger != null) && 
                    (messageLogger.isDebugEnabled()))
                {
                    logXML(request, messageName, "request_xfrm");
                }
            }
            
            // The possibly transformed request is what the service method receives.
            OMElement response = 
                invokeMethod(request, serviceObject, 
                    getMethodName(request), inMessage);
            
            if ((messageLogger != null) && 
                (messageLogger.isDebugEnabled()))
            {
                logXML(response, messageName, "response");
            }
            
            String responseTransform = 
                (String)op.getParameterValue(RESPONSE_TRANSFORM);
            if (StringUtils.notEmpty(responseTransform))
            {
                response = transform(response, responseTransform, parameters);

                if ((messageLogger != null) && 
                    (messageLogger.isDebugEnabled()))
                {
                    logXML(response, messageName, "response_xfrm");
                }
            }
            
            // The response envelope is built from the final response, after the optional response
            // transform.
            SOAPEnvelope envelope =
                createResponseEnvelope(fac, inMessage, messageName, response);
            outMessage.setEnvelope(envelope);
        }
        catch (Exception e)
        {
            // Every failure becomes a SOAP fault. Its detail is the fault element, transformed if
            // a fault transform is configured.
            logger.log(1000, "Failed to invoke method.", e);
            AxisFault axisFault = AxisFault.makeFault(e);

            OMElement faultElement = 
                ServerWebServiceUtil.getFaultElement(e, fac);

            if ((messageLogger != null) && 
                (messageLogger.isDebugEnabled()))
            {
                logXML(faultElement, messageName, "fault");
            }
            
            String faultTransform = 
                (String)op.getParameterValue(FAULT_TRANSFORM);
            if (StringUtils.notEmpty(faultTransform))
            {
                // A failing fault transform is only logged, so the untransformed fault element is
                // still sent.
                try
                {
                    faultElement = transform(faultElement, faultTransform, 
                        parameters);

                    if ((messageLogger != null) && 
                        (messageLogger.isDebugEnabled()))
                    {
                        logXML(faultElement, messageName, "fault_xfrm");
                    }
                
                }
                catch (Exception e2)
                {
                    logger.log(1000, "Failed to transform fault", e2);
                }
            }
            
            axisFault.setDetail(faultElement);
            throw axisFault;
        }
        finally
        {
            // Restore the original context class loader
            Thread.currentThread().setContextClassLoader(cl);
        }
    }
    
    /**
     * Transform the given message using the given transform
     * 
     * @param message the message to transform
     * @param transformName the name of the transform (file, relative to the
     *          Transforms directory of the application data home, or resource id)
     * @param parameters the parameters from the invoked operation
     * 
     * @return the transformed message, or the original message if the
     *          transform could not be found
     * 
     * @throws XMLStreamException 
     * @throws TransformerException 
     */
    protected OMElement transform(OMElement message, 
        String transformName, Map<String, String> parameters) 
        throws XMLStreamException, TransformerException
    {
        // An unresolved transform name leaves the message unchanged instead of failing.
        File transformFile = getTransformFile(transformName);
        if (transformFile != null)
            message = AxiomUtils.transform(message, transformFile, parameters);

        return message;
    }
    
    /**
     * Get the file for the given transform.
     * 
     * @param transformName the name of the transform (file, relative to the
     *          Transforms directory of the application data home, or resource id)
     * 
     * @return the File for the given transform, or null if it cannot be resolved
     */
    private File getTransformFile(String transformName)
    {
        // Names are resolved under the Transforms directory of the application data home, within
        // the current process set and its parent.
        IResourceContext resourceContext = new ResourceContext();
        resourceContext.setSearchRoot(
            PropertyRegistry.getApplicationDataHome() + 
            File.separator + "Transforms");
        resourceContext.setProcessSet(
            PropertyRegistry.getProcessSet());
        resourceContext.setParentProcessSet(
            PropertyRegistry.getParentProcessSet());
        
        IResourceResolver resolver = 
            DefaultResourceResolver.getResourceResolver();
        
        String fileName = 
            resolver.resolveResouceURL(resourceContext, transformName, 
                TRANSFORM_RESOURCE_TYPE);
        if (fileName != null)
            return new File (resourceContext.getSearchRoot(), fileName);
        else
            return null;
    }

    
    /**
     * Initialise the given service class with the appropriate input parameters
     * 
     * @param serviceObject the object for the class implementing the service.
     * @param inMessage the message context for the message received
     */
    protected void initialiseServiceClass(Object serviceObject, 
        MessageContext inMessage)
    {
        // Services that do not implement the interface get no input data.
        if (!(serviceObject instanceof IMessageServiceService))
            return;
        
        IMessageServiceService service = (IMessageServiceService)serviceObject;

        AxisOperation op = inMessage.getOperationContext().getAxisOperation();
        
        IApplicationProcessData processData = 
            new ApplicationProcessData();
        // If a parameter fails to convert, it and any later ones are skipped, but the parameters
        // gathered so far are still passed on.
        try
        {
            for (Object o : op.getParameters())
            {
                Parameter param = (Parameter)o;
                String name = param.getName();
                String value = (String)param.getValue();
                processData.setData(
                    new ApplicationProcessDataType(name, String.class.getName()), 
                    value);
            }
        }
        catch (ApplicationProcessException e)
        {
            // Ignored; the parameters gathered so far are still passed on
        }
        
        service.setProcessInputData(processData);
    }
    
    /**
     * Log the given XML to a file.
     * 
     * @param xmlElement the XML to log
     * @param messageName the name of the message received
     * @param description description of the current action
     */
    private void logXML(OMElement xmlElement, String messageName, 
        String description)
    {
        try
        {
            StringWriter xml = new StringWriter();
            // A null element is logged as an empty file.
            if (xmlElement != null)
                xmlElement.serialize(xml);

            File tempDir = new File(
                PropertyRegistry.getApplicationHome(), 
                "MessageServiceReceiver");
            if (!tempDir.exists())
                tempDir.mkdirs();
            
            // Separators and colons are stripped so the message name can be used as a file name.
            // For example "ns:a/b" becomes "nsa_b".
            String name = messageName;
            name = name.replace(" ", "");
            name = name.replace(":", "");
            name = name.replace("/", "_");
            name = name.replace("\\", "_");
            
            File tempFile = new File(tempDir, 
                name + "_" + description + "_" + FileUtils.getUniqueFilename("xml"));
            // Debug output only. Any failure, including a null message name, is swallowed by the
            // catch below.
            FileOutputStream fout = new FileOutputStream(tempFile);
            fout.write(xml.toString().getBytes());
            fout.close();
        }
        catch (Throwable t)
        {
            // We don't care about any errors at this point
        }
        
    }
}
