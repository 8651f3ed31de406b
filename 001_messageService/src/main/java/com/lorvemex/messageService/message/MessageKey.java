/*
 * Key for a message entity: it wraps the single message id and exposes it to the BaseEntityKey
 * machinery both as a named component and as a decimal primary id string. Setting the id through
 * setMessageId or setPrimaryId marks the key dirty. The constructors assign it without doing so.
 */
package com.lorvemex.messageService.message;

import com.lorvemex.core.entities.BaseEntityKey;
import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.validators.Key;
import com.lorvemex.core.validators.Required;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * Implementation of {@link IMessageKey}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageKey", namespace = "http://www.vendor.example/core")
@XmlRootElement(name = "messageKey", namespace = "http://www.vendor.example/core")
public class MessageKey extends BaseEntityKey implements IMessageKey {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY_NAME = "messageKey";
    public static final QName ENTITY_QNAME = new QName("http://www.vendor.example/core", ENTITY_NAME,
            "http://www.vendor.example/core");
    public static final String ENTITY_DATA_TYPE_NAME = "lorvemex.messageService.MessageKey";

    /**
     * Defaults to 0 for the no-arg constructor and is excluded from XML.
     */
    @XmlTransient
    private Long messageId = 0L;

    /**
     * Default constructor.
     */
    public MessageKey() {
        super();
    }

    /**
     * @param messageID
     */
    public MessageKey(Long messageID) {
        super();
        messageId = messageID;
    }

    /**
     * Names the message entity this key identifies, not the key itself; getEntityQName returns the
     * key's own name.
     */
    public QName getKeyedEntityQName() {
        return Message.ENTITY_QNAME;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessageKey#setMessageId(long)
     */
    @Override
    @Required
    @Key
    public void setMessageId(long messageId) throws PropertyValidationException {
        this.messageId = messageId;
        markDirty();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessageKey#getMessageId()
     */
    @Override
    public long getMessageId() {
        return messageId;
    }

    public String[][] getComponents() {
        String[][] components = { { "messageId", String.valueOf(messageId) } };
        return components;
    }

    /**
     * getPrimaryId and setPrimaryId round-trip the id as a decimal string, e.g. 42 becomes "42"
     * and back; a non-numeric string makes Long.valueOf throw NumberFormatException before the id
     * changes.
     */
    protected String getPrimaryId() {
        return Long.toString(getMessageId());
    }

    protected void setPrimaryId(String primaryId) throws PropertyValidationException {
        setMessageId(Long.valueOf(primaryId));
    }

    public QName getEntityQName() {
        return ENTITY_QNAME;
    }

}
