/*
 * Identifies an active subscription by client id and queue name, and is what
 * ActiveSubscription.getKey returns. Both names start as empty strings. The two-argument
 * constructor stores its arguments as given, while the setters also call markDirty from
 * BaseEntityKey. getComponents exposes the pair as name/value rows, and the primary-id hooks map
 * to the client id alone. Both fields are marked @XmlTransient, so under field access they are
 * left out of the XML form.
 */
package com.lorvemex.messageService.activeSubscription;

import com.lorvemex.core.entities.BaseEntityKey;
import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.validators.Key;
import com.lorvemex.core.validators.Required;
import com.lorvemex.core.validators.ValidateString;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * Entity Key of the ActiveSubscription entity
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActiveSubscriptionKey", namespace = "http://www.lorvemex.com/core")
@XmlRootElement(name = "activeSubscriptionKey" , namespace = "http://www.lorvemex.com/core")
public class ActiveSubscriptionKey
  extends BaseEntityKey
  implements IActiveSubscriptionKey
{
  private static final long   serialVersionUID = 1L;

  /**
   * Entity name
   */
  public static final String  ENTITY_NAME      = "activeSubscriptionKey";

  /**
   * Entity QName
   */
  public static final QName   ENTITY_QNAME     = new QName("http://www.lorvemex.com/core",
                                                           ENTITY_NAME,
                                                           "core");

  /**
   * The empty-string default means a key built by the no-argument constructor reports empty names
   * rather than null.
   */
  @XmlTransient
  private String              clientId         = "";
  @XmlTransient
  private String              queueName        = "";



  /**
   * Default constructor.
   */
  public ActiveSubscriptionKey()
  {
    super();
  }

  /**
   * Direct access constructor.
   * @param clientId name of the client who is wanting to subscribe to a queue.
   * @param queueName name of the queue the client wishes to subscribe to.
   */
  public ActiveSubscriptionKey(String clientId, String queueName)
  {
    // No validation and no markDirty here; null arguments are kept, as happens when
    // ActiveSubscription.getKey runs before its names are set.
    this.clientId = clientId;
    this.queueName = queueName;
  }


  // ==========================================================================
  // Property accessor methods
  // ==========================================================================
  /**
   * @see com.lorvemex.core.entities.IKeyedEntityKey#getKeyedEntityQName()
   */
  public QName getKeyedEntityQName()
  {
    // Names the entity this key identifies, while getEntityQName names the key type itself.
    return ActiveSubscription.ENTITY_QNAME;
  }

  /**
   * @see com.lorvemex.messageService.activeSubscription.IActiveSubscriptionKey#setClientId(java.lang.String)
   */
  @Override
  @Required
  @Key
  @ValidateString(minLength=1, maxLength=ActiveSubscription.MAX_CLIENT_ID_LENGTH)
  public void setClientId(String clientId)
    throws PropertyValidationException
  {
    this.clientId = clientId;
    // The key is flagged as changed after the new value is stored.
    markDirty();
  }

  /**
   * @see com.lorvemex.messageService.activeSubscription.IActiveSubscriptionKey#getClientId()
   */
  @Override
  public String getClientId()
  {
    return clientId;
  }

  /**
   * @see com.lorvemex.messageService.activeSubscription.IActiveSubscriptionKey#setQueueName(java.lang.String)
   */
  @Override
  @Required
  @Key
  @ValidateString(minLength=1, maxLength=ActiveSubscription.MAX_QUEUE_NAME_LENGTH)
  public void setQueueName(String queueName)
    throws PropertyValidationException
  {
    this.queueName = queueName;
    // Same dirty marking as setClientId.
    markDirty();
  }



  /**
   * @see com.lorvemex.messageService.activeSubscription.IActiveSubscriptionKey#getQueueName()
   */
  @Override
  public String getQueueName()
  {
    return queueName;
  }

  /**
   * @see com.lorvemex.core.entities.IKeyedEntityKey#getComponents()
   */
  public String[][] getComponents()
  {
    // Rows come in the order clientId then queueName, each pairing the property name with its
    // current value, for example {{"clientId","c1"},{"queueName","q1"}}.
    String[][] components = {{"clientId", clientId},{"queueName", queueName}};
    return components;
  }

  /**
   * @see com.lorvemex.core.entities.BaseEntityKey#getPrimaryId()
   */
  protected String getPrimaryId()
  {
    // Only the client id serves as the primary id; the queue name is not part of it.
    return getClientId();
  }

  /**
   * @see com.lorvemex.core.entities.BaseEntityKey#setPrimaryId(java.lang.String)
   */
  protected void setPrimaryId(String primaryId)
    throws PropertyValidationException
  {
    // Goes through setClientId, so the dirty mark is applied just as for a direct set.
    setClientId(primaryId);
  }


  /**
   * @see com.lorvemex.core.entities.IEntityKey#getEntityQName()
   */
  public QName getEntityQName()
  {
    return ENTITY_QNAME;
  }

}
