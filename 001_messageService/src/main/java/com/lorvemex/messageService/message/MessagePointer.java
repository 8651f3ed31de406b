/*
 * Records the id of the last acknowledged message for a pair of queue name and client id, and
 * exposes a process data type descriptor for the entity. The queue name and client id form the
 * key: getKey packs them into a MessagePointerKey and setKeyProperties copies them back, while
 * lastAcked is plain data. The getters hide nulls behind empty strings or 0, but the key is built
 * from the raw fields.
 */
package com.lorvemex.messageService.message;

import com.lorvemex.core.application.process.ApplicationProcessDataType;
import com.lorvemex.core.application.process.IApplicationProcessDataType;
import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.core.validators.Key;
import com.lorvemex.core.validators.ValidateString;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * implementation of {@link IMessagePointer}
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessagePointer", namespace = "http://www.vendor.example/core", propOrder = { "clientId", "lastAcked", "queueName" })
@XmlRootElement(name = "messagePointer", namespace = "http://www.vendor.example/core")
public class MessagePointer implements IMessagePointer {

    private static final Logger logger = Logger.getLogger(MessagePointer.class);

    private static final long serialVersionUID = 1L;

    public static final String ENTITY_NAME = "messagePointer";
    public static final QName ENTITY_QNAME = new QName("http://www.vendor.example/core", ENTITY_NAME, "core");
    public static final String ENTITY_DATA_TYPE_NAME = "lorvemex.messageService.message.MessagePointer";
    // Pairs this entity's data type name with the IMessagePointer interface name;
    // getEntityDataType returns this shared instance.
    public static final IApplicationProcessDataType ENTITY_DATA_TYPE = new ApplicationProcessDataType(
            ENTITY_DATA_TYPE_NAME, IMessagePointer.class.getName());

    // Upper bounds for the @ValidateString checks on the key setters; MessagePointerKey reuses
    // them for its own setters.
    public static final int MAX_QUEUE_NAME_LENGTH = 100;
    public static final int MAX_CLIENT_ID_LENGTH = 100;

    private String queueName = null;
    private String clientId = null;
    // Null until set; getLastAcked reports 0 for it, the same value as an acknowledgement of
    // message 0.
    private Long lastAcked = null;

    // Kept out of XML and not part of the key.
    @XmlTransient
    private String id = null;

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessagePointer#setQueueName(java.lang.String)
     */
    @Override
    @Key
    @ValidateString(maxLength = MAX_QUEUE_NAME_LENGTH)
    public void setQueueName(String queueName) throws PropertyValidationException {
        this.queueName = queueName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessagePointer#getQueueName()
     */
    @Override
    public String getQueueName() {
        // Null becomes an empty string for callers, while getKey still passes the raw null into
        // the key.
        return queueName == null ? "" : queueName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessagePointer#setClientId(java.lang.String)
     */
    @Override
    @Key
    @ValidateString(maxLength = MAX_CLIENT_ID_LENGTH)
    public void setClientId(String clientId) throws PropertyValidationException {
        this.clientId = clientId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessagePointer#getClientId()
     */
    @Override
    public String getClientId() {
        return clientId == null ? "" : clientId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessagePointer#setLastAcked(long)
     */
    @Override
    public void setLastAcked(long lastAcked) throws PropertyValidationException {
        this.lastAcked = lastAcked;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessagePointer#getLastAcked()
     */
    @Override
    public long getLastAcked() {
        return lastAcked == null ? 0 : lastAcked;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessagePointer#getKey()
     */
    @Override
    public IMessagePointerKey getKey() {
        // A new key object is built on every call from the raw fields, so null components stay
        // null in the key.
        return new MessagePointerKey(queueName, clientId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lorvemex.messageService.message.IMessagePointer#setKeyProperties(com.lorvemex.messageService
     * .message.IMessagePointerKey)
     */
    @Override
    public void setKeyProperties(IMessagePointerKey key) {
        // Copies the key's components directly, without the @ValidateString length checks of the
        // setters.
        queueName = key.getQueueName();
        clientId = key.getClientId();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public IApplicationProcessDataType getEntityDataType() {
        return ENTITY_DATA_TYPE;
    }

    @Override
    public QName getEntityQName() {
        return ENTITY_QNAME;
    }

}
