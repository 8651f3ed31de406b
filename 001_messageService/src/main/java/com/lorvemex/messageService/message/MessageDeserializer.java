package com.lorvemex.messageService.message;

import com.lorvemex.core.utilities.SerializationFunctions;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reverses MessageSerializer, creating the concrete message type from the type name in the header.
 */
public class MessageDeserializer {

    /**
     * Parse a stream of bytes to create a message. The stream of bytes must have been created via
     * {@link MessageSerializer#getBytes(IMessage)}.
     * 
     * @param bytes
     * @return the parsed message
     * @throws IOException
     */
    public IMessage parseBytes(byte[] bytes) throws IOException {

        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bis);

        IMessage message = null;

        // The overall length is consumed only to move past it; the bytes are read straight from
        // the stream.
        @SuppressWarnings("unused")
        int messageLength = dis.readInt(); // unused
        String type = SerializationFunctions.readLengthAndString(dis);

        if (type.equals(TextMessage.ENTITY_NAME)) {
            message = new TextMessage();
        } else if (type.equals(Receipt.ENTITY_NAME)) {
            message = new Receipt();
        } else if (type.equals("dataMessage")) {
            message = new DataMessage();
        } else if (type.equals("zippedText")) {
            message = new ZippedTextMessage();
        }

        // A type name not listed above leaves message null, so this call then fails with a
        // NullPointerException.
        message.readBytes(dis);

        return message;
    }

}
