/*
 * Reads at most one message from a queue resolved through a process-connections definition and
 * turns its XML text into an object in the output data. The input ids select a resolver, which is
 * given an EL evaluator holding this action's input data. The resolver yields the connection and
 * queue name; the connection is opened, its session subscribes to the queue, and a reader takes
 * one message. Outcomes separate a deserialized text message (Success), a non-text message
 * (InvalidType) and an empty read (NoData). On every path the session is committed and the
 * connection closed in the finally block.
 */
package com.lorvemex.messageService.actions;

import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.el.ApplicationProcessELEvaluator;
import com.lorvemex.core.el.IApplicationProcessELEvaluator;
import com.lorvemex.core.entities.XMLParseException;
import com.lorvemex.core.processConnections.IProcessConnectionsContext;
import com.lorvemex.core.processConnections.ProcessConnectionsContext;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.queues.connection.IProcessConnectionResolver;
import com.lorvemex.core.queues.connection.ProcessConnectionResolver;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.xml.XMLDeserializerUtil;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Output;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIDataTypes;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.coreUI.processes.UIProcessContext;
import com.lorvemex.coreUI.processes.UIProcessException;
import com.lorvemex.messageService.AcknowledgementMethod;
import com.lorvemex.messageService.IMessageReader;
import com.lorvemex.messageService.IMessageServiceConnection;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.ITextMessage;

@Inputs(
	{
		@Input(name = "lorvemex.coreUI.ConnectedProcessId", type = String.class, required=true),
		@Input(name = "lorvemex.coreUI.ConnectedProcessClientId", type = String.class, required=true),		
		@Input(name = "lorvemex.coreUI.ConnectedProcessHostId", type = String.class, required=false),
		@Input(name = "lorvemex.coreUI.ConnectionPointId", type = String.class, required=true),
		@Input(name = "lorvemex.coreUI.ProcessConnectionsDefinitionId", type = String.class, required=true),
		@Input(name = "lorvemex.coreUI.ProcessConnectionsContext", type = IProcessConnectionsContext.class, required=false)
	}

)
@Outputs(
	{
		@Output(name = "lorvemex.coreUI.Object", type = Object.class)
	}
)
@Outcomes(
	{
		"Success",
		"InvalidType",
		"NoData"
	}
)
public class ReceiveXMLSerializableMessageAction implements IUIAction
{

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(ReceiveXMLSerializableMessageAction.class.getName());

	public IApplicationProcessOutcome execute(
		IApplicationProcessData inputData,
		IApplicationProcessData outputData)
		throws UIProcessException, ApplicationProcessException
	{
		
		// Extract the data
		String clientId = (String)inputData.getData(CoreUIDataTypes.CONNECTED_PROCESS_CLIENT_ID_DATA);
		// The host id is optional and stays null when absent; it is only used to build a default
		// connections context.
		String hostId = null;
		if (inputData.containsData(CoreUIDataTypes.CONNECTED_PROCESS_HOST_ID_DATA))
		{
			hostId = (String)inputData.getData(CoreUIDataTypes.CONNECTED_PROCESS_HOST_ID_DATA);
		}
		String connectedProcessId = (String)inputData.getData(CoreUIDataTypes.CONNECTED_PROCESS_ID_DATA);
		String connectionPointId = (String)inputData.getData(CoreUIDataTypes.CONNECTION_POINT_ID_DATA);
		String processConnectionsDefinitionId = (String)inputData.getData(CoreUIDataTypes.PROCESS_CONNECTIONS_DEFINITION_ID_DATA);
		IProcessConnectionsContext context = null;
		if (inputData.containsNotNullData("lorvemex.coreUI.ProcessConnectionsContext"))
		{
			context = (IProcessConnectionsContext)inputData.getData("lorvemex.coreUI.ProcessConnectionsContext");
		}
		
		// With no usable context in the input, a new one is built from the client id and the
		// optional host id.
		if (context == null)
		{
			context = new ProcessConnectionsContext(clientId, hostId);
		}
		
		IMessageServiceSession session = null;
		IMessageServiceConnection connection = null;
		// Holds the read or parse exception being thrown, so a later commit failure can be
		// attached to it rather than hide it.
		UIProcessException failure = null;
		try
		{
			IProcessConnectionResolver queueResolver = ProcessConnectionResolver.getInstance(processConnectionsDefinitionId);

			// The evaluator gets all of this action's input data and is then set on the resolver,
			// before any connection or queue name is resolved.
			IApplicationProcessELEvaluator eval = new ApplicationProcessELEvaluator(
				UIProcessContext.getContext().getELExpressionFactory());

			eval.addInputData(inputData);

			queueResolver.setELEvaluator(eval);

			connection = (IMessageServiceConnection)queueResolver.resolveConnection(context, connectedProcessId, connectionPointId);

			// The connection must be opened before a session is taken from it.
			connection.open();

			session = (IMessageServiceSession)connection.getSession();

			String queueName = queueResolver.resolveQueueName(context, connectedProcessId, connectionPointId);

			// Subscription comes before getting the reader for the same queue name.
			session.subscribeToQueue(queueName);

			IMessageReader<IMessage> reader = (IMessageReader<IMessage>)session.getQueueReader(queueName);

			// A null result means no message was available and leads to the NoData outcome.
			IMessage message = reader.read();
			
			if (message != null)
			{
				// Acknowledgement happens before the type check, so under client acknowledgement a
				// non-text message is also acknowledged while InvalidType is returned.
				if (session.getAcknowledgementMethod() == AcknowledgementMethod.CLIENT_ACKNOWLEDGE)
				{
					reader.acknowledge(message.getMessageId());
				}
	
				if (message instanceof ITextMessage<?>)
				{
	
					ITextMessage<?> textMessage = (ITextMessage<?>)message;
					
					logger.log(300, "Received message from " + queueName + " content: " + textMessage.getText());
	
					// An XMLParseException here is caught below, and the message stays
					// acknowledged.
					Object obj = XMLDeserializerUtil.getInstance().createFromXML(textMessage.getText());
	
					outputData.setData(CoreUIDataTypes.OBJECT_DATA, obj);
	
					return CoreUIOutcomes.SUCCESS_OUTCOME;
				}
				else
				{
					return CoreUIOutcomes.INVALID_TYPE_OUTCOME;
				}
			}
			else
			{
				return CoreUIOutcomes.NO_DATA_OUTCOME;
			}

		}
		catch (QueueException e)
		{
			// Assigning failure before the throw is what lets the commit handler add its error as
			// suppressed.
			throw failure = new UIProcessException(
				e,
				"ErrorRunningAction",
				"Error reading message.");
		}
		catch (XMLParseException e)
		{
			throw failure = new UIProcessException(
				e,
				"ErrorRunningAction",
				"Error parsing message.");
		}
		finally
		{
			
			// Runs on every path, including errors, so reads are committed even when parsing
			// failed. A commit failure is added to a read or parse error already propagating
			// instead of replacing it; the connection is still closed.
			try
			{
				if (session != null)
				{
					session.commit();
				}
			}
			catch (QueueException e)
			{
				if (failure != null)
				{
					failure.addSuppressed(e);
				}
				else
				{
					throw new UIProcessException(
						e,
						"ErrorRunningAction",
						"Failed to commit queue session.");
				}
			}
			finally
			{
				// Runs even when the commit failed. A close failure raises its own
				// UIProcessException from this block.
				if (connection != null)
				{
					try
					{
						connection.close();
					}
					catch (QueueException e)
					{
						throw new UIProcessException(
							e,
							"ErrorRunningAction",
							"Failed to close queue connection.");
					}
				}
			}
			
		}
	}
}
