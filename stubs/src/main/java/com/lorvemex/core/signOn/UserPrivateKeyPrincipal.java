package com.lorvemex.core.signOn;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in (host) for the framework's private-key principal: the key, its passphrase (the "random
 * password", never null) and the credential properties (e.g. "sftpHost").
 */
public class UserPrivateKeyPrincipal implements IUserPrincipal {

    private final String userId;
    private final byte[] privateKey;
    private final String randomPassword;
    private final Map<String, String> credentialProperties;

    public UserPrivateKeyPrincipal(String userId, byte[] privateKey, String randomPassword,
            Map<String, String> credentialProperties) {
        this.userId = userId;
        this.privateKey = privateKey;
        this.randomPassword = randomPassword == null ? "" : randomPassword;
        this.credentialProperties = credentialProperties == null ? new HashMap<>() : credentialProperties;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public byte[] getPrivateKey() {
        return privateKey;
    }

    public String getRandomPassword() {
        return randomPassword;
    }

    public Map<String, String> getCredentialProperties() {
        return credentialProperties;
    }
}
