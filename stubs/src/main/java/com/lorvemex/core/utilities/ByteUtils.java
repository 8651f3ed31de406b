package com.lorvemex.core.utilities;

import java.nio.ByteBuffer;

/** Stand-in for the framework's ByteUtils: a long as 8 big-endian bytes, and back. */
public class ByteUtils {

    private ByteUtils() {
    }

    public static byte[] longToByteArray(long value) {
        return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
    }

    /** Reads the first 8 bytes of the array. */
    public static long byteArrayToLong(byte[] bytes) {
        return ByteBuffer.wrap(bytes, 0, Long.BYTES).getLong();
    }
}
