/*
 * execute, like the RMI and REST invoke actions, runs the static invoke. invoke reads the endpoint
 * reference once and passes it to address(), so the address and the basic-auth principal come from
 * the same object. Basic authentication is set only when that principal carries a user and a
 * password. An error status (HttpRequestResponseException) is logged and gives FAIL, while any
 * other IOException becomes a UIProcessException. address() checks the connection provider in the
 * input data before the output data. body() sends a null object as an empty body and sends byte
 * arrays unchanged.
 */
package com.lorvemex.commonUI.webService.processes;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.entities.XMLSerializationException;
import com.lorvemex.core.net.HttpRequestResponse;
import com.lorvemex.core.net.HttpRequestResponseException;
import com.lorvemex.core.processConnections.IRestConnectionProviderDef;
import com.lorvemex.core.signOn.HttpBasicAuthenticationHandler;
import com.lorvemex.core.signOn.IUserPasswordPrincipal;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.webService.epr.IBaseServiceEndpointReference;
import com.lorvemex.core.xml.XMLSerializerUtil;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.processes.CoreUIDataTypes;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Stand-in (host) for the framework's wrapped web service call: POSTs the object (OBJECT_DATA, sent
 * as is when text, else as its XML) to the endpoint address and puts the reply text in OBJECT_DATA;
 * Fail when the service answers with an error status. The address is ACTION_URL_DATA, else that of
 * the endpoint reference (ENDPOINT_REFERENCE_DATA), else the URL of a REST connection provider
 * (CONNECTION_PROVIDER_DATA). Transforms and operation parameters are not applied here.
 */
public class InvokeWrappedWebServiceAction implements IUIAction {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = Logger.getLogger(InvokeWrappedWebServiceAction.class);

    public static final IApplicationProcessDataType ACTION_URL_DATA =
            new ApplicationProcessDataType("lorvemex.webService.ActionUrl", String.class.getName());
    public static final IApplicationProcessDataType REQUEST_TRANSFORM_DATA =
            new ApplicationProcessDataType("lorvemex.webService.RequestTransform", String.class.getName());
    public static final IApplicationProcessDataType RESPONSE_TRANSFORM_DATA =
            new ApplicationProcessDataType("lorvemex.webService.ResponseTransform", String.class.getName());
    public static final IApplicationProcessDataType FAULT_TRANSFORM_DATA =
            new ApplicationProcessDataType("lorvemex.webService.FaultTransform", String.class.getName());
    public static final IApplicationProcessDataType REQUEST_TRANSFORM_PARAMS_DATA =
            new ApplicationProcessDataType("lorvemex.webService.RequestTransformParams", Map.class.getName());
    public static final IApplicationProcessDataType RESPONSE_TRANSFORM_PARAMS_DATA =
            new ApplicationProcessDataType("lorvemex.webService.ResponseTransformParams", Map.class.getName());
    public static final IApplicationProcessDataType FAULT_TRANSFORM_PARAMS_DATA =
            new ApplicationProcessDataType("lorvemex.webService.FaultTransformParams", Map.class.getName());
    public static final IApplicationProcessDataType OPERATION_HEADER_PARAMETERS_DATA =
            new ApplicationProcessDataType("lorvemex.webService.OperationHeaderParameters", Map.class.getName());
    public static final IApplicationProcessDataType OPERATION_CONNECTION_PARAMETERS_DATA =
            new ApplicationProcessDataType("lorvemex.webService.OperationConnectionParameters", java.util.List.class.getName());

    public InvokeWrappedWebServiceAction() {
    }

    @Override
    public IApplicationProcessOutcome execute(IApplicationProcessData inputData, IApplicationProcessData outputData)
            throws ApplicationProcessException {
        return invoke(inputData, outputData);
    }

    /** The POST shared by the invoke actions. */
    static IApplicationProcessOutcome invoke(IApplicationProcessData inputData, IApplicationProcessData outputData)
            throws ApplicationProcessException {
        Object endpoint = inputData.containsNotNullData(CoreUIDataTypes.ENDPOINT_REFERENCE_DATA)
                ? inputData.getData(CoreUIDataTypes.ENDPOINT_REFERENCE_DATA) : null;
        String address = address(inputData, outputData, endpoint);

        HttpRequestResponse request = new HttpRequestResponse();
        if (endpoint instanceof IBaseServiceEndpointReference
                && ((IBaseServiceEndpointReference) endpoint).getUserPrincipal() instanceof IUserPasswordPrincipal) {
            HttpBasicAuthenticationHandler handler = new HttpBasicAuthenticationHandler();
            handler.setUserPasswordPrincipal((IUserPasswordPrincipal) ((IBaseServiceEndpointReference) endpoint).getUserPrincipal());
            request.setHttpAuthenticationHandler(handler);
        }
        try {
            byte[] reply = request.doPost(address, body(inputData), false);
            outputData.setData(CoreUIDataTypes.OBJECT_DATA, new String(reply, StandardCharsets.UTF_8));
            return CoreUIOutcomes.SUCCESS_OUTCOME;
        } catch (HttpRequestResponseException e) {
            LOG.log(900, "Service at " + address + " answered " + e.getResponseCode());
            return CoreUIOutcomes.FAIL_OUTCOME;
        } catch (IOException e) {
            throw new UIProcessException(e, "ErrorRunningAction", "Cannot call the service at " + address);
        }
    }

    private static String address(IApplicationProcessData inputData, IApplicationProcessData outputData, Object endpoint)
            throws ApplicationProcessException {
        if (inputData.containsNotNullData(ACTION_URL_DATA)) {
            return inputData.getData(ACTION_URL_DATA).toString();
        }
        if (endpoint instanceof IBaseServiceEndpointReference && ((IBaseServiceEndpointReference) endpoint).getAddress() != null) {
            return ((IBaseServiceEndpointReference) endpoint).getAddress();
        }
        for (IApplicationProcessData data : new IApplicationProcessData[] { inputData, outputData }) {
            if (data.containsNotNullData(CoreUIDataTypes.CONNECTION_PROVIDER_DATA)
                    && data.getData(CoreUIDataTypes.CONNECTION_PROVIDER_DATA) instanceof IRestConnectionProviderDef) {
                return ((IRestConnectionProviderDef) data.getData(CoreUIDataTypes.CONNECTION_PROVIDER_DATA)).getUrl();
            }
        }
        throw new UIProcessException("ConfigurationError", "No service address to invoke");
    }

    private static byte[] body(IApplicationProcessData inputData) throws ApplicationProcessException {
        Object object = inputData.containsNotNullData(CoreUIDataTypes.OBJECT_DATA)
                ? inputData.getData(CoreUIDataTypes.OBJECT_DATA) : null;
        if (object == null) {
            return new byte[0];
        }
        if (object instanceof byte[]) {
            return (byte[]) object;
        }
        if (object instanceof String || object instanceof org.apache.axiom.om.OMElement) {
            return object.toString().getBytes(StandardCharsets.UTF_8);
        }
        try {
            return XMLSerializerUtil.getInstance().getXML(object).getBytes(StandardCharsets.UTF_8);
        } catch (XMLSerializationException e) {
            throw new UIProcessException(e, "InvalidData", "Cannot write the object as XML");
        }
    }
}
