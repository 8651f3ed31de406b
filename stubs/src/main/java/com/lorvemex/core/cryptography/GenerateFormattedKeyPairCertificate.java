package com.lorvemex.core.cryptography;

/** Stand-in (host) for the framework's key pair generator: only its private key format names are used. */
public class GenerateFormattedKeyPairCertificate {

    public enum PrivateKeyType { SSH2_PRIVATE_KEY }

    private GenerateFormattedKeyPairCertificate() {
    }
}
