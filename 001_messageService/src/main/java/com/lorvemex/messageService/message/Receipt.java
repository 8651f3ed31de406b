/*
 * A message that acknowledges another message by carrying its id, appending that id to the common
 * header in the byte form. When initialise copies from another receipt, it takes the acknowledged
 * id and destination on top of the header fields that Message copies.
 */
package com.lorvemex.messageService.message;

import com.lorvemex.core.entities.PropertyValidationException;
import com.lorvemex.core.utilities.Logger;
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
 * Implementation of {@link IReceipt}.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Receipt", namespace = "http://www.vendor.example/core", propOrder = { "ackedMessageId" })
@XmlRootElement(name = "receipt", namespace = "http://www.vendor.example/core")
public class Receipt extends Message implements IReceipt<IMessageKey> {

    private static final Logger LOGGER = Logger.getLogger(Receipt.class);

    private static final long serialVersionUID = 1L;

    public static final String ENTITY_NAME = "receipt";
    public static final QName ENTITY_QNAME = new QName("http://www.vendor.example/core", ENTITY_NAME, "core");
    public static final int MAX_ACKED_MESSAGE_ID_LENGTH = 100;

    // Null until set or read; getAckedMessageId reports -1 for it, unlike the 0 default that
    // Message gives its own id.
    private Long ackedMessageId = null;

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessage#initialise(com.lorvemex.messageService.message
     * .IMessage)
     */
    @Override
    public void initialise(IMessage<IMessageKey> otherMessage) {

        super.initialise(otherMessage);

        // Only another receipt supplies the acknowledged id and destination; any other message
        // leaves both as they were.
        if (otherMessage instanceof IReceipt) {
            IReceipt<?> otherReceipt = (IReceipt<?>) otherMessage;

            ackedMessageId = otherReceipt.getAckedMessageId();
            try {
                // Goes through the validated setter; if the destination fails validation, the
                // exception is logged under code 1000 and dropped, while the acknowledged id
                // copied above is kept.
                setDestination(otherReceipt.getDestination());
            } catch (PropertyValidationException e) {
                LOGGER.log(1000, "Failed to initialise message", e);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IReceipt#getAckedMessageId()
     */
    @Override
    public long getAckedMessageId() {
        return ackedMessageId != null ? ackedMessageId : -1;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IReceipt#setAckedMessageId(long)
     */
    @Override
    public void setAckedMessageId(long ackedMessageId) throws PropertyValidationException {
        this.ackedMessageId = ackedMessageId;
    }

    @Override
    public QName getEntityQName() {
        return ENTITY_QNAME;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.Message#addBytes(java.io.DataOutputStream)
     */
    @Override
    protected void addBytes(DataOutputStream dos) throws IOException {
        // Written after the whole header, so parseBytes must call super first to stay aligned;
        // unlike RetryMessage, no section version int precedes it in either format.
        super.addBytes(dos);
        SerializationFunctions.writeLengthAndLong(dos, ackedMessageId);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.Message#parseBytes(java.io.DataInputStream)
     */
    @Override
    protected void parseBytes(DataInputStream dis) throws IOException {
        super.parseBytes(dis);
        // Read at the same position in both layouts, since it is written regardless of the
        // compatibility format.
        ackedMessageId = SerializationFunctions.readLengthAndLong(dis);
    }
}
