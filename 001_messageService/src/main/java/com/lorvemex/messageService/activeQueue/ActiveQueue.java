package com.lorvemex.messageService.activeQueue;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.entities.ITimestampedEntity;
import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.utilities.Logger;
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
 * The ActiveQueue is a representation of a queue for which messages have been sent.
 * It stores the queue name, the next message ID, the last update date and the
 * QName of the server the queue is associated with.
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActiveQueue", namespace = "http://www.lorvemex.com/core",
		propOrder = {
				"lastUpdated", "nextMessageId", "queueName","queueServerQname"})
@XmlRootElement(name = ActiveQueue.ENTITY_NAME, namespace = "http://www.lorvemex.com/core")
public class ActiveQueue implements IActiveQueue, ITimestampedEntity {

	/**
	 * Logger
	 */
	private static final Logger logger = Logger.getLogger(ActiveQueue.class);
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Entity name.
	 */
	public static final String ENTITY_NAME = "activeQueue";
	
	/**
	 * The entity QName.
	 */
	public static final QName ENTITY_QNAME = new QName("http://www.lorvemex.com/core",ENTITY_NAME,"core");
	/**
	 * The entity data type name.
	 */
	public static final String ENTITY_DATA_TYPE_NAME = "lorvemex.messageService.ActiveQueue";
	
	/**
	 * The entity data type
	 */
	public static final IApplicationProcessDataType ENTITY_DATA_TYPE = 
		new ApplicationProcessDataType(ENTITY_DATA_TYPE_NAME, 
				IActiveQueue.class.getName());

	/**
	 * Max queue name length (50).
	 */
	public static final int MAX_QUEUE_NAME_LENGTH = 50;
	
	/**
	 * The name of the serverQName property
	 */
	public static final String PROPERTY_QUEUE_SERVER_NAME = "queueServerQName";
	
	/**
	 * Queue name.
	 */
	private String queueName = null;
	/**
	 * Next message ID.
	 */
	private Long nextMessageId = null;
	/**
	 * Last message update date.
	 */
	private Date lastUpdated = null;
	/**
	 *	The messageServer that this active queue is associated with
	 */
	private QName queueServerQname = null;
	/**
	 * Identifier, not included in the XML.
	 */
	@XmlTransient
	private String id = null;
	
	/**
	 * Sets the queue name.
	 *
	 * @param queueName The queue name.
	 * @throws PropertyValidationException If there is a failure validating the property.
	 */
	@Override
	@Required
	@Key
	@ValidateString(maxLength = MAX_QUEUE_NAME_LENGTH, minLength = 1)
	public void setQueueName(String queueName)
			throws PropertyValidationException 
	{
		// Only the annotations on this setter state the rule of 1 to 50 characters; the assignment
		// itself stores null or an overlong name unchanged.
		this.queueName = queueName;
	}
	
	/**
	 * Gets the queue name.
	 * 
	 * @return The queue name.
	 */
	@Override
	public String getQueueName() 
	{
		// A null name reads back as an empty string, so callers never see null here, while getKey
		// still builds its key from the raw field and can carry null.
		return this.queueName == null ? "" : this.queueName;
	}
	
	/**
	 * Sets the next message id.
	 *
	 * @param nextMessageId The next message Id.
	 * @throws PropertyValidationException If there is a failure validating the property.
	 */
	@Override
	public void setNextMessageId(long nextMessageId)
			throws PropertyValidationException 
	{
		this.nextMessageId = nextMessageId;
	}
	
	/**
	 * Gets the next message id.
	 * 
	 * @return The next message Id.
	 */
	@Override
	public long getNextMessageId() 
	{
		// An unset id reads as 0, so a caller cannot tell "never set" from an explicit 0.
		return this.nextMessageId == null ? 0 : this.nextMessageId;
	}
	
	/**
	 * Sets the last updated date.
	 *
	 * @param lastUpdated The last updated date.
	 * @throws PropertyValidationException If there is a failure validating the property.
	 */
	public void setLastUpdated(Date lastUpdated)
			throws PropertyValidationException 
	{
		this.lastUpdated = lastUpdated;
	}
	
	/**
	 * Gets the last updated date.
	 * 
	 * @return The last updated date.
	 */
	public Date getLastUpdated() 
	{
		// Unlike the other getters, this returns null when no date has been set.
		return this.lastUpdated;
	}
	
	/**
	 * Gets the Messageserver QName
	 * @return	the QName of the messageServer
	 */
	@Override
	public QName getQueueServerQname() {
		return queueServerQname;
	}

	/**
	 * Sets the messageServer QName
	 * @param queueServerQname	The QName of the messageServer
	 */
	@Override
	public void setQueueServerQname(QName queueServerQname) {
		this.queueServerQname = queueServerQname;
	}

	/**
	 * Gets the active queue key.
	 * 
	 * @return The active queue key.
	 */
	@Override
	public IActiveQueueKey getKey() {
		// A new key object is built on every call, so changing it does not rename this queue.
		return new ActiveQueueKey(this.queueName);
	}
		
	/**
	 * Sets the key properties of the active queue.
	 *
	 * @param key The active queue key.
	 */
	@Override
	public void setKeyProperties(IActiveQueueKey key)
	{
		// The key's name is copied without the setter's validation, and a null key throws
		// NullPointerException.
		this.queueName = key.getQueueName();
	}

	/**
	 * Gets the identifier.
	 */
	public String getId() {
		// The identifier is @XmlTransient, so it is lost on an XML round trip and has to be set
		// again by the caller.
		return id;
	}

	/**
	 * Sets the identifier.
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Gets the entity data type.
	 * 
	 * @return The entity data type.
	 */
	public IApplicationProcessDataType getEntityDataType() 
	{
		return ENTITY_DATA_TYPE;
	}

	/**
	 * Gets the entity QName.
	 *  
	 * @return The entity QName.
	 */
	@Override
	public QName getEntityQName() 
	{
		return ENTITY_QNAME;
	}
}
