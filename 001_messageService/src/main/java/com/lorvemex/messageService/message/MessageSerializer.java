package com.lorvemex.messageService.message;

import com.lorvemex.core.utilities.SerializationFunctions;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A message serializer
 */
public class MessageSerializer {

    /**
     * Convert a message to a byte stream with a header holding its length and its type.
     * 
     * @param message
     * @return the serialized message
     * @throws IOException
     */
    public byte[] getBytes(IMessage message) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);

        // The type name written first must be one that MessageDeserializer recognises, or parsing
        // fails on the receiving side.
        SerializationFunctions.writeLengthAndString(dos, message.getEntityQName().getLocalPart());
        message.writeBytes(dos);
        byte[] bytes = bos.toByteArray();

        ByteArrayOutputStream result = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(result);
        // The length prefix counts the type header plus the body, but not these 4 bytes
        // themselves. For example, a 50-byte body gives 54 bytes in total.
        out.writeInt(bytes.length);
        out.write(bytes);

        return result.toByteArray();
    }

}
