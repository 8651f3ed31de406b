/*
 * Holds one client's subscription to one queue as a JAXB-mapped entity whose identity is the pair
 * of client id and queue name. The getters for those two names return an empty string while unset.
 * getKey instead builds an ActiveSubscriptionKey from the raw fields, so an unset name reaches the
 * key as null. setKeyProperties copies both names back from a key without going through the
 * annotated setters. The id field carries the database identifier and is left out of the XML form
 * by @XmlTransient.
 */
package com.lorvemex.messageService.activeSubscription;

import com.lorvemex.core.entities.ITimestampedEntity;
import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.validators.Key;
import com.lorvemex.core.validators.Required;
import com.lorvemex.core.validators.ValidateString;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * Entity which records the subscription to queue of managed and known clients.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActiveSubscription", namespace = "http://www.lorvemex.com/core",
         propOrder = {
                      "clientId",
                      "lastUpdated",
                      "queueName",
                      "subscriptionDate"
                    })
@XmlRootElement(name = "activeSubscription" , namespace = "http://www.lorvemex.com/core")
public class ActiveSubscription
  implements IActiveSubscription, ITimestampedEntity
{
  private static final long   serialVersionUID = 1L;

  /**
   * Entity name
   */
  public static final String  ENTITY_NAME      = "activeSubscription";

  /**
   * Entity QName
   */
  public static final QName   ENTITY_QNAME     = new QName("http://www.lorvemex.com/core",
                                                           ENTITY_NAME,
                                                           "core");

  /**
   * Maximum size of {@link #getClientId() clientId} in characters
   */
  public static final int     MAX_CLIENT_ID_LENGTH = 100;

  /**
   * Maximum size of {@link #getQueueName() queueName} in characters
   */
  public static final int     MAX_QUEUE_NAME_LENGTH = 100;

  // Timestamp handled through ITimestampedEntity; it stays null until a caller sets it.
  private Date                lastUpdated   = null;
  private String              clientId      = null;
  private String              queueName     = null;
  // First date the client held this subscription; unlike the two names it is returned as stored,
  // so a null here reaches callers unchanged.
  private Date                subscriptionDate      = null;

  /**
   * Database identifier - not part of the public API
   */
  @XmlTransient
  private String      id      = null;


  // ==========================================================================
  // Property accessor methods
  // ==========================================================================
  /**
   * @see com.lorvemex.core.entities.ITimestampedEntity#setLastUpdated(java.util.Date)
   */
  public void setLastUpdated(Date lastUpdated)
    throws PropertyValidationException
  {
    // No check is made in the body, so any Date, including null, is stored.
    this.lastUpdated = lastUpdated;
  }

  /**
   * @see com.lorvemex.core.entities.ITimestampedEntity#getLastUpdated()
   */
  public Date getLastUpdated()
  {
    return lastUpdated;
  }

  /**
   * @see com.lorvemex.messageService.activeSubscription.IActiveSubscription#setClientId(java.lang.String)
   */
  @Override
  @Required
  @Key
  @ValidateString(minLength=1, maxLength=MAX_CLIENT_ID_LENGTH)
  public void setClientId(String clientId)
    throws PropertyValidationException
  {
    // The body stores the value as given; the 1 to MAX_CLIENT_ID_LENGTH character limit is
    // expressed only through the annotations on this method.
    this.clientId = clientId;
  }

  /**
   * @see com.lorvemex.messageService.activeSubscription.IActiveSubscription#getClientId()
   */
  @Override
  public String getClientId()
  {
    // Null maps to an empty string so callers can compare names without null checks; getKey reads
    // the field directly and does not get this substitution.
    return clientId == null ? "" : clientId;
  }

  /**
   * @see com.lorvemex.messageService.activeSubscription.IActiveSubscription#setQueueName(java.lang.String)
   */
  @Override
  @Required
  @Key
  @ValidateString(minLength=1, maxLength=MAX_QUEUE_NAME_LENGTH)
  public void setQueueName(String queueName)
    throws PropertyValidationException
  {
    this.queueName = queueName;
  }

  /**
   * @see com.lorvemex.messageService.activeSubscription.IActiveSubscription#getQueueName()
   */
  @Override
  public String getQueueName()
  {
    // Same null-to-empty rule as getClientId, with the same gap in getKey.
    return queueName == null ? "" : queueName;
  }

  /**
   * @see com.lorvemex.messageService.activeSubscription.IActiveSubscription#setSubscriptionDate(java.util.Date)
   */
  @Override
  public void setSubscriptionDate(Date subscriptionDate)
    throws PropertyValidationException
  {
    // Stored without checks; a null date is kept and later returned as null.
    this.subscriptionDate = subscriptionDate;
  }

  /**
   * @see com.lorvemex.messageService.activeSubscription.IActiveSubscription#getSubscriptionDate()
   */
  @Override
  public Date getSubscriptionDate()
  {
    return subscriptionDate;
  }

  /**
   * @see com.lorvemex.messageService.activeSubscription.IActiveSubscription#getKey()
   */
  @Override
  public IActiveSubscriptionKey getKey()
  {
    // A new key object is built on each call from the raw fields, so changing the returned key
    // does not alter this entity.
    return new ActiveSubscriptionKey(clientId, queueName);
  }

  /**
   * @see com.lorvemex.messageService.activeSubscription.IActiveSubscription#setKeyProperties(com.lorvemex.messageService.activeSubscription.IActiveSubscriptionKey)
   */
  @Override
  public void setKeyProperties(IActiveSubscriptionKey key)
  {
    // Fields are assigned directly, bypassing the setter annotations; a null key raises
    // NullPointerException here.
    this.clientId =  key.getClientId();
    this.queueName = key.getQueueName();
  }


  /**
   * Implementation specific method to get the entity database identifier.
   * @return The entity identifier
   */
  public String getId()
  {
    return this.id;
  }

  /**
   * Implementation specific method to set the entity database identifier.
   * @param id The entity identifier.
   */
  public void setId(String id)
  {
    this.id = id;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public QName getEntityQName()
  {
    // Returns the shared constant, the same QName that ActiveSubscriptionKey.getKeyedEntityQName
    // reports for the entity it identifies.
    return ENTITY_QNAME;
  }

}
