package com.lorvemex.messageService.database.messageStore;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.database.list.IKeyedListElement;
import com.lorvemex.core.servers.IListCriteria;
import com.lorvemex.core.servers.IServer;
import com.lorvemex.messageService.message.IMessage;
import com.lorvemex.messageService.message.IMessageKey;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * An interface for an object that represents a server that manages API operations for the message store
 * 
 *
 * @param <K>
 * @param <M>
 */
public interface IMessageStoreServer<K extends IMessageKey, M extends IMessage<K>> extends IServer<K, M>  {
	
	/**
	 * Checks to determine whether or not a queue exists.
	 * 
	 * @param queueName
	 * @return
	 * @throws DatabaseException
	 */
	boolean checkQueue(String queueName) throws DatabaseException;

	/**
	 * Creates a queue, if it doesn't already exist.
	 * 
	 * @param queueName
	 * @throws DatabaseException
	 */
	void createQueue(String queueName) throws DatabaseException;

	/**
	 * Deletes a queue.
	 * 
	 * @param queueName
	 * @throws DatabaseException
	 */
	void deleteQueue(String queueName) throws DatabaseException;

	/**
	 * Deletes all messages on the specified queue.
	 * @param queueName
	 * @throws DatabaseException
	 */
	void clearQueue(String queueName) throws DatabaseException;

	/**
	 * Writes the specified message to the message queue.
	 * 
	 * @param queueName
	 * @param message
	 * @throws DatabaseException
	 */
	void write(String queueName, M message) throws DatabaseException;

	/**
	 * Gets a message from a queue
	 * 
	 * @param clientId
	 * @param queueName
	 * @param batchSize
	 * @param acknowledge
	 * @return
	 * @throws DatabaseException
	 */
	List<M> read(String clientId, String queueName, int batchSize, boolean acknowledge) throws DatabaseException;
	
	/**
	 * Gets a message from a queue; if one is returned, no other message is returned until it is acknowledged.
	 * 
	 * @param clientId
	 * @param queueName
	 * @param batchSize
	 * @param acknowledge
	 * @return
	 * @throws DatabaseException
	 */
	List<M> readExclusive(String clientId, String queueName, int batchSize, boolean acknowledge) throws DatabaseException;
	
	/**
	 * Acknowledges receive of a message.
	 * 
	 * @param clientId
	 * @param queueName
	 * @param messageId
	 * @throws DatabaseException
	 */
	void acknowledge(String clientId, String queueName, long messageId) throws DatabaseException;
	
	/**
	 * Acknowledges message by sequence number
	 * 
	 * @param clientId
	 * @param queueName
	 * @param sequenceNumber
	 * @throws DatabaseException
	 */
	void acknowledgeSequenceNumber(String clientId, String queueName, long sequenceNumber) throws DatabaseException;
	
	/**
	 * Lists messages from a queue, filtered by the correlation id.
	 * 
	 * @param listCriteria
	 * @return
	 * @throws DatabaseException
	 */
	List<IKeyedListElement> listWithCorrelationId(IListCriteria listCriteria) throws DatabaseException;

	/**
	 * Starts purging expired messages.
	 * 
	 * @param idleSleepTimeSecs
	 * @param transactionBatch
	 */
	void startPurgeThread(int idleSleepTimeSecs, int transactionBatch);

	/**
	 * Stops purging expired messages.
	 */
	void stopPurgeThread();

	/**
	 * Gets the size of a queue
	 * 
	 * @param queueName
	 * @return
	 * @throws DatabaseException
	 */
	int getQueueSize(String queueName) throws DatabaseException;

	/**
	 * Gets the total number of messages in the queue that have passed
	 * through since the queue was created.
	 *
	 * @param queueName the name of the queue to inspect
	 * @return
	 * @throws DatabaseException
	 */
	long getTotalQueueSize(String queueName) throws DatabaseException;

	/**
	 * Gets the number of outstanding items to be processed from a queue.
	 * 
	 * @param queueName
	 * @return
	 * @throws DatabaseException
	 */
	int getPendingItemCount(String queueName) throws DatabaseException;
	
	/**
	 * Gets the number of outstanding items to be processed from a queue.
	 * 
	 * @param queueName
	 * @return
	 * @throws DatabaseException
	 */
	int getPendingItemCount(String queueName, String clientId) throws DatabaseException;
	
	/**
	 * Gets a message that has been sent on a message queue based on the sequence number.
	 * 
	 * @param queueName
	 * @param messageId
	 * @return
	 * @throws DatabaseException 
	 */
	IMessage getMessage(String queueName, String messageId) throws DatabaseException;
	
	/**
	 * Lists the messages on message queues.
	 * 
	 * @param listCriteria
	 * @return
	 * @throws DatabaseException
	 */
	List<IKeyedListElement> listMessages(IListCriteria listCriteria) throws DatabaseException;
	
	/**
	 * Gets the last acknowledged value for a queue.
	 * 
	 * @param clientId
	 * @param queueName
	 * @return
	 * @throws DatabaseException
	 */
	long getLastAcked(String clientId, String queueName) throws DatabaseException;
	
	/**
	 * Gets the last time that we consumed from a queue.
	 * 
	 * @param queueName
	 * @param clientId
	 * @return
	 * @throws DatabaseException
	 */
	Date getLastRead(String queueName, String[] clientId) throws DatabaseException;
	
	/**
	 * Last time data was written to a message queue.
	 * 
	 * @param queueName
	 * @return
	 * @throws DatabaseException
	 */
	Date getLastWrite(String queueName) throws DatabaseException;
	
	/**
	 * Unsubscribes a subscriber from receiving messages from a queue.
	 * 
	 * @param clientId
	 * @param queueName
	 * @throws DatabaseException
	 */
	void unsubscribe(String clientId, String queueName) throws DatabaseException;
	
	/**
	 * Subscribes to a queue.
	 * 
	 * @param clientId
	 * @param queueName
	 * @throws DatabaseException
	 */
	void subscribe(String clientId, String queueName) throws DatabaseException;
	
	/**
	 * Returns the pending item count for each named queue in a single call instead of one call per
	 * queue.
	 */
	public Map<String, Integer> getPendingItemCounts(List<String> queueNames) throws DatabaseException;
	
	/**
	 * Returns the total messages that have passed through each named queue, keyed by queue name.
	 */
	Map<String, Long> getTotalQueueSizes(List<String> queueNames) throws DatabaseException;
	
}
