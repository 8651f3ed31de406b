package com.lorvemex.messageService.HTTP.SOAP;

import com.lorvemex.core.application.process.ApplicationProcessData;
import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.signOn.PrivilegeManager;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.StringUtils;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.IUIProcess;
import com.lorvemex.coreUI.processes.IUIProcessRunner;
import com.lorvemex.coreUI.processes.UIProcessContext;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.coreUI.processes.UIProcessRunner;
import com.lorvemex.coreUI.views.IProcessView;
import com.lorvemex.coreUI.views.WebServiceView;
import com.lorvemex.messageService.actions.SendXMLMessageAction;

import java.io.StringWriter;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;

/**
 * Service class providing access to a messaging service.
 */
public class MessageServiceService implements IMessageServiceService
{
    private static final Logger logger = 
        Logger.getLogger(MessageServiceService.class);
    
    /** Name of input parameter from which to get the request message */
    private static final String REQUEST_ELEMENT_DATA_NAME = 
        "lorvemex.messageService.RequestMessage";
    /** The request element input data type */
    private static final IApplicationProcessDataType REQUEST_ELEMENT_DATA = 
        new ApplicationProcessDataType(
            REQUEST_ELEMENT_DATA_NAME, OMElement.class.getName());

    /** Name of output parameter to write the response into */
    private static final String RESPONSE_ELEMENT_DATA_NAME = 
        "lorvemex.messageService.ResponseMessage";
    /** The response element output data type */
    private static final IApplicationProcessDataType RESPONSE_ELEMENT_DATA = 
        new ApplicationProcessDataType(
            RESPONSE_ELEMENT_DATA_NAME, OMElement.class.getName());

    /** 
     * Name of input parameter giving the payload handler (connected process) 
     * id 
     */
    private static final String PAYLOAD_HANDLER_PROCESS_ID_DATA_NAME = 
        "lorvemex.messageService.PayloadHandlerProcessId";
    /** The payload handler process id input data type */
    private static final IApplicationProcessDataType PAYLOAD_HANDLER_PROCESS_ID_DATA = 
        new ApplicationProcessDataType(
            PAYLOAD_HANDLER_PROCESS_ID_DATA_NAME, String.class.getName());

    /** Name of the XML message  processData item */
    private static final String XML_DATA_NAME = "lorvemex.coreUI.XML";
    /** The XML data type for sending XML messages */
    private static final IApplicationProcessDataType XML_DATA = 
        new ApplicationProcessDataType(XML_DATA_NAME, String.class.getName());
    
    /**
     * Created for each instance, so every service object holds its own input data.
     */
    private IApplicationProcessData processData;
    
    {
        processData = new ApplicationProcessData();
    }

    /* (non-Javadoc)
     * @see 
     *  com.lorvemex.messageService.HTTP.SOAP.IMessageServiceService#getProcessInputData()
     */
    public IApplicationProcessData getProcessInputData()
    {
        return processData;
    }

    /* (non-Javadoc)
     * @see 
     *  com.lorvemex.messageService.HTTP.SOAP.IMessageServiceService#setProcessInputData(com.lorvemex.core.application.process.IApplicationProcessData)
     */
    public void setProcessInputData(IApplicationProcessData processData)
    {
        // Take a copy of the data rather than keeping the given object
        try
        {
            // Merges the given data into this instance's own data rather than keeping a reference
            // to the caller's object.
            this.processData.addAll(processData);
        }
        catch (ApplicationProcessException e)
        {
            logger.log(1000, 
                    "Unexpected exception while accepting process input data", 
                    e);
        }
    }

    /**
     * Service method for sending a message to the servicing provider
     * process.
     * 
     * @param message the message, wrapped in a Web Service argument element
     * 
     * @return the response to the message
     * 
     * @throws ApplicationProcessException 
     */
    public OMElement processMessage(OMElement message) throws ApplicationProcessException
    {
        // The message is nested within a wrapping element, so extract it
        // before passing it to the payload handler or the message queue
        message = message.getFirstElement();
        
        String payloadHandlerProcessId = null;
        if (processData.containsNotNullData(
            PAYLOAD_HANDLER_PROCESS_ID_DATA))
        {
            payloadHandlerProcessId =
                (String)processData.getData(
                    PAYLOAD_HANDLER_PROCESS_ID_DATA);
        }

        OMElement response;
        // When no payload handler is configured, the message is placed on the queue. That path
        // always returns null.
        if (StringUtils.notEmpty(payloadHandlerProcessId))
            response = postMessageToProcess(message, payloadHandlerProcessId);
        else
            response = queueMessage(message);
        
        return response;
    }
    
    /**
     * Simple factory method for creating a view that is suitable for use with 
     * a web service.
     * 
     * @return the new view
     */
    protected IProcessView createView()
    {
        return new WebServiceView();
    }
    
    /**
     * Post the message to the named payload handling (connected) process
     * (rather than simply putting the message on the message queue).
     * 
     * @param message the message to post
     * @param processId the payload handling process to which to send the
     * message
     * 
     * @return the response from the payload handling process, or null if it
     * gave none
     * 
     * @throws UIProcessException 
     */
    protected OMElement postMessageToProcess(OMElement message, 
        String processId) throws UIProcessException
    {
        IProcessView view = createView();
        IUIProcessRunner processRunner = new UIProcessRunner(view);

        try
        {
            // The context must be cleared afterwards on every path, which the finally block below
            // does.
            UIProcessContext.makeContext(
                processRunner, PrivilegeManager.getInstance());

            view.setProcessRunner(processRunner);

            // Create an instance of the Process
            IUIProcess process = 
                view.getProcessManager().createProcess(processId);
            if (process == null)
            {
                throw new UIProcessException(
                    "CouldNotMakeProcess", 
                    "Could not create process " + processId);
            }
            
            process.initialise();
            process.setView(view);
            process.setCallType(IUIProcess.CallType.EXECUTE_PROCESS);
            
            // A fresh copy of the service input data plus the request element, so runs of the
            // process do not share changes.
            IApplicationProcessData inputData = 
                new ApplicationProcessData();
            inputData.addAll(processData);
            inputData.setData(REQUEST_ELEMENT_DATA, message);
            
            // Run the process
            IApplicationProcessOutcome outcome = process.start(inputData);
            // A response element takes precedence, even when the outcome is not success.
            if (process.getOutputData().containsNotNullData(
                RESPONSE_ELEMENT_DATA))
            {
                return (OMElement)process.getOutputData().getData(
                    RESPONSE_ELEMENT_DATA); 
            }
            else if (!CoreUIOutcomes.SUCCESS_OUTCOME.equals(outcome))
            {
                throw new UIProcessException(
                    "GeneralError", 
                    "Process did not complete successfully: " + outcome);
            }

        }
        catch (ApplicationProcessException e)
        {
            throw new UIProcessException(e);
        }
        finally
        {
            UIProcessContext.clearContext();    
        }

        // Reached only after a successful outcome with no response element.
        return null;
    }
    
    /**
     * Place the given message on the message service queue.
     * 
     * @param message the message to store on the queue
     * 
     * @return null; failures are reported by throwing an exception
     * 
     * @throws UIProcessException 
     */
    protected OMElement queueMessage(OMElement message)
        throws UIProcessException
    {
        IProcessView view = createView();
        IUIProcessRunner processRunner = new UIProcessRunner(view);

        try
        {
            UIProcessContext.makeContext(
                processRunner, PrivilegeManager.getInstance());

            view.setProcessRunner(processRunner);

            IApplicationProcessData inputData = new ApplicationProcessData();
            IApplicationProcessData outputData = new ApplicationProcessData();

            // Configuration data comes first, then the serialised message under the XML data name.
            inputData.addAll(processData);
            
            StringWriter xml = new StringWriter();
            message.serialize(xml);
            inputData.setData(XML_DATA, xml.toString());
            
            SendXMLMessageAction action = new SendXMLMessageAction();
            IApplicationProcessOutcome outcome = 
                action.execute(inputData, outputData);
            
            // Any outcome other than success is reported as an exception. A successful queueing
            // always returns null.
            if (!CoreUIOutcomes.SUCCESS_OUTCOME.equals(outcome))
            {
                throw new UIProcessException(
                    "GeneralError", 
                    "Action did not complete successfully: " + outcome);
            }
        }
        catch (ApplicationProcessException e)
        {
            throw new UIProcessException(e);
        }
        catch (XMLStreamException e)
        {
            throw new UIProcessException(e);
        }
        finally
        {
            UIProcessContext.clearContext();    
        }

        return null;
    }
}
