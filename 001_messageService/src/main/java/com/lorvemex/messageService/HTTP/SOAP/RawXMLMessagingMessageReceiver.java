package com.lorvemex.messageService.HTTP.SOAP;

import com.lorvemex.commonUI.webService.processes.InvokeWrappedWebServiceAction;
import com.lorvemex.core.application.process.ApplicationProcessDataItem;
import com.lorvemex.core.application.process.IApplicationProcessDataItem;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.webService.axis2.RawXMLInOutMessageReceiver;
import com.lorvemex.coreUI.processes.CoreUIDataTypes;
import com.lorvemex.coreUI.processes.service.IConfiguredProcessService;
import com.lorvemex.messageService.service.IMessagingWebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;

/**
 * Message Receiving axis for message passing, in which the contents of the
 * message (payload) is simply passed on, unwrapped.
 * 
 */
public class RawXMLMessagingMessageReceiver extends RawXMLInOutMessageReceiver
{
    /** 
     * Name of operation parameter that defines the process to run in
     * place of this service 
     */
    public static final String OPERATION_CONNECTED_PROCESS = 
        "connectedProcessId";
    
    /** 
     * Name of operation parameter that defines the connection point in the 
     * running process through which to connect to this process. 
     */
    public static final String OPERATION_CONNECTION_POINT = 
        "connectionPointId";
    
    /** 
     * Name of operation parameter that defines the name of the transform 
     * file used to transform request messages coming to this service 
     */
    public static final String OPERATION_REQUEST_TRANSFORM = 
        "requestTransform";
    
    /** 
     * Name of operation parameter that defines the name of the transform 
     * file used to transform response messages sent from this service 
     */
    public static final String OPERATION_RESPONSE_TRANSFORM = 
        "responseTransform";
    
    /** 
     * Name of operation parameter that defines the name of the transform 
     * file used to transform fault messages sent from this service 
     */
    public static final String OPERATION_FAULT_TRANSFORM = 
        "faultTransform";
    
    /* (non-Javadoc)
     * @see com.lorvemex.core.webService.axis2.RawXMLMessageReceiver#createServiceClass(org.apache.axis2.context.MessageContext)
     */
    @Override
    protected Object createServiceClass(MessageContext inMessage) 
        throws ClassNotFoundException, InstantiationException, 
            IllegalAccessException, AxisFault
    {
        // Mappings are added after the superclass has created the instance.
        Object serviceObject = super.createServiceClass(inMessage);

        AxisService service = inMessage.getServiceContext().getAxisService();
        
        // Each service object receives mappings for the current operation only, keyed by the
        // operation's local name.
        Map<String, String> processMapping = new HashMap<String, String>();
        Map<String, List<IApplicationProcessDataItem<Object>>> 
            inputDataMappings =
                new HashMap<String, List<IApplicationProcessDataItem<Object>>>();

        service.getOperations();
        
        // Only the operation of the current message context is mapped
        setupInputMappings(
            inMessage, processMapping, inputDataMappings);
        
        if (serviceObject instanceof IConfiguredProcessService)
        {
            ((IConfiguredProcessService)serviceObject).initialise(processMapping);
        }
        
        if (serviceObject instanceof IMessagingWebService)
        {
            ((IMessagingWebService)serviceObject).initialiseInputData(inputDataMappings); 
        }
        
        return serviceObject;
    }
    
    /**
     * Setup the input parameters for the service
     * 
     * @param inMessage the message context giving the current operation
     * @param processMapping the map from operation name to called process id
     * @param inputDataMappings A map of lists of items giving the input data
     * for the operations in the service 
     */
    @SuppressWarnings("unchecked")
    protected void setupInputMappings(MessageContext inMessage, 
        Map<String, String> processMapping, 
        Map<String, List<IApplicationProcessDataItem<Object>>> 
            inputDataMappings)
    {
        AxisOperation op = inMessage.getOperationContext().getAxisOperation();
        
        // Only the current operation is mapped, so processMapping holds at most one entry.
        if (op.getParameter("ExecuteProcessId") != null)
        {
            processMapping.put(op.getName().getLocalPart(), 
                (String)op.getParameterValue("ExecuteProcessId"));
        }
        
        // Only parameters that are present are added. The list can be empty, but it is always
        // stored for the operation.
        List<IApplicationProcessDataItem<Object>> inputData = 
            new ArrayList<IApplicationProcessDataItem<Object>>();
        if (op.getParameter(OPERATION_CONNECTED_PROCESS) != null)
        {
            inputData.add(
                getDataItem(op, 
                    OPERATION_CONNECTED_PROCESS, 
                    CoreUIDataTypes.CONNECTED_PROCESS_ID_DATA));
        }
        
        if (op.getParameter(OPERATION_CONNECTION_POINT) != null)
        {
            inputData.add(
                getDataItem(op, 
                    OPERATION_CONNECTION_POINT, 
                    CoreUIDataTypes.CONNECTION_POINT_ID_DATA));
        }
        
        if (op.getParameter(OPERATION_REQUEST_TRANSFORM) != null)
        {
            inputData.add(
                getDataItem(op, 
                    OPERATION_REQUEST_TRANSFORM, 
                    InvokeWrappedWebServiceAction.REQUEST_TRANSFORM_DATA));
        }
        
        if (op.getParameter(OPERATION_RESPONSE_TRANSFORM) != null)
        {
            inputData.add(
                getDataItem(op, 
                    OPERATION_RESPONSE_TRANSFORM, 
                    InvokeWrappedWebServiceAction.RESPONSE_TRANSFORM_DATA));
        }
        
        if (op.getParameter(OPERATION_FAULT_TRANSFORM) != null)
        {
            inputData.add(
                getDataItem(op, 
                    OPERATION_FAULT_TRANSFORM, 
                    InvokeWrappedWebServiceAction.FAULT_TRANSFORM_DATA));
        }
        
        inputDataMappings.put(
            op.getName().getLocalPart(), inputData);
    }

    /**
     * Get the data item with the given type from the given operation, 
     * having the given parameter name
     * 
     * @param op the AxisOperation from which to try to get the named 
     * parameter value
     * @param parameter the name of the parameter to get
     * @param dataType the data type to attach to the parameter data 
     * 
     * @return the new IApplicationProcessDataItem object with the data from 
     * the named parameter
     */
    @SuppressWarnings("unchecked")
    private IApplicationProcessDataItem<Object> getDataItem(AxisOperation op, 
        String parameter, IApplicationProcessDataType dataType)
    {
        // The parameter value is stored as is, with no conversion to the data type's class.
        return (IApplicationProcessDataItem<Object>)new ApplicationProcessDataItem(
                dataType, op.getParameterValue(parameter));
    }

}
