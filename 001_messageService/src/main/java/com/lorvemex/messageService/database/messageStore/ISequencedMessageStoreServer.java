package com.lorvemex.messageService.database.messageStore;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.messageService.message.IMessage;

import java.util.List;

/**
 * Uses the raw IMessageStoreServer type, so key and message types are not checked on these
 * methods.
 */
public interface ISequencedMessageStoreServer extends IMessageStoreServer {

	/**
	 * Records that the message was received by a subscriber.
	 * 
	 * @param queueName
	 * @param messageId
	 * @param sequenceNumber
	 * @param receiverId
	 * @throws DatabaseException
	 */
	void recordReceipt(String queueName, String messageId, String sequenceNumber, String receiverId) throws DatabaseException;
	
	/**
	 * @param queueName
	 * @param msg
	 * @throws DatabaseException 
	 */
	void recordExpectedReceipts(String queueName, IMessage msg, String[] subscribers) throws DatabaseException;
	
	/**
	 * Lists statuses of queues.
	 * 
	 * @return
	 * @throws DatabaseException 
	 */
	List<?> listQueueStatuses() throws DatabaseException;
	
	/**
	 * List messages and their status for a specific queue.
	 * 
	 * @param queueName
	 * @return
	 * @throws DatabaseException 
	 */
	List<?> listMessageStatuses(String queueName) throws DatabaseException;
	
	/**
	 * Gets the status of a specific message
	 * 
	 * @param queueName
	 * @param sequenceNumber
	 * @return
	 * @throws DatabaseException 
	 */
	List<?> listMessageStatus(String queueName, String sequenceNumber) throws DatabaseException;
	
}
