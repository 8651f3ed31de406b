/*
 * Holds the common header of every message (id, destination, sender, expiry time, reply-to and
 * correlation id) and its binary form, which subclasses extend by overriding addBytes and
 * parseBytes and calling super first, so the header always leads the stream. The byte layout
 * depends on a compatibility format read from configuration at class load. Above format 0, the
 * header starts with a -1 marker and a version int. Otherwise the legacy layout begins directly
 * with the message id. On reading, parseBytes records in messageVersion which layout it found, and
 * subclasses consult it through getRootVersion to decide whether their own extra sections are
 * present.
 */
package com.lorvemex.messageService.message;

import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.utilities.PropertyRegistry;
import com.lorvemex.core.utilities.SerializationFunctions;
import com.lorvemex.core.validators.Key;
import com.lorvemex.core.validators.Required;
import com.lorvemex.core.validators.ValidateString;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * Implementation of {@link IMessage}
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Message", namespace = "http://www.vendor.example/core", propOrder = { "destination", "messageId", "sender",
        "replyTo", "correlationId", "expiryTime" })
@XmlRootElement(name = "message", namespace = "http://www.vendor.example/core")
public abstract class Message implements IMessage<IMessageKey> {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY_NAME = "message";
    public static final QName ENTITY_QNAME = new QName("http://www.vendor.example/core", ENTITY_NAME, "core");
    // Upper bounds for the @ValidateString checks on setDestination and setSender; both setters
    // also demand at least one character.
    public static final int MAX_DESTINATION_LENGTH = 100;
    public static final int MAX_SENDER_LENGTH = 100;

    // Written right after the -1 marker in the versioned layout; a read replaces messageVersion
    // with whatever value the stream holds there.
    private static final int MESSAGE_VERSION = 1;

    public static final int COMPATIBILITY_FORMAT_0 = 0;
    public static final int COMPATIBILITY_FORMAT_1 = 1;

    // Read once when the class loads, defaulting to format 1, so later configuration changes are
    // not seen by the loaded class; subclasses may still raise it per message through
    // getMessageCompatibilityFormat.
    public static final int MESSAGE_COMPATIBILITY_FORMAT = PropertyRegistry.getCoreConfigs().getIntProperty(
            "MessageService.MessageCompatibilityFormat", COMPATIBILITY_FORMAT_1);

    // Starts at the current version and is overwritten by parseBytes: with the stream's version
    // for the versioned layout, or with 0 for legacy. Kept out of XML.
    @XmlTransient
    private long messageVersion = MESSAGE_VERSION;

    // Null means no id; getMessageId reports it as 0, and the legacy reader stores null when the
    // id length is zero.
    private Long messageId = null;
    private String destination = null;
    private String sender = null;
    private long expiryTime = 0;
    private String replyTo = null;
    private String correlationId = null;

    @XmlTransient
    private String id = null;

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessage#initialise(com.lorvemex.messageService.message
     * .IMessage)
     */
    @Override
    public void initialise(IMessage<IMessageKey> otherMessage) {
        // Only these three fields are copied; the id, destination and expiry time keep their
        // current values, and the fields are assigned directly instead of through the annotated
        // setters.
        correlationId = otherMessage.getCorrelationId();
        replyTo = otherMessage.getReplyTo();
        sender = otherMessage.getSender();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessage#setMessageId(long)
     */
    @Override
    @Required
    @Key
    public void setMessageId(long messageId) throws PropertyValidationException {
        this.messageId = messageId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessage#getMessageId()
     */
    @Override
    public long getMessageId() {
        // Unboxes with a 0 fallback, so an unset id and an id of 0 look the same to callers.
        return messageId == null ? 0 : messageId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessage#setDestination(java.lang.String)
     */
    @Override
    @Required
    @ValidateString(maxLength = MAX_DESTINATION_LENGTH, minLength = 1)
    public void setDestination(String destination) throws PropertyValidationException {
        this.destination = destination;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessage#getDestination()
     */
    @Override
    public String getDestination() {
        // Null becomes an empty string here, while getReplyTo and getCorrelationId return null
        // unchanged.
        return destination == null ? "" : destination;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessage#setSender(java.lang.String)
     */
    @Override
    @Required
    @ValidateString(maxLength = MAX_SENDER_LENGTH, minLength = 1)
    public void setSender(String sender) throws PropertyValidationException {
        this.sender = sender;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessage#getSender()
     */
    @Override
    public String getSender() {
        return sender == null ? "" : sender;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessage#getExpiryTime()
     */
    @Override
    public long getExpiryTime() {
        return expiryTime;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessage#setExpiryTime(long)
     */
    @Override
    public void setExpiryTime(long expiryTime) throws PropertyValidationException {
        this.expiryTime = expiryTime;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessage#getReplyTo()
     */
    @Override
    public String getReplyTo() {
        return replyTo;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessage#setReplyTo(java.lang.String)
     */
    @Override
    public void setReplyTo(String replyTo) throws PropertyValidationException {
        this.replyTo = replyTo;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessage#getCorrelationId()
     */
    @Override
    public String getCorrelationId() {
        return correlationId;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lorvemex.messageService.message.IMessage#setCorrelationId(java.lang.String)
     */
    @Override
    public void setCorrelationId(String correlationId) throws PropertyValidationException {
        this.correlationId = correlationId;
    }

    /**
     * @return the id
     */
    public String getId() {
        return this.id;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessage#getKey()
     */
    @Override
    public IMessageKey getKey() {
        // Builds a fresh key from the raw field on each call.
        return new MessageKey(messageId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lorvemex.messageService.message.IMessage#setKeyProperties(com.lorvemex.messageService.message
     * .IMessageKey)
     */
    @Override
    public void setKeyProperties(IMessageKey key) {
        messageId = key.getMessageId();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessage#readBytes(java.io.DataInputStream)
     */
    @Override
    public void readBytes(DataInputStream dis) throws IOException {
        // Both stream methods only delegate to the protected hooks, so each subclass appends or
        // reads its own section after the header.
        parseBytes(dis);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessage#writeBytes(java.io.DataOutputStream)
     */
    @Override
    public void writeBytes(DataOutputStream dos) throws IOException {
        addBytes(dos);
    }

    /**
     * @return the messageVersion
     */
    protected long getRootVersion() {
        return messageVersion;
    }

    // Returns the configured format; RetryMessage overrides it to force format 1 when it has retry
    // data. addBytes calls it polymorphically, so the override also decides whether the -1 marker
    // is written.
    protected int getMessageCompatibilityFormat() {
        return MESSAGE_COMPATIBILITY_FORMAT;
    }

    protected void addBytes(DataOutputStream dos) throws IOException {

        if (getMessageCompatibilityFormat() > COMPATIBILITY_FORMAT_0) {

            // a leading -1 marks the versioned format; the legacy format starts with a
            // non-negative length
            dos.writeInt(-1);
            dos.writeInt(MESSAGE_VERSION);
        }

        // Fields go out in a fixed order that parseBytes reads back exactly; adding or reordering
        // a field changes both layouts.
        SerializationFunctions.writeLengthAndLong(dos, messageId);
        SerializationFunctions.writeLengthAndString(dos, destination);
        SerializationFunctions.writeLengthAndString(dos, sender);
        SerializationFunctions.writeLengthAndLong(dos, expiryTime);
        SerializationFunctions.writeLengthAndString(dos, replyTo);
        SerializationFunctions.writeLengthAndString(dos, correlationId);
    }

    protected void parseBytes(DataInputStream dis) throws IOException {

        // -1 denotes the versioned format, anything else is the length of the legacy message id
        int firstInt = dis.readInt();
        if (firstInt == -1) {
            messageVersion = dis.readInt();
            messageId = SerializationFunctions.readLengthAndLong(dis);
        } else {
            // The legacy layout carries no version, so 0 is recorded, and RetryMessage and
            // TextMessage then skip their version ints and retry fields. Example: a stream whose
            // first int is 0 yields a null id and a root version of 0.
            messageVersion = COMPATIBILITY_FORMAT_0;
            if (firstInt == 0) {
                // a zero length means no message id
                messageId = null;
            } else {
                messageId = dis.readLong();
            }
        }

        // The remaining header fields are read in the order addBytes wrote them, the same for both
        // layouts.
        destination = SerializationFunctions.readLengthAndString(dis);
        sender = SerializationFunctions.readLengthAndString(dis);
        expiryTime = SerializationFunctions.readLengthAndLong(dis);
        replyTo = SerializationFunctions.readLengthAndString(dis);
        correlationId = SerializationFunctions.readLengthAndString(dis);
    }

}
