package com.lorvemex.messageService.activeSubscription;

import com.lorvemex.core.database.DatabaseException;
import com.lorvemex.core.servers.IServer;

import java.util.List;
import java.util.Map;

/**
 * Server for the ActiveSubscription entity
 */
public interface IActiveSubscriptionServer
  extends IServer<IActiveSubscriptionKey, IActiveSubscription>
{

  /**
  * Obtains a list of queue names that match the wildcard provided.
  * @param wildCard the wildcard character
  * @param wildQueueName the queue name including the wildcard for filtering
  * @throws DatabaseException - If there is an underlying database error
  * @return A list of matching queue names
  */   
  public List<String> listMatchingQueueNames(String wildCard, String wildQueueName)
    throws DatabaseException;

  /**
   * Inserts the subscription if one does not already exist.
   * @param activeSubscription active subscription to be inserted
   * @return true if a subscription was made, false if an existing one exists
  * @throws DatabaseException - If there is an underlying database error
   */
  public boolean insertIfAbsentUnmanaged(IActiveSubscription activeSubscription)
    throws DatabaseException;
  
  
  /**
   * @return A map of the number of active subscribers each Queue has.  Map entries
   * are only set for queues with subscribers.  Any queues with no subscribers have
   * no Map entry.
  * @throws DatabaseException - If there is an underlying database error
   */
  public Map<String, Integer> getQueueActiveSubscriberCounts()
          throws DatabaseException;
  
}
