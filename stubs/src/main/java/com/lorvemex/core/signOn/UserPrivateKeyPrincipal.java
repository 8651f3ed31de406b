package com.lorvemex.core.signOn;

import java.util.Map;

/**
 * Stand-in (host) for the framework's private-key principal: the key, its passphrase (the "random
 * password", never null) and the credential properties (e.g. "sftpHost"). Nothing here makes one; a
 * host's credentials provider would answer a subclass.
 */
public abstract class UserPrivateKeyPrincipal implements IUserPrincipal {

    public abstract byte[] getPrivateKey();

    public abstract String getRandomPassword();

    public abstract Map<String, String> getCredentialProperties();
}
