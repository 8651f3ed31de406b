package com.lorvemex.messageService.activeSubscription;

import com.lorvemex.core.entities.IKeyedEntity;
import com.lorvemex.core.entities.PropertyValidationException;

import java.util.Date;

/**
 * Represents a link between a client and a queue which shows that the client is
 * actively subscribed to the queue
 */
public interface IActiveSubscription
  extends IKeyedEntity<IActiveSubscriptionKey>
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
   * Name of the subscriptionDate Property
   */
  public static final String  PROPERTY_SUBSCRIPTION_DATE        = "subscriptionDate";


  /**
   * Sets the name of the client subscribing to the queue
   * @param clientId ID of the client
   * @throws PropertyValidationException
   *           if the property {@link #PROPERTY_CLIENT_ID clientId} fails validation
   */
  public void setClientId(String clientId)
    throws PropertyValidationException;

  /**
   * Gets the name of the client subscribing to the queue
   * @return a string containing the name of the client associated with the queue
   */
  public String getClientId();

  /**
   * Sets the name of the queue the client is subscribed to
   * @param queueName name of the queue
   * @throws PropertyValidationException
   *           if the property {@link #PROPERTY_QUEUE_NAME queueName} fails validation
   */
  public void setQueueName(String queueName)
    throws PropertyValidationException;

  /**
   * Get the name of the queue which is subscribed to
   * @return a string containing the name of the queue
   */
  public String getQueueName();

  /**
   * Set the subscription date property, this date signifies the first date
   * a subscription existed for this client and queue.
   * @param subscriptionDate first date a link was formed between the client and its managed queue
   * @throws PropertyValidationException
   *           if the property {@link #PROPERTY_SUBSCRIPTION_DATE subscriptionDate} fails validation
   */
  public void setSubscriptionDate(Date subscriptionDate)
    throws PropertyValidationException;

  /**
   * Get the subscription date property, this date signifies the first date
   * a subscription existed for this client and queue
   * @return the first subscription date a link was formed between the client and its managed queue
   */
  public Date getSubscriptionDate();

}
