package com.lorvemex.core.signOn;

import com.lorvemex.core.utilities.PropertyRegistry;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in (host) for the framework's sign-in service as an SFTP endpoint's credentials provider:
 * answers a {@link UserPasswordPrincipal} from the settings "credentials.&lt;credentialsId&gt;.&lt;name&gt;",
 * names user, password and the credential properties sftpHost, sftpPort, sftpQueueDirectory,
 * strictHostKeyCheck, knownHostsFile (unset ones are left out).
 */
public class SettingsCredentialsProvider implements ICredentialsProvider {

    private static final String[] PROPERTIES = {"sftpHost", "sftpPort", "sftpQueueDirectory", "strictHostKeyCheck", "knownHostsFile"};

    @Override
    public IUserPrincipal getCredentials(Map<String, Object> parameters) {
        String prefix = "credentials." + parameters.get("credentialsId") + ".";
        Map<String, String> properties = new HashMap<>();
        for (String name : PROPERTIES) {
            String value = PropertyRegistry.getCoreConfigs().getProperty(prefix + name);
            if (value != null) {
                properties.put(name, value);
            }
        }
        return new UserPasswordPrincipal(PropertyRegistry.getCoreConfigs().getProperty(prefix + "user"),
                PropertyRegistry.getCoreConfigs().getProperty(prefix + "password"), properties);
    }
}
