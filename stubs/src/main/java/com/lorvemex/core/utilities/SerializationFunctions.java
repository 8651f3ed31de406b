package com.lorvemex.core.utilities;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the framework's binary field helpers: each value is an int32 length then the value
 * (Long 8 + int64, Integer 4 + int32, String UTF-8 bytes, raw bytes); null is written as length 0 and a
 * length of 0 reads back as null.
 */
public final class SerializationFunctions {

    private SerializationFunctions() {
    }

    public static void writeLengthAndString(DataOutputStream dos, String value) throws IOException {
        writeLengthAndBytes(dos, value == null ? null : value.getBytes(StandardCharsets.UTF_8));
    }

    public static String readLengthAndString(DataInputStream dis) throws IOException {
        byte[] bytes = readLengthAndBytes(dis);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    public static void writeLengthAndLong(DataOutputStream dos, Long value) throws IOException {
        if (value == null) {
            dos.writeInt(0);
        } else {
            dos.writeInt(8);
            dos.writeLong(value);
        }
    }

    public static Long readLengthAndLong(DataInputStream dis) throws IOException {
        int length = readLength(dis);
        if (length == 0) {
            return null;
        }
        if (length != 8) {
            throw new IOException("Invalid long length: " + length);
        }
        return dis.readLong();
    }

    public static void writeLengthAndInteger(DataOutputStream dos, Integer value) throws IOException {
        if (value == null) {
            dos.writeInt(0);
        } else {
            dos.writeInt(4);
            dos.writeInt(value);
        }
    }

    public static Integer readLengthAndInteger(DataInputStream dis) throws IOException {
        int length = readLength(dis);
        if (length == 0) {
            return null;
        }
        if (length != 4) {
            throw new IOException("Invalid integer length: " + length);
        }
        return dis.readInt();
    }

    public static void writeLengthAndBytes(DataOutputStream dos, byte[] value) throws IOException {
        if (value == null) {
            dos.writeInt(0);
        } else {
            dos.writeInt(value.length);
            dos.write(value);
        }
    }

    public static byte[] readLengthAndBytes(DataInputStream dis) throws IOException {
        int length = readLength(dis);
        if (length == 0) {
            return null;
        }
        byte[] bytes = new byte[length];
        dis.readFully(bytes);
        return bytes;
    }

    private static int readLength(DataInputStream dis) throws IOException {
        int length = dis.readInt();
        if (length < 0) {
            throw new IOException("Invalid length: " + length);
        }
        return length;
    }
}
