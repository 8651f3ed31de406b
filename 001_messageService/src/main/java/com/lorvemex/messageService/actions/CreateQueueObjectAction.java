/*
 * Builds a local persistent queue-information object for a queue ID and publishes it along with a
 * display map of the queue's statistics. execute reads five optional inputs and falls back to the
 * message entity QName for the queue server. It then asks that server for the total size and the
 * pending count, inside a data-access session that it either reuses or opens. Statistics failures
 * are logged rather than thrown, so the map can carry null counts. When no non-empty queue ID is
 * given, nothing is written to the output and the action still reports Success.
 */
package com.lorvemex.messageService.actions;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.ApplicationProcessException;
import com.lorvemex.core.application.process.IApplicationProcessData;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessOutcome;
import com.lorvemex.core.database.DataAccessContext;
import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.DatabaseUtils;
import com.lorvemex.core.database.IDataAccessSession;
import com.lorvemex.core.factories.UnknownServerException;
import com.lorvemex.core.servers.EntityServerProxy;
import com.lorvemex.core.utilities.DateUtils;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.utilities.StringUtils;
import com.lorvemex.coreUI.actions.IUIAction;
import com.lorvemex.coreUI.actions.UIActionFunctions;
import com.lorvemex.coreUI.annotations.Input;
import com.lorvemex.coreUI.annotations.Inputs;
import com.lorvemex.coreUI.annotations.Outcomes;
import com.lorvemex.coreUI.annotations.Output;
import com.lorvemex.coreUI.annotations.Outputs;
import com.lorvemex.coreUI.processes.CoreUIOutcomes;
import com.lorvemex.messageService.database.messageStore.IMessageStoreServer;
import com.lorvemex.messageService.database.queues.LocalPersistentMessageQueueInformation;
import com.lorvemex.messageService.message.Message;
import com.lorvemex.messageService.queues.IMessageQueueInformation;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Creates a queue information object for the input queue, along with a map of its
 * statistics suitable for display.
 */
@Inputs(
{
	// The annotations refer to the *_DATA_NAME constants, which the language requires to be
	// compile-time constant strings; execute reads and writes the data bus through the matching
	// *_DATA objects.
	@Input(name=CreateQueueObjectAction.LAST_WRITTEN_ID_DATA_NAME, type=Long.class),
	@Input(name=CreateQueueObjectAction.QUEUE_ID_DATA_NAME, type=String.class),
	@Input(name=CreateQueueObjectAction.CLIENT_ID_DATA_NAME, type=String.class),
	@Input(name=CreateQueueObjectAction.QUEUE_NAME_DATA_NAME, type=String.class),
	@Input(name=CreateQueueObjectAction.QUEUE_SERVER_QNAME_DATA_NAME, type=QName.class),
})
@Outputs(
{
	// The map output's keys are the fixed strings put in execute, such as QueueName, TotalSize and
	// UnreadCount, so display code that reads the map depends on them.
	@Output(name=CreateQueueObjectAction.QUEUE_OBJECT_DATA_NAME, type=IMessageQueueInformation.class),
	@Output(name=CreateQueueObjectAction.QUEUE_OBJECT_MAP_DATA_NAME,type=Map.class)
})
@Outcomes("Success")
public class CreateQueueObjectAction implements IUIAction
{
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(CreateQueueObjectAction.class);
	
	// Each name constant is paired with a data type object built from the same string, so a change
	// to a name reaches both the annotations and execute's lookups.
	public static final String QUEUE_ID_DATA_NAME = "lorvemex.messageService.QueueId";
	public static final IApplicationProcessDataType QUEUE_ID_DATA = new ApplicationProcessDataType(
			QUEUE_ID_DATA_NAME, String.class.getName());

	public static final String QUEUE_NAME_DATA_NAME = "lorvemex.messageService.QueueName";
	public static final IApplicationProcessDataType QUEUE_NAME_DATA = new ApplicationProcessDataType(
			QUEUE_NAME_DATA_NAME, String.class.getName());

	public static final String QUEUE_OBJECT_DATA_NAME = "lorvemex.messageService.QueueObject";
	public static final IApplicationProcessDataType QUEUE_OBJECT_DATA = new ApplicationProcessDataType(
			QUEUE_OBJECT_DATA_NAME, IMessageQueueInformation.class.getName());
	
	public static final String QUEUE_OBJECT_MAP_DATA_NAME = "lorvemex.messageService.QueueObjectMap";
	public static final IApplicationProcessDataType QUEUE_OBJECT_MAP_DATA = new ApplicationProcessDataType(
			QUEUE_OBJECT_MAP_DATA_NAME, Map.class.getName());
	
	public static final String LAST_WRITTEN_ID_DATA_NAME = "lorvemex.messageService.LastWrittenId";
	public static final IApplicationProcessDataType LAST_WRITTEN_ID_DATA = new ApplicationProcessDataType(
			LAST_WRITTEN_ID_DATA_NAME, Long.class.getName());
	
	public static final String CLIENT_ID_DATA_NAME = "lorvemex.messageService.ClientId";
	public static final IApplicationProcessDataType CLIENT_ID_DATA = new ApplicationProcessDataType(
			CLIENT_ID_DATA_NAME, String.class.getName());

	public static final String QUEUE_SERVER_QNAME_DATA_NAME = "lorvemex.messageService.QueueServerQName";
	public static final IApplicationProcessDataType QUEUE_SERVER_QNAME_DATA = new ApplicationProcessDataType(
			QUEUE_SERVER_QNAME_DATA_NAME, String.class.getName());

	/**
	 * @see com.lorvemex.core.application.process.IApplicationProcess#execute(com.lorvemex.core.application.process.IApplicationProcessData,
	 * 		com.lorvemex.core.application.process.IApplicationProcessData)
	 */
	@SuppressWarnings(
	{ "resource" })
	public IApplicationProcessOutcome execute(IApplicationProcessData inputData, 
			IApplicationProcessData outputData) throws ApplicationProcessException 
	{
		String queueId = (String) UIActionFunctions.getOptionalDataItem(inputData, QUEUE_ID_DATA);
		String queueName = (String) UIActionFunctions.getOptionalDataItem(inputData, QUEUE_NAME_DATA);
		Long lastWrittenId = (Long) UIActionFunctions.getOptionalDataItem(inputData, LAST_WRITTEN_ID_DATA);
		String clientId = (String) UIActionFunctions.getOptionalDataItem(inputData, CLIENT_ID_DATA);
		QName queueServerName = (QName) UIActionFunctions.getOptionalDataItem(inputData, QUEUE_SERVER_QNAME_DATA);
	
		// A missing server QName falls back to Message.ENTITY_QNAME, and that same value is given
		// to the queue-information object and used to find the statistics server.
		if (queueServerName == null)
		{
			queueServerName = Message.ENTITY_QNAME;
		}
		
		if (StringUtils.notEmpty(queueId)) 
		{
			IMessageQueueInformation queueObject = new LocalPersistentMessageQueueInformation(queueId, queueName, queueServerName);
			
			// These stay null if the server lookup or either statistics call fails; if the pending
			// count fails after the total succeeds, only totalSize is set.
			Long totalSize = null;
			Integer unReadCount = null; 
			
			IDataAccessSession session = null;
            // Records whether this method opened the session, so that the finally block closes
            // only a session it owns and never one the caller already had open.
            boolean openedSession = false;
            
            // TODO This might not work correctly for multiple queue servers. Maybe this ought to
            // be a new method of IMessageQueueInformation?
            
            try
            {
            	IMessageStoreServer<?, ?> server = (IMessageStoreServer<?, ?>) EntityServerProxy.getServer(queueServerName);
                if (DataAccessContext.isSessionOpen())
                {
                    session = DataAccessContext.getCurrentSession();
                }
                else
                {
                    session = DataAccessContext.openSession();
                    openedSession = true;
                }
                
                // Both statistics calls are keyed by queueName rather than queueId, and clientId
                // is passed through as given.
                totalSize = server.getTotalQueueSize(queueName);
                unReadCount = server.getPendingItemCount(queueName, clientId);
            } 
            catch (DatabaseException | UnknownServerException e) 
            {
            	// The error is logged and swallowed so that the display map is still built with
            	// whatever counts were obtained.
            	logger.log(1000, "Unexpected error while getting queue statistics", e);
            } 
            finally
            {
                if (openedSession)
                {
                    DatabaseUtils.safeClose(session);
                }
            }
            
    		Map<Object, Object> queueMap = new HashMap<>();
    		String[] subscribers = queueObject.getSubscribers();
    		queueMap.put("QueueName", queueName);
    		queueMap.put("TotalSize", totalSize);
    		queueMap.put("UnreadCount", unReadCount);
    		queueMap.put("SubscriberCount", subscribers.length);
    		// A date equal to DateUtils.beginningOfTime() is shown as "-"; any other value is
    		// placed in the map unchanged.
    		queueMap.put("LastWrite", !DateUtils.beginningOfTime().equals(queueObject.getLastWrite()) ? queueObject.getLastWrite() : "-");
    		queueMap.put("LastRead", !DateUtils.beginningOfTime().equals(queueObject.getLastRead()) ? queueObject.getLastRead() : "-");
    		queueMap.put("Subscribers", subscribers);
    		
    		// LastWrittenId is added only when it was supplied, so consumers of the map must
    		// tolerate its absence.
    		if (lastWrittenId != null)
    		{
    			queueMap.put("LastWrittenId", lastWrittenId);
    		}
    		
			// A failure here is logged, and the keys not yet written are left out of the map; if
			// getQueueID throws, QueueId, LastId and HasMessage are all missing.
			try
			{
	    		queueMap.put("QueueId", queueObject.getQueueID());
	    		// HasMessage follows only whether a client ID was supplied. With a client ID,
	    		// LastId is that client's last acknowledged ID for queueName; without one, LastId
	    		// is 0 and HasMessage is false.
	    		if (clientId != null)
	    		{
	    			queueMap.put("LastId", queueObject.getLastAcknowledged(clientId, queueName));
	    			queueMap.put("HasMessage", true);
	    		}
	    		else
	    		{
	    			queueMap.put("LastId", 0L);
	    			queueMap.put("HasMessage", false);
	    		}
			}
			catch (Exception e)
			{
				logger.log(300, "Unexpected exception while getting queue details", e);
			}
			
			// Both outputs are set even when the statistics or detail lookups failed, so later
			// steps receive a partly filled map rather than an error.
			outputData.setData(QUEUE_OBJECT_DATA, queueObject);
			outputData.setData(QUEUE_OBJECT_MAP_DATA, queueMap);
		}
		
		return CoreUIOutcomes.SUCCESS_OUTCOME;
	}

}
