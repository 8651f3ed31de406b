package com.lorvemex.core.cryptography;

import com.lorvemex.core.utilities.PropertyRegistry;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in (host) for the framework's cryptography helpers, over the JDK.
 * <ul>
 * <li>System key: the setting {@value #SYSTEM_KEY_SETTING}, a Base64 AES key (16, 24 or 32 bytes);
 * data encrypted with it is the 16-byte IV followed by the AES/CBC/PKCS5Padding cipher text.</li>
 * <li>Password digest: {@code base64(salt) + ":" + base64(SHA-256(salt bytes, then password UTF-8))}.</li>
 * </ul>
 */
public class BaseCryptographyUtils {

    public static final String SYSTEM_KEY_SETTING = "Cryptography.SystemKey";

    private static final int IV_LENGTH = 16;

    private BaseCryptographyUtils() {
    }

    public static byte[] decryptUsingSystemKey(byte[] data) throws CryptographyException {
        String key = PropertyRegistry.getCoreConfigs().getProperty(SYSTEM_KEY_SETTING);
        if (key == null || key.trim().isEmpty()) {
            throw new CryptographyException("No system key configured (" + SYSTEM_KEY_SETTING + ")");
        }
        if (data == null || data.length <= IV_LENGTH) {
            throw new CryptographyException("Encrypted data too short");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(key.trim()), "AES"),
                    new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptographyException("Could not decrypt with the system key", e);
        }
    }

    /**
     * Digests the password with the salt held in the stored digest, so the result equals the stored
     * digest exactly when the password is the one it was made from.
     */
    public static String createPasswordDigest(String password, String storedDigest) throws CryptographyException {
        int separator = storedDigest == null ? -1 : storedDigest.indexOf(':');
        if (password == null || separator < 0) {
            throw new CryptographyException("No password or malformed stored digest");
        }
        try {
            String salt = storedDigest.substring(0, separator);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(Base64.getDecoder().decode(salt));
            byte[] hash = digest.digest(password.getBytes(StandardCharsets.UTF_8));
            return salt + ":" + Base64.getEncoder().encodeToString(hash);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptographyException("Could not digest the password", e);
        }
    }
}
