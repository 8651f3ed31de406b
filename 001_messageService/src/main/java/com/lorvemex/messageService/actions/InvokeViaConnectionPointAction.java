/*
 * Sends an object through a connection point by picking a transport-specific delegate action and
 * handing it the call. execute first resolves an endpoint reference, either from the input or from
 * a connection provider found by ResolveConnectionProviderAction. It then branches on the endpoint
 * type, and after that on the provider type, to the SOAP, queue, RMI or REST helper. The queue and
 * REST helpers pass the caller's inputData on whole. The SOAP and RMI helpers build a fresh
 * delegate input holding the object, operation name, flags, per-operation transforms and an
 * endpoint reference whose user principal updateEndPointReferenceWithUserPrincipal has set in
 * place.
 */
package com.lorvemex.messageService.actions;

import com.lorvemex.commonUI.webService.processes.InvokeRMIServiceAction;
import com.lorvemex.commonUI.webService.processes.InvokeRestServiceAction;
import com.lorvemex.commonUI.webService.processes.InvokeWrappedWebServiceAction;
import com.lorvemex.core.application.process.ApplicationProcessData;
import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.ErrorDetails;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.application.process.IParameterDefList;
import com.lorvemex.core.entities.IEntity;
import com.lorvemex.core.entities.IXMLSerializable;
import com.lorvemex.core.entities.XMLSerializationException;
import com.lorvemex.core.processConnections.IConnectionMessageTransformsDef;
import com.lorvemex.core.processConnections.IConnectionProviderDef;
import com.lorvemex.core.processConnections.IEndpointReference;
import com.lorvemex.core.processConnections.IProcessConnectionsContext;
import com.lorvemex.core.processConnections.IQueueConnectionProviderDef;
import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.processConnections.IRestConnectionProviderDef;
import com.lorvemex.core.processConnections.IWebServiceConnectionDef;
import com.lorvemex.core.signOn.IUserPrincipal;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.WebServicesUtil;
import com.lorvemex.core.utilities.XMLUtils;
import com.lorvemex.core.webService.epr.IBaseServiceEndpointReference;
import com.lorvemex.core.webService.epr.IRMIEndpoint;
import com.lorvemex.core.webService.epr.ISoapHttpEndpoint;
import com.lorvemex.core.xml.XMLSerializerUtil;
import com.lorvemex.coreUI.actions.UIActionFunctions;
import com.lorvemex.coreUI.actions.UIBuiltInAction;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Output;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processConnections.actions.ResolveConnectionProviderAction;
import com.lorvemex.coreUI.processes.CoreUIDataTypes;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.MessageServiceDataTypes;

import java.util.HashMap;
import java.util.Map;

/**
 * Invoke the specified connection point by dispatching to the underlying
 * connection type specific invoke action.
 */
@Inputs(
		{
			// Several of these inputs are never read in this class. They reach the resolver and
			// the queue and REST delegates only because execute passes inputData to them
			// unchanged. The SOAP and RMI delegates instead see only what their helper copies into
			// a new data object.
			@Input( name="lorvemex.coreUI.ConnectedProcessClientId", type=String.class ),
			@Input( name="lorvemex.coreUI.ConnectedProcessHostId", type=String.class ),
			@Input( name="lorvemex.coreUI.ConnectedProcessId", type=String.class, required = true ),
			@Input( name="lorvemex.coreUI.ConnectionPointId", type=String.class, required=true ),
			@Input( name="lorvemex.coreUI.ProcessConnectionsContext", type=IProcessConnectionsContext.class ),
			@Input( name="lorvemex.coreUI.ProcessConnectionsDefinitionId", type=String.class, required=true ),
			@Input( name="lorvemex.coreUI.Object", type=Object.class, required=true ),
			@Input( name="lorvemex.messageService.CorrelationId", type=String.class ),
			@Input( name="lorvemex.coreUI.ReceiptConnectionPointId", type=String.class  ),
			@Input( name="lorvemex.coreUI.ExpiryTime", type=Integer.class ),
			@Input(name = "lorvemex.webService.RequestTransformParams", type = Map.class),
			@Input(name = "lorvemex.webService.ResponseTransformParams", type = Map.class),
			@Input(name = "lorvemex.webService.FaultTransformParams", type = Map.class),
			@Input(name = "lorvemex.webService.Wrapped", type = Boolean.class),
			@Input(name = "lorvemex.webService.IsXML", type = Boolean.class),
			@Input(name = "lorvemex.coreUI.EndpointReference", type = IEndpointReference.class),
			@Input(name = "lorvemex.coreUI.connectTimeoutSecs", type = Integer.class)
		}
	)
	@Outputs(
		{
			// This class writes SendNotification itself, and only on the queue path. The same
			// outputData is also handed to the resolver and to every delegate except the queue
			// one, which writes into a private copy.
			@Output( name="lorvemex.coreUI.Object", type=Object.class ),
			@Output( name="lorvemex.messageService.SendNotification", type=Boolean.class ),
			@Output( name="lorvemex.core.ErrorDetails", type=ErrorDetails.class )
		}
	)
	@Outcomes( { "Fail", "Success" } )
public class InvokeViaConnectionPointAction extends UIBuiltInAction
{

	private static final long	serialVersionUID	= 1L;

	// Both flags are typed as Boolean by class name. The SOAP and RMI helpers always put them in
	// the delegate input, using false when the caller gave no value or a null one.
	public static final String					WRAPPED_DATA_NAME	= "lorvemex.webService.Wrapped";
	public static final IApplicationProcessDataType	WRAPPED_DATA		= new ApplicationProcessDataType( WRAPPED_DATA_NAME, Boolean.class.getName() );
	public static final String	IS_XML_DATA_NAME	= "lorvemex.webService.IsXML";
	public static final IApplicationProcessDataType	IS_XML_DATA	= new ApplicationProcessDataType( IS_XML_DATA_NAME, Boolean.class.getName() );

	private static Logger logger = Logger.getLogger( InvokeViaConnectionPointAction.class.getName() );
	
	/* (non-Javadoc)
	 * @see com.lorvemex.core.application.process.IApplicationProcessAction#execute(com.lorvemex.core.application.process.IApplicationProcessData, com.lorvemex.core.application.process.IApplicationProcessData)
	 */
	@Override
	public IApplicationProcessOutcome execute(IApplicationProcessData inputData, IApplicationProcessData outputData) throws UIProcessException, ApplicationProcessException
	{
		Integer expiryTime = (Integer)UIActionFunctions.getOptionalDataItem( inputData, CoreUIDataTypes.EXPIRY_TIME_DATA );
		Object object = UIActionFunctions.getOptionalDataItem( inputData, CoreUIDataTypes.OBJECT_DATA );
		String receiptConnectionPointId = (String)UIActionFunctions.getOptionalDataItem( inputData, CoreUIDataTypes.RECEIPT_CONNECTION_POINT_ID_DATA );
		String correlationId = (String)UIActionFunctions.getOptionalDataItem( inputData, MessageServiceDataTypes.CORRELATION_ID_DATA );
		// When the caller supplies an endpoint reference, provider resolution is skipped and
		// provider stays null. The provider-type branches below and the transform lookups in the
		// SOAP and RMI helpers then never apply, so an endpoint of an unlisted type ends in the
		// unsupported-type exception.
		IEndpointReference endpointReference = (IEndpointReference)UIActionFunctions.getOptionalDataItem( inputData, CoreUIDataTypes.ENDPOINT_REFERENCE_DATA );
		IConnectionProviderDef provider = null;
		
		// These are written into inputData before any dispatch, so the resolver and the queue and
		// REST delegates, which all read inputData itself, see the current user pin and id.
		inputData.setData( CoreUIDataTypes.USER_PIN_DATA, WebServicesUtil.getUserPin( getProcessViewData() ) );
		inputData.setData( CoreUIDataTypes.USER_ID_DATA, WebServicesUtil.getUserId( inputData, getProcessViewData() ) );
		
		// No endpoint reference given, so get it from the provider
		if ( endpointReference == null )
		{
			// Resolve the connection provider first to dispatch on its type;
			// if it cannot be resolved, return the resolve outcome
			ResolveConnectionProviderAction resolveProviderAction = new ResolveConnectionProviderAction();
			// The resolver writes the provider into outputData, and it is left there after this
			// action returns. Any outcome other than success is passed straight back, so no invoke
			// is attempted.
			IApplicationProcessOutcome outcome = resolveProviderAction.execute( inputData, outputData ); 
			if ( !outcome.equals( CoreUIOutcomes.SUCCESS_OUTCOME ) )
			{
				return outcome;
			}
			// The provider's endpoint reference may be null. In that case dispatch falls through
			// to the provider-type checks, so a queue or REST provider can still be invoked
			// without an endpoint.
			provider = (IConnectionProviderDef)outputData.getData( CoreUIDataTypes.CONNECTION_PROVIDER_DATA );
			endpointReference = provider.getEndpointReference(); 
		}
		
		// Dispatch on the endpoint reference type, then on the provider type
		if ( endpointReference instanceof ISoapHttpEndpoint )
		{
			return doSoapInvoke( inputData, outputData, provider, object, correlationId, receiptConnectionPointId, expiryTime, endpointReference );
		}
		else if ( endpointReference instanceof IQueueProviderEndpointReference )
		{
			return doQueueInvoke( inputData, outputData, provider, object, correlationId, receiptConnectionPointId, expiryTime );
		}
		else if ( endpointReference instanceof IRMIEndpoint )
		{
			return doRMIInvoke( inputData, outputData, provider, object, receiptConnectionPointId, expiryTime, endpointReference );
		}
		else if ( provider instanceof IQueueConnectionProviderDef )
		{
			return doQueueInvoke( inputData, outputData, provider, object, correlationId, receiptConnectionPointId, expiryTime );
		}
		else if ( provider instanceof IRestConnectionProviderDef )
		{
			return doRestInvoke( inputData, outputData, provider, object, correlationId, receiptConnectionPointId, expiryTime );
		}
		else
		{
			// This branch is reached when neither endpoint nor provider matched. A null endpoint
			// means resolution gave nothing usable, while a non-null one names its concrete class
			// in the message.
			if ( endpointReference == null )
			{
				throw new UIProcessException( "ConfigurationError", "No endpoint was resolved" );
			}
			else
			{
				throw new UIProcessException( "ConfigurationError", "Unsupported endpoint type: " + endpointReference.getClass().getName() );
			}
		}
	}

	/**
	 * Invokes a REST connection by delegating to the REST service action.
	 */
	private IApplicationProcessOutcome doRestInvoke(IApplicationProcessData inputData, IApplicationProcessData outputData, IConnectionProviderDef provider, Object object, String correlationId, String receiptConnectionPointId, Integer expiryTime) throws ApplicationProcessException	
	{
		// The REST delegate gets the original inputData and outputData. Any values it needs come
		// from inputData, including the user pin and id set in execute.
		return new InvokeRestServiceAction().execute( inputData, outputData );
	}

	/**
	 * Invokes a queue connection by sending the object as a message.
	 */
	private IApplicationProcessOutcome doQueueInvoke(IApplicationProcessData inputData, IApplicationProcessData outputData, IConnectionProviderDef provider, Object object, String correlationId, String receiptConnectionPointId, Integer expiryTime) throws ApplicationProcessException
	{
		// The delegate writes into its own data object, so of everything the send action outputs
		// only the notification flag reaches the caller's outputData.
		SendXMLSerializableMessageAction sendMessageAction;

		// Create a delegate output data item so we can copy send notification fields
		IApplicationProcessData delegateOutputData = new ApplicationProcessData();
		sendMessageAction = new SendXMLSerializableMessageAction();
		IApplicationProcessOutcome outcome = sendMessageAction.execute( inputData, delegateOutputData );
		// The flag is copied only when true. A false or missing flag leaves outputData untouched,
		// and the send outcome is returned either way.
		if ( delegateOutputData.getBooleanData( "lorvemex.messageService.SendNotification", false ) )
		{
			outputData.setData( SendXMLMessageAction.SEND_NOTIFICATION_DATA, true );
		}
		return outcome;
	}

	/**
	 * Invokes a SOAP web service endpoint via the wrapped web service action.
	 */
	private IApplicationProcessOutcome doSoapInvoke( IApplicationProcessData inputData, IApplicationProcessData outputData, IConnectionProviderDef provider, Object object, String correlationId, String receiptConnectionPointId,
			Integer expiryTime, IEndpointReference endpointReference ) throws ApplicationProcessException
	{
		InvokeWrappedWebServiceAction invokeWebServiceAction;

		// The web service delegate sees only what is copied into this new object. Caller inputs
		// such as expiry time, correlation id or receipt connection point are not forwarded to it.
		IApplicationProcessData delegateInputData = new ApplicationProcessData();
		if ( object != null )
		{
			delegateInputData.setData( CoreUIDataTypes.OBJECT_DATA, object );
		}
		
		// inputData already holds the user id written in execute. This value feeds both the user
		// id header and the user principal lookup below.
		String userId = WebServicesUtil.getUserId( inputData, getProcessViewData() );
		delegateInputData.setData( WebServicesUtil.HEADER_USER_ID_DATA, userId );
		delegateInputData.setData( WebServicesUtil.HEADER_DEVICE_DATA, WebServicesUtil.getDeviceId( inputData, getProcessViewData() ) );
		// Check for explicit Action URL for web services
		if ( inputData.containsNotNullData( InvokeWrappedWebServiceAction.ACTION_URL_DATA ) )
		{
			// The action URL is forwarded only when present and non-null; otherwise the delegate
			// gets no action URL item at all.
			delegateInputData.setData( InvokeWrappedWebServiceAction.ACTION_URL_DATA, inputData.getStringData( "lorvemex.webService.ActionUrl", null ) );
		}
		// Pass header parameters if present
		if ( inputData.containsNotNullData( InvokeWrappedWebServiceAction.OPERATION_HEADER_PARAMETERS_DATA ) )
		{
			delegateInputData.setData( InvokeWrappedWebServiceAction.OPERATION_HEADER_PARAMETERS_DATA, inputData.getData( InvokeWrappedWebServiceAction.OPERATION_HEADER_PARAMETERS_DATA ) );
		}
		// Operation name defaults to connection point id. 
		String operationName = (String)UIActionFunctions.getOptionalDataItem( inputData, "lorvemex.coreUI.ConnectionPointId" );
		// Operation name data override by Operation Name input
		if ( inputData.containsNotNullData( CoreUIDataTypes.OPERATION_NAME_DATA ) )
		{
			operationName = (String)inputData.getData( CoreUIDataTypes.OPERATION_NAME_DATA );
		}
		delegateInputData.setData( CoreUIDataTypes.OPERATION_NAME_DATA, operationName );
		
		// Update EPR with context specific User Principal if required
		updateEndPointReferenceWithUserPrincipal( operationName, endpointReference, userId, WebServicesUtil.getUserPin( getProcessViewData() ) );

		delegateInputData.setData( CoreUIDataTypes.ENDPOINT_REFERENCE_DATA, endpointReference );
		
		// A missing or null Wrapped input becomes false, so the delegate always finds a non-null
		// flag.
		Boolean wrapped = false;
		if ( inputData.containsNotNullData( WRAPPED_DATA ) )
		{
		    wrapped = (Boolean)inputData.getData( WRAPPED_DATA );
		}
		delegateInputData.setData( WRAPPED_DATA, wrapped );

		Boolean isXML = false;
		if ( inputData.containsNotNullData( IS_XML_DATA ) )
		{
		    isXML = (Boolean)inputData.getData( IS_XML_DATA );
		}
		delegateInputData.setData( IS_XML_DATA, isXML );
		
		//If this is a Jaxws connection then there may be transforms
		if ( provider instanceof IWebServiceConnectionDef )
		{
			IWebServiceConnectionDef webServiceProvider = (IWebServiceConnectionDef)provider;
			if ( webServiceProvider.getOperationTransforms() != null && !webServiceProvider.getOperationTransforms().isEmpty() )
			{	
				// The operation name is derived from the object only when transforms exist and no
				// name came from the inputs. An entity uses the local part of its QName, for
				// example "Order" from a QName whose local part is Order. Other XML-serializable
				// objects use the first tag of their serialized XML, and any other object raises
				// an exception.
				if ( operationName == null ) 
				{
					if ( object instanceof IEntity )
					{
					    operationName = ((IEntity)object).getEntityQName().getLocalPart();
					}
					else if ( object instanceof IXMLSerializable )
					{
					    try
						{
							String xml = XMLSerializerUtil.getInstance().getXML( object );
							operationName = XMLUtils.getFirstTag( xml );
						}
						catch ( XMLSerializationException e )
						{
							// A serialization failure is wrapped so the caller gets an
							// ApplicationProcessException rather than the serializer's exception.
							throw new ApplicationProcessException( e, "Exception trying to determine operation name" );
						}
					}
					else
					{
					    throw new ApplicationProcessException( "Could not determine operation name" );
					}
				}
				
				// Transforms are keyed by operation name. With no entry for this name, no request,
				// response or fault transform items are set.
				IConnectionMessageTransformsDef transform = webServiceProvider.getOperationTransforms().get( operationName );
				if ( transform != null )
				{
					delegateInputData.setData( InvokeWrappedWebServiceAction.REQUEST_TRANSFORM_DATA, transform.getInboundTransform() );
					// Provider parameters go in first and caller parameters second, so the caller
					// wins on a duplicate key. For example, provider {mode=a} plus caller {mode=b,
					// x=1} gives {mode=b, x=1}. Caller parameters are used only when a transform
					// matched.
					Map<String, String> requestTransformParamsMap = new HashMap<String, String>();
					if ( transform.getInboundTransformParameters() != null )
					{						
						requestTransformParamsMap.putAll( transform.getInboundTransformParameters() );
					}
					if ( inputData.containsNotNullData( InvokeWrappedWebServiceAction.REQUEST_TRANSFORM_PARAMS_DATA ) )
					{						
						requestTransformParamsMap.putAll( (Map<String, String>)inputData.getData( InvokeWrappedWebServiceAction.REQUEST_TRANSFORM_PARAMS_DATA ) );
					}
					delegateInputData.setData( InvokeWrappedWebServiceAction.REQUEST_TRANSFORM_PARAMS_DATA, requestTransformParamsMap );
					
					// The response side uses the same rule: the outbound transform, with its
					// provider parameters overridden by any caller response parameters.
					delegateInputData.setData( InvokeWrappedWebServiceAction.RESPONSE_TRANSFORM_DATA, transform.getOutboundTransform() );
					Map<String, String> responseTransformParamsMap = new HashMap<String, String>();
					if ( transform.getOutboundTransformParameters() != null )
					{						
						responseTransformParamsMap.putAll( transform.getOutboundTransformParameters() );
					}
					if ( inputData.containsNotNullData( InvokeWrappedWebServiceAction.RESPONSE_TRANSFORM_PARAMS_DATA ) )
					{						
						responseTransformParamsMap.putAll( (Map<String, String>)inputData.getData( InvokeWrappedWebServiceAction.RESPONSE_TRANSFORM_PARAMS_DATA ) );
					}
					delegateInputData.setData( InvokeWrappedWebServiceAction.RESPONSE_TRANSFORM_PARAMS_DATA, responseTransformParamsMap );

					// The fault side uses the same merge order: provider fault parameters first,
					// then caller fault parameters.
					delegateInputData.setData( InvokeWrappedWebServiceAction.FAULT_TRANSFORM_DATA, transform.getFaultTransform() );
					Map<String, String> faultTransformParamsMap = new HashMap<String, String>();
					if ( transform.getFaultTransformParameters() != null )
					{						
						faultTransformParamsMap.putAll( transform.getFaultTransformParameters() );
					}
					if ( inputData.containsNotNullData( InvokeWrappedWebServiceAction.FAULT_TRANSFORM_PARAMS_DATA ) )
					{						
						faultTransformParamsMap.putAll( (Map<String, String>)inputData.getData( InvokeWrappedWebServiceAction.FAULT_TRANSFORM_PARAMS_DATA ) );
					}
					delegateInputData.setData( InvokeWrappedWebServiceAction.FAULT_TRANSFORM_PARAMS_DATA, faultTransformParamsMap );
				}
			}
			
			// This lookup sits outside the transform check. It runs for every web service
			// provider, including one whose transform map is empty, and uses the operation name as
			// it stands at this point.
			IParameterDefList operationConnectionParameters = webServiceProvider.getOperationConnectionParameters().get( operationName );
			if ( operationConnectionParameters != null )
			{
				delegateInputData.setData( InvokeWrappedWebServiceAction.OPERATION_CONNECTION_PARAMETERS_DATA, operationConnectionParameters.getParameters() );
			}
		}

		invokeWebServiceAction = new InvokeWrappedWebServiceAction();
		// The delegate writes its results straight into the caller's outputData, and its outcome
		// becomes this action's outcome.
		return invokeWebServiceAction.execute( delegateInputData, outputData );
	}


	/**
	 * Sets the user principal for the operation on a service endpoint reference.
	 */
	private void updateEndPointReferenceWithUserPrincipal(String operationName, IEndpointReference endpointReference, String userId, String userPin) 
	{
		// Only service endpoint references get a principal. Other endpoint types pass through
		// unchanged.
		if ( endpointReference instanceof IBaseServiceEndpointReference )
		{
			IBaseServiceEndpointReference  serviceEndpointReference = (IBaseServiceEndpointReference)endpointReference;			
			String locationId = WebServicesUtil.getLocationId( getProcessViewData() );
			// The principal is chosen from the endpoint, the operation, the current location id
			// and the given user id and pin.
			IUserPrincipal userPrincipal = WebServicesUtil.getUserPrincipalForEPR( serviceEndpointReference, operationName, locationId, userId, userPin );	
			
			// The endpoint is updated from the credentials before the null check. A null principal
			// therefore leaves any principal already on the endpoint in place, because
			// setUserPrincipal is skipped.
			WebServicesUtil.updateEPRFromCredentials( serviceEndpointReference, userPrincipal );
	
			if ( userPrincipal != null )
			{
				serviceEndpointReference.setUserPrincipal( userPrincipal );
			}
		}
	}

	/**
	 * Invokes an RMI endpoint via the RMI service action.
	 */
	private IApplicationProcessOutcome doRMIInvoke(IApplicationProcessData inputData, IApplicationProcessData outputData, IConnectionProviderDef provider, Object object, String receiptConnectionPointId, Integer expiryTime, IEndpointReference endpointReference) throws ApplicationProcessException
	{
		InvokeRMIServiceAction invokeRMIServiceAction;

		// This mirrors the SOAP helper, but it sets no user or device headers and no action URL,
		// so the RMI delegate gets only the items built here.
		IApplicationProcessData delegateInputData = new ApplicationProcessData();
		if ( object != null )
		{
			delegateInputData.setData( CoreUIDataTypes.OBJECT_DATA, object );
		}
		// Pass header parameters if present
		if ( inputData.containsNotNullData( InvokeWrappedWebServiceAction.OPERATION_HEADER_PARAMETERS_DATA ) )
		{
			delegateInputData.setData( InvokeWrappedWebServiceAction.OPERATION_HEADER_PARAMETERS_DATA, inputData.getData( InvokeWrappedWebServiceAction.OPERATION_HEADER_PARAMETERS_DATA ) );
		}
		// Operation name defaults to connection point id.
		String operationName = (String)UIActionFunctions.getOptionalDataItem( inputData, "lorvemex.coreUI.ConnectionPointId" );
		// Operation name data override by Operation Name input
		if ( inputData.containsNotNullData( CoreUIDataTypes.OPERATION_NAME_DATA ) )
		{
			operationName = (String)inputData.getData( CoreUIDataTypes.OPERATION_NAME_DATA );
		}
		delegateInputData.setData( CoreUIDataTypes.OPERATION_NAME_DATA, operationName );
		
		// Update EPR with context specific User Principal if required
		updateEndPointReferenceWithUserPrincipal( operationName, endpointReference, null, null );
		
		delegateInputData.setData( CoreUIDataTypes.ENDPOINT_REFERENCE_DATA, endpointReference );
		
		// A missing or null Wrapped input becomes false here too, so the RMI delegate always
		// receives a value.
		Boolean wrapped = false;
		if ( inputData.containsNotNullData( WRAPPED_DATA ) )
		{
		    wrapped = (Boolean)inputData.getData( WRAPPED_DATA );
		}
		delegateInputData.setData( WRAPPED_DATA, wrapped );

		Boolean isXML = false;
		if ( inputData.containsNotNullData( IS_XML_DATA ) )
		{
		    isXML = (Boolean)inputData.getData( IS_XML_DATA );
		}
		delegateInputData.setData( IS_XML_DATA, isXML );
				
		//If this is a Jaxws connection then there may be transforms
		if ( provider instanceof IWebServiceConnectionDef )
		{
			IWebServiceConnectionDef webServiceProvider = (IWebServiceConnectionDef)provider;
			// Transform selection matches the SOAP path. The operation name is derived from the
			// object when none came from the inputs, and provider and caller parameters are merged
			// with caller values winning.
			if ( webServiceProvider.getOperationTransforms() != null && !webServiceProvider.getOperationTransforms().isEmpty() )
			{	
				if ( operationName == null )
				{
				    if ( object instanceof IEntity )
					{
					    operationName = ((IEntity)object).getEntityQName().getLocalPart();
					}
					else if ( object instanceof IXMLSerializable )
					{
					    try
						{
						    String xml = XMLSerializerUtil.getInstance().getXML( object );
						    operationName = XMLUtils.getFirstTag( xml );
						}
						catch ( XMLSerializationException e )
						{
							throw new ApplicationProcessException( e, "Exception trying to determine operation name" );
						}
					}
					else
					{
					    throw new ApplicationProcessException( "Could not determine operation name" );
					}
				}
				
				// If there is no transform for the operation name, the transform items are left
				// unset for the RMI delegate.
				IConnectionMessageTransformsDef transform = webServiceProvider.getOperationTransforms().get( operationName );
				if ( transform != null )
				{
					delegateInputData.setData( InvokeWrappedWebServiceAction.REQUEST_TRANSFORM_DATA, transform.getInboundTransform() );
					Map<String, String> requestTransformParamsMap = new HashMap<String, String>();
					if ( transform.getInboundTransformParameters() != null )
					{						
						requestTransformParamsMap.putAll( transform.getInboundTransformParameters() );
					}
					if ( inputData.containsNotNullData( InvokeWrappedWebServiceAction.REQUEST_TRANSFORM_PARAMS_DATA ) )
					{						
						requestTransformParamsMap.putAll( (Map<String, String>)inputData.getData( InvokeWrappedWebServiceAction.REQUEST_TRANSFORM_PARAMS_DATA ) );
					}
					delegateInputData.setData( InvokeWrappedWebServiceAction.REQUEST_TRANSFORM_PARAMS_DATA, requestTransformParamsMap );
					
					delegateInputData.setData( InvokeWrappedWebServiceAction.RESPONSE_TRANSFORM_DATA, transform.getOutboundTransform() );
					Map<String, String> responseTransformParamsMap = new HashMap<String, String>();
					if ( transform.getOutboundTransformParameters() != null )
					{						
						responseTransformParamsMap.putAll( transform.getOutboundTransformParameters() );
					}
					if ( inputData.containsNotNullData( InvokeWrappedWebServiceAction.RESPONSE_TRANSFORM_PARAMS_DATA ) )
					{						
						responseTransformParamsMap.putAll( (Map<String, String>)inputData.getData( InvokeWrappedWebServiceAction.RESPONSE_TRANSFORM_PARAMS_DATA ) );
					}
					delegateInputData.setData( InvokeWrappedWebServiceAction.RESPONSE_TRANSFORM_PARAMS_DATA, responseTransformParamsMap );

					delegateInputData.setData( InvokeWrappedWebServiceAction.FAULT_TRANSFORM_DATA, transform.getFaultTransform() );
					Map<String, String> faultTransformParamsMap = new HashMap<String, String>();
					if ( transform.getFaultTransformParameters() != null )
					{						
						faultTransformParamsMap.putAll( transform.getFaultTransformParameters() );
					}
					if ( inputData.containsNotNullData( InvokeWrappedWebServiceAction.FAULT_TRANSFORM_PARAMS_DATA ) )
					{						
						faultTransformParamsMap.putAll( (Map<String, String>)inputData.getData( InvokeWrappedWebServiceAction.FAULT_TRANSFORM_PARAMS_DATA ) );
					}
					delegateInputData.setData( InvokeWrappedWebServiceAction.FAULT_TRANSFORM_PARAMS_DATA, faultTransformParamsMap );
				}
			}
			
			// Connection parameters are looked up whether or not any transforms exist, using the
			// operation name as it stands at this point.
			IParameterDefList operationConnectionParameters = webServiceProvider.getOperationConnectionParameters().get( operationName );
			if ( operationConnectionParameters != null )
			{
				delegateInputData.setData( InvokeWrappedWebServiceAction.OPERATION_CONNECTION_PARAMETERS_DATA, operationConnectionParameters.getParameters() );
			}
		}
		

		invokeRMIServiceAction = new InvokeRMIServiceAction();
		// The RMI delegate writes into the caller's outputData, and its outcome is returned
		// unchanged.
		return invokeRMIServiceAction.execute( delegateInputData, outputData );
	}
}
