package com.lorvemex.messageService.queues;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.queues.IQueueInformation;

import java.util.Date;

/**
 * Message Queue information allows subscriber information, flow of messages
 * in and out of queue and last acknowledged information to be interrogated.
 * 
 * In addition it allows removal information on subscribers and messages
 * to be done.
 */
public interface IMessageQueueInformation extends IQueueInformation
{
  /**
   * This method returns the list of current subscribers to the queue.
   * 
   * @return List of subscribers.
   */
  String[] getSubscribers();

  /**
   * This method returns a count of the number of messages in the queue.
   *  
   * @return Count of the number of messages in the queue.
   */
  int getQueueSize();

  /**
   * This method returns the last acknowledged value for the given queue and
   * client combination.
   * 
   * @param queueName Queue subscribed to
   * @param clientId Name of the client doing the processing.
   * @return The last acknowledged value for the queue and client.
   * @throws DatabaseException Thrown if there are any errors retrieving the value.
   */
  long getLastAcknowledged(String queueName, String clientId) throws DatabaseException;
  
  /**
   * This method removes the given client as a subscriber of the queue.
   * 
   * @param clientId Name of client to be removed
   */
  void unsubscribe(String clientId);

  /**
   * This method returns the contents of the message with the id specified.
   * 
   * @param id Unique id of message to be returned
   * @return Contents of the message.
   */
  String getMessage(String id);
  
  /**
   * Get messages for the message queue
   * 
   * @param start Starting element
   * @param max Maximum elements to return
   * @return messages awaiting processing.
   */
  String[] getMessages(int start, int max);
  
  /**
   * This method returns the date and time when any message was read from the
   * queue.
   * 
   * @return latest date and time that a message was read from the queue
   */
  Date getLastRead();
  
  /**
   * This method returns the date and time when any message was written to the
   * queue.
   * 
   * @return latest date and time that a message was written to the queue
   */
  Date getLastWrite();
  
  /**
   * This method will remove a message from the message service database
   * with the given messageID.
   *
   * Care, this can cause a message to be removed from a queue of pending
   * messages.
   * 
   * @param messageID ID of message to be removed.
   * @throws DatabaseException thrown if a problem is encountered whilst removing
   *    the message.
   *
   */
  void removeMessage(String messageID) throws DatabaseException;
}
