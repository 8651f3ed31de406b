/*
 * Builds the list of queue-forwarding work items for one host from a stored process connections
 * definition and returns it as the action's list output. execute reads the host, context and
 * connector type from the inputs, loads the definition under a read lock, and for each matching
 * queue connector pairs its inbound and outbound connections, providers and queues. Each pair goes
 * to generateWorkItem, once per element when the connector has a list expression, with that
 * element bound in the shared context variables while it runs. generateWorkItem resolves
 * expression queue names against the context, and when the target queue is not fully qualified it
 * asks the active subscription server for matching queue names and creates one item per match.
 */
package com.lorvemex.messageService.queueConnector.actions;

import com.lorvemex.core.application.process.ApplicationProcessData;
import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.database.IDataAccessTransaction;
import com.lorvemex.core.el.ApplicationProcessELEvaluator;
import com.lorvemex.core.el.ELUtils;
import com.lorvemex.core.el.IApplicationProcessELEvaluator;
import com.lorvemex.core.factories.UnknownServerException;
import com.lorvemex.core.processConnections.ConnectionProviderDefKey;
import com.lorvemex.core.processConnections.IConnectedProcessDef;
import com.lorvemex.core.processConnections.IConnectionProviderDef;
import com.lorvemex.core.processConnections.IProcessConnectionDef;
import com.lorvemex.core.processConnections.IProcessConnectionsContext;
import com.lorvemex.core.processConnections.IProcessConnectionsDef;
import com.lorvemex.core.processConnections.IProcessConnectionsDefServer;
import com.lorvemex.core.processConnections.IQueueConnectorDef;
import com.lorvemex.core.processConnections.IQueueDef;
import com.lorvemex.core.processConnections.ProcessConnectionsContext;
import com.lorvemex.core.processConnections.ProcessConnectionsDefKey;
import com.lorvemex.core.processConnections.ProcessConnectionsDefServer;
import com.lorvemex.core.processConnections.QueueDefKey;
import com.lorvemex.core.queues.connection.IProcessConnectionResolver;
import com.lorvemex.core.queues.connection.ProcessConnectionResolver;
import com.lorvemex.core.servers.EntityServerProxy;
import com.lorvemex.core.servers.LockType;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.PropertyRegistry;
import com.lorvemex.core.utilities.StringUtils;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.actions.UIActionFunctions;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Output;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIDataTypes;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessContext;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.MessageServiceDataTypes;
import com.lorvemex.messageService.activeSubscription.ActiveSubscription;
import com.lorvemex.messageService.activeSubscription.IActiveSubscriptionServer;
import com.lorvemex.messageService.queueConnector.IQueueConnectorWorkItem;
import com.lorvemex.messageService.queueConnector.QueueConnectorWorkItem;

import java.util.ArrayList;
import java.util.List;

@Inputs(value = { @Input(name = "lorvemex.messageService.HostId", type=String.class,required=true),
				  @Input(name = "lorvemex.messageService.DeviceTypeId", type=String.class),
				  @Input(name = "lorvemex.messageService.ProcessConnectionsDefId", type=String.class,required=true),
				  @Input(name = "lorvemex.coreUI.ConnectedProcessClientId", type=String.class,required=true),
				  @Input(name = CreateWorkListAction.QUEUE_CONNECTOR_DEF_TYPE_DATA_NAME, type=String.class)
				})
@Outputs(value = { @Output(name = "lorvemex.coreUI.List", type = java.util.List.class) })

@Outcomes(value = { "Success" })
public class CreateWorkListAction implements IUIAction
{
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(CreateWorkListAction.class);
	public static final String QUEUE_CONNECTOR_DEF_TYPE_DATA_NAME="lorvemex.messageService.QueueConnectorDefType";
	// Data type descriptor for the optional connector type input, used by execute to test whether
	// the input is present before reading it.
	public static final IApplicationProcessDataType QUEUE_CONNECTOR_DEF_TYPE_DATA = new ApplicationProcessDataType(QUEUE_CONNECTOR_DEF_TYPE_DATA_NAME,String.class.getName());
	
	// Returns the success outcome after putting the collected work items, possibly none, under the
	// list output. Any exception raised inside the try block reaches the caller wrapped in a
	// UIProcessException.
	public IApplicationProcessOutcome execute(IApplicationProcessData inputData, IApplicationProcessData outputData)
			   throws UIProcessException, ApplicationProcessException
	{
		// The host ID is read as optional so that the fallback below can run before the
		// required-input check.
		String hostId = (String) UIActionFunctions.getOptionalDataItem(inputData, "lorvemex.messageService.HostId");
		if (StringUtils.isEmpty(hostId))
			hostId = (String) inputData.getData(MessageServiceDataTypes.DEVICE_TYPE_ID_DATA);

		// Checked after the fallback, so the action fails only when neither source yields a
		// non-empty value.
		if (StringUtils.isEmpty(hostId))
			throw new UIProcessException("MissingData", "The variable 'lorvemex.messageService.HostId' is required as an input");
		
		String processConnectionsDefId = (String)inputData.getData(MessageServiceDataTypes.PROCESS_CONNECTIONS_DEF_ID_DATA);
		IProcessConnectionsContext context = (IProcessConnectionsContext)UIActionFunctions.getOptionalDataItem(inputData, 
				  CoreUIDataTypes.PROCESS_CONNECTIONS_CONTEXT_DATA);
		// Only used when no context is supplied in the inputs, to build a fresh context for this
		// host.
		String clientId = PropertyRegistry.getServiceDeviceId();

		IProcessConnectionsDefServer server = ProcessConnectionsDefServer.getServer();
		List<IQueueConnectorWorkItem> queueConnections = new ArrayList<IQueueConnectorWorkItem>();
			   
		if (context == null)
			context = new ProcessConnectionsContext(clientId, hostId);
			   
		// Defaults to "queueConnector". If the input item is present but holds null, connectorType
		// becomes null and the filter below accepts every connector type.
		String connectorType = "queueConnector";
		if (inputData.containsData(QUEUE_CONNECTOR_DEF_TYPE_DATA))
			connectorType     = (String)inputData.getData(QUEUE_CONNECTOR_DEF_TYPE_DATA);	
		logger.log(900,"Initialising queue connection for host ID :" + hostId + " using connection definition : " + processConnectionsDefId);

		try
		{
			// Every connector, connection, provider and queue below is looked up inside this one
			// loaded definition.
			IProcessConnectionsDef processConnectionsDef = server.load(new ProcessConnectionsDefKey(processConnectionsDefId), LockType.READ_LOCK);
					
			// Create connection list
			
			for(IConnectedProcessDef<?> processDef : processConnectionsDef.getConnectedProcesses().values()) 
			{
				// A connector is kept only if it is a queue connector, its host ID is null
				// (matches any host) or equals the requested host, and the local part of its
				// entity QName equals the connector type.
				if (processDef instanceof IQueueConnectorDef &&
					(processDef.getHostId()==null || StringUtils.compareStrings(processDef.getHostId(), hostId)) && 
					(connectorType == null || connectorType.equals(processDef.getEntityQName().getLocalPart()))) 
				{
					IProcessConnectionDef fromConnection = processConnectionsDef.getFromConnectionDef((IConnectedProcessDef)(IQueueConnectorDef)  processDef);
					IProcessConnectionDef toConnection   = processConnectionsDef.getToConnectionDef  ((IConnectedProcessDef)(IQueueConnectorDef)  processDef);

					// A connector needs both an inbound and an outbound connection; if either is
					// missing it is skipped and logged instead of failing the action.
					if (fromConnection != null && toConnection != null) 
					{
						IConnectionProviderDef fromProviderDef = processConnectionsDef.getConnectionProviders().get(new ConnectionProviderDefKey(fromConnection.getProviderId()));	
						IConnectionProviderDef toProviderDef   = processConnectionsDef.getConnectionProviders().get(new ConnectionProviderDefKey(toConnection.getProviderId()));

						IQueueDef fromQueue    = null;
						// A queue is looked up only when that end of the connection is of type
						// QUEUE; otherwise it stays null and the connector is skipped by the check
						// below.
						if (fromConnection.getFromType() == IProcessConnectionDef.IdType.QUEUE)
							fromQueue    = processConnectionsDef.getQueues().get(new QueueDefKey(fromConnection.getFromId()));

						IQueueDef toQueue      = null;
						if (toConnection.getToType() == IProcessConnectionDef.IdType.QUEUE)
							toQueue      = processConnectionsDef.getQueues().get(new QueueDefKey(toConnection.getToId()));

						if (fromProviderDef != null && toProviderDef != null && fromQueue != null && toQueue != null) 
						{
							// The resolver is obtained per connector and fills in endpoint
							// variables on both provider endpoint references before any work item
							// is built from them.
							IProcessConnectionResolver resolver = ProcessConnectionResolver.getInstance(processConnectionsDefId);
							resolver.resolveEndpointVariables(fromProviderDef.getEndpointReference());
							resolver.resolveEndpointVariables(toProviderDef.getEndpointReference());
							
							if (StringUtils.notEmpty(((IQueueConnectorDef)processDef).getListExpression()))
							{
								Iterable<?> list = evaluateListExpression(context,((IQueueConnectorDef)processDef).getListExpression());								
								// Each element is bound to the connector's list variable so that
								// queue name expressions in generateWorkItem can use it, then
								// cleared so the value does not leak into later connectors or
								// iterations.
								for(Object item : list)
								{
									context.getVariables().setData(((IQueueConnectorDef)processDef).getListVariable(), item);
									generateWorkItem(context, queueConnections, fromConnection, fromProviderDef, fromQueue, toConnection, toProviderDef, toQueue,(IQueueConnectorDef)processDef);
									context.getVariables().setData(((IQueueConnectorDef)processDef).getListVariable(),null);
								}
							}
							else
								generateWorkItem(context, queueConnections, fromConnection, fromProviderDef, fromQueue, toConnection, toProviderDef, toQueue,(IQueueConnectorDef)processDef);								
						}
						else
							logger.log(800,"Failed to find connection provider for queue connections (from: " + fromConnection.getConnectionId() + " to: " + toConnection.getConnectionId() + " for: " + processDef.getProcessId() + ")");
				    }
					else
						logger.log(300,"Failed to find connection link for " + processDef.getProcessId());
				}
			}

			outputData.setData(CoreUIDataTypes.LIST_DATA, queueConnections);
			return CoreUIOutcomes.SUCCESS_OUTCOME;
		}
		catch (Exception e)
		{
			throw new UIProcessException(e);
		}
	}
	
	// Evaluates the expression against the context variables when a context is given. A result
	// that is not an Iterable, null included, raises an ApplicationProcessException, which execute
	// wraps like any other failure.
	private Iterable<?> evaluateListExpression(IProcessConnectionsContext context, final String listExpression)
			throws Exception
	{
		IApplicationProcessELEvaluator eval = new ApplicationProcessELEvaluator(
			UIProcessContext.getContext().getELExpressionFactory());
		
		if (context != null)
			eval.addInputData(context.getVariables());
			
		Object obj = eval.evaluateGet(listExpression, Object.class.getName());
		if (obj instanceof Iterable)
		{
			return (Iterable<?>)obj;
		}
		else
			throw new ApplicationProcessException("List expression must resolve to an Iterable.");
	}
		
	// Appends zero or more work items to queueConnections: exactly one when the target queue is
	// fully qualified, otherwise one per matching subscriber queue, which may be none.
	public void generateWorkItem(IProcessConnectionsContext context,List<IQueueConnectorWorkItem> queueConnections,IProcessConnectionDef fromConnection,IConnectionProviderDef fromProviderDef,IQueueDef fromQueue,
			IProcessConnectionDef toConnection,IConnectionProviderDef toProviderDef,IQueueDef toQueue, IQueueConnectorDef qcDef)
			throws Exception
	{
		// Default batch size, replaced only by a positive configured batch size; null or
		// non-positive values keep 10.
		int numberOfItems               = 10;
		String fromQueueName            = fromQueue.getQueueName();
		String toQueueName              = toQueue.getQueueName();
		
		if (qcDef.getBatchSize() != null && qcDef.getBatchSize()>0)
			numberOfItems = qcDef.getBatchSize();
					
		if (ELUtils.isExpression(fromQueueName))
		{
			// The evaluator input is built from the context variables together with the
			// connection's variable mappings, so a list element bound by execute can take part in
			// the name.
			IApplicationProcessELEvaluator eval = new ApplicationProcessELEvaluator(
					UIProcessContext.getContext().getELExpressionFactory());
			IApplicationProcessData fromData = new ApplicationProcessData();
			fromData.add(context.getVariables(), fromConnection.getVariableMappings());
			eval.addInputData(fromData);
			fromQueueName = (String)eval.evaluate(fromQueue.getQueueName(), String.class.getName());
		}
		
		// The outbound name is resolved the same way, but with the outbound connection's variable
		// mappings.
		if (ELUtils.isExpression(toQueueName))
		{
			IApplicationProcessELEvaluator eval = new ApplicationProcessELEvaluator(
					UIProcessContext.getContext().getELExpressionFactory());
			IApplicationProcessData toData = new ApplicationProcessData();
			toData.add(context.getVariables(), toConnection.getVariableMappings());
			eval.addInputData(toData);
			toQueueName = (String)eval.evaluate(toQueue.getQueueName(), String.class.getName());
		}
		
		if (toQueue.isFullyQualified())
		{
			// The work item's first argument is the inbound connection's target ID, not the
			// connector's process ID.
			IQueueConnectorWorkItem workItem = new QueueConnectorWorkItem(fromConnection.getToId(),fromProviderDef, fromQueueName, toProviderDef, toQueueName, numberOfItems);
	
			// A poll interval of 0 leaves the work item's own default in place; any other value is
			// applied.
			int pollInterval = qcDef.getPollInterval();
			if (pollInterval != 0)
				workItem.setConfiguredPollInterval(pollInterval);
			
			if (qcDef.getTransform() != null)
				workItem.setTransform(qcDef.getTransform());
			
			logger.log(900, "Registering Work Item " + fromQueueName + " to " + toQueueName);
			queueConnections.add(workItem);	
		}	
		else
		{
			// The wildcard name is expanded through the active subscription server, and each
			// returned queue name becomes a separate target.
			List<String> subscribedQueues = listMatchingSubscribers(toQueue.getWildCard(),toQueueName);
			for(String queueName : subscribedQueues)
			{
				// The part of the subscriber queue that matched the wildcard is substituted into
				// the inbound queue name, so each target reads from its own inbound queue.
				// String.replace changes every occurrence of the wildcard there.
				String replacementValue = getReplacementValue(toQueue.getWildCard(), toQueueName, queueName);
				IQueueConnectorWorkItem workItem = new QueueConnectorWorkItem(fromConnection.getToId(),fromProviderDef, fromQueueName.replace(toQueue.getWildCard(), replacementValue), 
																			  toProviderDef,queueName,numberOfItems);
				workItem.setConfiguredPollInterval(qcDef.getPollInterval());
				workItem.setTransform(qcDef.getTransform());
				logger.log(900, "Registering Work Item " + workItem.getFromQueueName() + " to " + workItem.getToQueueName());
				queueConnections.add(workItem);
			}
		}
	}
	
	// Returns the part of the resolved queue name that stands in place of the wildcard
	private String getReplacementValue(final String wildCard,final String queueName,final String resolvedQueueName)
	{
		// Worked example: wildcard "*", pattern "orders.*.in", resolved "orders.eu.in". startPos
		// is 7; the pattern keeps 11 - 7 - 1 = 3 characters after its last wildcard, so endPos is
		// 12 - 3 = 9 and the result is "eu". The text before the first wildcard and after the last
		// one is assumed to be the same length in both names.
		int startPos = queueName.indexOf(wildCard);
		int endPos   = resolvedQueueName.length() - (queueName.length() - queueName.lastIndexOf(wildCard) - wildCard.length()); 
		return resolvedQueueName.substring(startPos,endPos);
	}
	
	// Runs the lookup in its own transaction on the current session. It commits only when the
	// lookup returns, and otherwise rolls back, including on exceptions other than
	// DatabaseException, which pass through without being logged here.
	private List<String> listMatchingSubscribers(String wildCard, String queueName) throws UnknownServerException, DatabaseException
	{
		IDataAccessSession session	= DataAccessContext.getCurrentSession();
		IDataAccessTransaction transaction = null;
		boolean success = false;
		
		try
		{
			transaction = session.beginTransaction();
			IActiveSubscriptionServer server = (IActiveSubscriptionServer)EntityServerProxy.getServer(ActiveSubscription.ENTITY_QNAME);
			List<String> list = server.listMatchingQueueNames(wildCard, queueName);
			success = true;
			return list;
		}
		catch(DatabaseException e)
		{
			// Database failures are logged and rethrown, so execute still ends with a wrapped
			// exception rather than a partial list.
			logger.log(1000,"Failed to list active subscribers.",e);
			throw e;
		}
		finally
		{
			if(transaction != null)
			{
				if(success)
					transaction.commit();
				else
					transaction.rollback();
			}	
		}
	}
}
