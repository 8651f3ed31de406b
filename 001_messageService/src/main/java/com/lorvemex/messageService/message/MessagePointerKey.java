/*
 * Composite key of a message pointer, made of a queue name and a client id, both stored as XML
 * attributes and exposed to BaseEntityComplexKey as named components. The setters mark the key
 * dirty after each change. The two-argument constructor assigns both fields without doing so, and
 * it is the path MessagePointer.getKey uses to build its keys.
 */
package com.lorvemex.messageService.message;

import com.lorvemex.core.entities.BaseEntityComplexKey;
import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.validators.Key;
import com.lorvemex.core.validators.ValidateString;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * Implementation of {@link IMessagePointerKey}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessagePointerKey", namespace = "http://www.vendor.example/core")
@XmlRootElement(name = "messagePointerKey", namespace = "http://www.vendor.example/core")
public class MessagePointerKey extends BaseEntityComplexKey implements IMessagePointerKey {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY_NAME = "messagePointerKey";
    public static final QName ENTITY_QNAME = new QName("http://www.vendor.example/core", ENTITY_NAME, "core");
    public static final String ENTITY_DATA_TYPE_NAME = "lorvemex.messageService.message.MessagePointerKey";

    /**
     * Both components default to null, and the getters here return them unconverted, unlike
     * MessagePointer's getters.
     */
    @XmlAttribute
    private String queueName = null;
    @XmlAttribute
    private String clientId = null;

    /**
     * Default constructor.
     */
    public MessagePointerKey() {
        super();
    }

    /**
     * @param queueName
     * @param clientId
     */
    public MessagePointerKey(String queueName, String clientId) {
        super();
        this.queueName = queueName;
        this.clientId = clientId;
    }

    /**
     * Names the pointer entity this key belongs to; getEntityQName gives the key's own name.
     */
    public QName getKeyedEntityQName() {
        return MessagePointer.ENTITY_QNAME;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessagePointerKey#setQueueName(java.lang.String)
     */
    @Override
    @Key
    @ValidateString(maxLength = MessagePointer.MAX_QUEUE_NAME_LENGTH, minLength = 0)
    public void setQueueName(String queueName) throws PropertyValidationException {
        // minLength 0 allows an empty queue name, while the length cap matches MessagePointer's
        // limit of 100.
        this.queueName = queueName;
        // Called after the assignment in both setters, so the key is flagged only once its new
        // value is in place.
        markDirty();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessagePointerKey#getQueueName()
     */
    @Override
    public String getQueueName() {
        return queueName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessagePointerKey#setClientId(java.lang.String)
     */
    @Override
    @Key
    @ValidateString(maxLength = MessagePointer.MAX_CLIENT_ID_LENGTH, minLength = 0)
    public void setClientId(String clientId) throws PropertyValidationException {
        this.clientId = clientId;
        markDirty();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessagePointerKey#getClientId()
     */
    @Override
    public String getClientId() {
        return clientId;
    }

    public String[][] getComponents() {
        // Components are listed queue name first, then client id; the values are the raw fields
        // and may be null.
        String[][] components = { { "queueName", queueName },
                { "clientId", clientId } };
        return components;
    }

    public QName getEntityQName() {
        return ENTITY_QNAME;
    }

}
