package com.lorvemex.core.signOn;

import java.util.Map;

/**
 * Stand-in (host) for the framework's credentials provider, named by class in an SFTP endpoint:
 * gives the principal for the parameters ("credentialsId", "locationId", "privateKeyType").
 */
public interface ICredentialsProvider {

    IUserPrincipal getCredentials(Map<String, Object> parameters);
}
