/*
 * A retry-capable message carrying a text body, written after the retry section and, in the
 * versioned layout, preceded by its own version int. A versioned stream thus reads: -1 and the
 * header version, the header fields, the retry version and fields, this section's version, then
 * the text.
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
 * implementation of {@link ITextMessage}
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TextMessage", namespace = "http://www.vendor.example/core", propOrder = { "text" })
@XmlRootElement(name = "textMessage", namespace = "http://www.vendor.example/core")
public class TextMessage extends RetryMessage implements ITextMessage<IMessageKey> {

    private static final long serialVersionUID = 1L;

    public static final String ENTITY_NAME = "textMessage";
    public static final QName ENTITY_QNAME = new QName("http://www.vendor.example/core", ENTITY_NAME, "core");

    // Written before the text only when the format is above 0; parseBytes reads and discards it.
    private static final int MESSAGE_VERSION = 1;

    private String text = null;

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.IMessage#initialise(com.lorvemex.messageService.
     * message.IMessage)
     */
    @Override
    public void initialise(IMessage<IMessageKey> otherMessage) {
        super.initialise(otherMessage);

        // Text is copied only from another text message; retry and header fields are handled by
        // the super calls.
        if (otherMessage instanceof ITextMessage) {
            text = ((ITextMessage) otherMessage).getText();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.ITextMessage#setText(java.lang.String)
     */
    @Override
    public void setText(String text) throws PropertyValidationException {
        this.text = text;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lorvemex.messageService.message.ITextMessage#getText()
     */
    @Override
    public String getText() {
        return text;
    }

    protected void addBytes(DataOutputStream dos) throws IOException {
        super.addBytes(dos);
        // Uses the format inherited from RetryMessage, so a text message with retry data gets this
        // version int even under configured format 0.
        if (getMessageCompatibilityFormat() > COMPATIBILITY_FORMAT_0) {
            dos.writeInt(MESSAGE_VERSION);
        }
        SerializationFunctions.writeLengthAndString(dos, text);
    }

    protected void parseBytes(DataInputStream dis) throws IOException {

        super.parseBytes(dis);
        // Keyed on the stream's root version, matching the writer's choice of whether to write the
        // version int.
        if (getRootVersion() != COMPATIBILITY_FORMAT_0) {
            dis.readInt(); // version
        }
        text = SerializationFunctions.readLengthAndString(dis);
    }

    @Override
    public QName getEntityQName() {
        return ENTITY_QNAME;
    }
}
