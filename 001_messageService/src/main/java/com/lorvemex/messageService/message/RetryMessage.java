/*
 * Abstract message that adds a retry time and a retry count to the header, stored only in the
 * versioned byte layout. So these values are not dropped, any message with non-zero retry data is
 * forced to format 1 even when configuration asks for format 0. Message.addBytes asks the same
 * overridden method, so the -1 marker and the retry section are always written together. On
 * reading, the root version found by Message.parseBytes decides whether the retry section is
 * present.
 */
package com.lorvemex.messageService.message;

import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.utilities.SerializationFunctions;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * implementation of {@link IRetryMessage}
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RetryMessage", namespace = "http://www.vendor.example/core", propOrder = { "retryTime", "retryCount" })
@XmlRootElement(name = "retryMessage", namespace = "http://www.vendor.example/core")
public abstract class RetryMessage extends Message implements IRetryMessage<IMessageKey> {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY_NAME = "retryMessage";
    public static final QName ENTITY_QNAME = new QName("http://www.vendor.example/core", ENTITY_NAME, "core");

    // Version of the retry section, written before the retry fields and skipped on read.
    private static final int MESSAGE_VERSION = 1;

    private Long retryTime;
    private Integer retryCount;

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessage#initialise(com.lorvemex.messageService.
     * message.IMessage)
     */
    @Override
    public void initialise(IMessage<IMessageKey> otherMessage) {

        super.initialise(otherMessage);

        // Copies only from another retry message; the getters turn nulls into 0, so the copied
        // fields never hold null.
        if (otherMessage instanceof IRetryMessage<?>) {
            IRetryMessage<?> otherRetryMessage = (IRetryMessage<?>) otherMessage;

            retryTime = otherRetryMessage.getRetryTime();
            retryCount = otherRetryMessage.getRetryCount();
        }

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IRetryMessage#setRetryTime(long)
     */
    @Override
    public void setRetryTime(long retryTime) throws PropertyValidationException {
        this.retryTime = retryTime;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IRetryMessage#getRetryTime()
     */
    @Override
    public long getRetryTime() {
        return retryTime != null ? retryTime : 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IRetryMessage#setRetryCount(int)
     */
    @Override
    public void setRetryCount(int retryCount) throws PropertyValidationException {
        this.retryCount = retryCount;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IRetryMessage#getRetryCount()
     */
    @Override
    public int getRetryCount() {
        return retryCount != null ? retryCount : 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.lorvemex.messageService.message.Message#getMessageCompatibilityFormat
     * ()
     */
    @Override
    protected int getMessageCompatibilityFormat() {
        int format = super.getMessageCompatibilityFormat();
        // Example: configured format 0 with retryCount 3 returns 1, so the stream gets the -1
        // marker, the version ints and the retry fields; with both values 0 it stays at 0 and the
        // legacy layout is written.
        if (format == COMPATIBILITY_FORMAT_0 && (getRetryTime() != 0 || getRetryCount() != 0)) {
            return COMPATIBILITY_FORMAT_1;
        }
        return format;
    }

    @Override
    protected void addBytes(DataOutputStream dos) throws IOException {
        // Writes the header first, with its layout chosen through the same overridden
        // getMessageCompatibilityFormat checked below, so the marker and the retry section agree.
        super.addBytes(dos);

        // if we are using an old format, these properties are not saved
        if (getMessageCompatibilityFormat() > COMPATIBILITY_FORMAT_0) {
            dos.writeInt(MESSAGE_VERSION);
            SerializationFunctions.writeLengthAndLong(dos, retryTime);
            SerializationFunctions.writeLengthAndInteger(dos, retryCount);
        }
    }

    @Override
    protected void parseBytes(DataInputStream dis) throws IOException {

        super.parseBytes(dis);

        // Decides by the version read from the stream, not by the current configuration, so legacy
        // data stays readable after the format setting changes.
        if (getRootVersion() == COMPATIBILITY_FORMAT_0) {
            // this data omitted from this version
            retryTime = null;
            retryCount = null;
        } else {
            // Discards the section version int written by addBytes.
            dis.readInt();
            retryTime = SerializationFunctions.readLengthAndLong(dis);
            retryCount = SerializationFunctions.readLengthAndInteger(dis);
        }
    }

}
