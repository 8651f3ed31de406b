package com.lorvemex.core.signOn;

import java.util.HashMap;
import java.util.Map;

/** Stand-in (host) for the framework's user/password principal and its credential properties (e.g. "sftpHost"). */
public class UserPasswordPrincipal implements IUserPasswordPrincipal {

    private final String userId;
    private final String password;
    private final Map<String, String> credentialProperties;

    public UserPasswordPrincipal(String userId, String password, Map<String, String> credentialProperties) {
        this.userId = userId;
        this.password = password;
        this.credentialProperties = credentialProperties == null ? new HashMap<>() : credentialProperties;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getPassword() {
        return password;
    }

    public Map<String, String> getCredentialProperties() {
        return credentialProperties;
    }
}
