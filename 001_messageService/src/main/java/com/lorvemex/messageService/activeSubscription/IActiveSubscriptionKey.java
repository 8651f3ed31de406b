package com.lorvemex.messageService.activeSubscription;

import com.lorvemex.core.entities.IEntityKey;
import com.lorvemex.core.entities.PropertyValidationException;

/**
 * The public interface for the key entity representing a link between a client
 * and a queue
 */
public interface IActiveSubscriptionKey
  extends IEntityKey
{
  /**
   * Name of the clientId Property
   */
  public static final String  PROPERTY_CLIENT_ID        = "clientId";

  /**
   * Name of the queueName Property
   */
  public static final String  PROPERTY_QUEUE_NAME        = "queueName";


  /**
   * @see com.lorvemex.messageService.activeSubscription.ActiveSubscription#setClientId(String)
   */
  public void setClientId(String clientId)
    throws PropertyValidationException;

  /**
   * @see com.lorvemex.messageService.activeSubscription.ActiveSubscription#setQueueName(String)
   */
  public void setQueueName(String queueName)
    throws PropertyValidationException;

  /**
   * @see com.lorvemex.messageService.activeSubscription.ActiveSubscription#getClientId()
   */
  public String getClientId();

  /**
   * @see com.lorvemex.messageService.activeSubscription.ActiveSubscription#getQueueName()
   */
  public String getQueueName();
}
