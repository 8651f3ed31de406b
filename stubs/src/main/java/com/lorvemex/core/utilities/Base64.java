package com.lorvemex.core.utilities;

import java.io.IOException;

/** Stand-in for the framework's Base64 helper: decoding over java.util.Base64 (MIME-tolerant). */
public class Base64 {

    private Base64() {
    }

    public static byte[] decode(String text) throws IOException {
        try {
            return java.util.Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid Base64 text", e);
        }
    }
}
