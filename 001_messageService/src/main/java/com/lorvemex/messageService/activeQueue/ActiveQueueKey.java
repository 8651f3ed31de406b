package com.lorvemex.messageService.activeQueue;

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
 * The ActiveQueueKey is a representation of an ActiveQueues key object that is used to enable queries to be executed using the key to locate an active queue object. 
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActiveQueueKey", namespace = "http://www.lorvemex.com/core")
@XmlRootElement(name = ActiveQueueKey.ENTITY_NAME, namespace = "http://www.lorvemex.com/core")
public class ActiveQueueKey extends BaseEntityKey implements IActiveQueueKey {

	
	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Entity name.
	 */
	public static final String ENTITY_NAME = "activeQueueKey";
	
	/**
	 * The entity QName.
	 */
	public static final QName ENTITY_QNAME = new QName("http://www.lorvemex.com/core",ENTITY_NAME,"core");

	/**
	 * The entity data type name.
	 */
	public static final String ENTITY_DATA_TYPE_NAME = "lorvemex.messageService.ActiveQueueKey";

	/**
	 * Active queue key property queueName.
	 */
	@XmlTransient
	private String queueName = null;

	/**
	 * Constructor.
	 */
	public ActiveQueueKey()
	{
		// No action
	}
	
	/**
	 * Constructor.
	 */
	public ActiveQueueKey(String queueName)
	{
		// This constructor skips validation and does not mark the key dirty, unlike setQueueName.
		this.queueName = queueName;
	}
	/**
	 * Gets the keyed entity qname
	 *
	 * @return The keyed entity qname
	 */
	public QName getKeyedEntityQName() 
	{
		return ActiveQueue.ENTITY_QNAME;
	}

	/**
	 * Sets the queue name.
	 *
	 * @param queueName The queue name.
	 * @throws PropertyValidationException If there is a failure validating the property.
	 */
	@Override
	@Required
	@Key
	@ValidateString(maxLength = ActiveQueue.MAX_QUEUE_NAME_LENGTH, minLength = 1)
	public void setQueueName(String queueName)
			throws PropertyValidationException 
	{
		this.queueName = queueName;
		// Marking the key dirty lets the base key know that its state changed after construction.
		this.markDirty();
	}
	
	/**
	 * Gets the queue name.
	 * 
	 * @return The queue name.
	 */
	@Override
	public String getQueueName() 
	{
		return this.queueName;
	}

	public String[][] getComponents() {
		
		// The only key component is the queue name, and its value may be null.
		String[][] components = { {"queueName", queueName } };
		return components;
	}

	/**
	 * The queue name is the primary id, so the primary id and the components always agree.
	 */
	protected String getPrimaryId() {
		
		return getQueueName();
	}

	protected void setPrimaryId(String primaryId) 
		throws PropertyValidationException {
		// Routing through the setter applies the key's validation and dirty marking.
		setQueueName(primaryId);
	}
	
	public QName getEntityQName() {
		return ENTITY_QNAME;
	}
}
