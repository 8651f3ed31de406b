/*
 * Opens and holds a JSch SSH session for an SFTP-backed message connection. open() copies the
 * endpoint reference's properties and instantiates the class named by sftp.credentialsProvider to
 * fetch credentials for sftp.credentialsId and sftp.locationId. It then reads host, port, queue
 * directory and host-key settings from the credential properties and connects. Password and
 * private-key principals are the two accepted credential kinds, and a failure in the connect steps
 * disconnects a partial session and is rethrown as a MessagingException. Sessions from
 * createSession and getSession wrap this connection, so they rely on open() having set the JSch
 * session and remote queue directory; close() disconnects it.
 */
package com.lorvemex.messageService.sftp;

import com.lorvemex.core.cryptography.GenerateFormattedKeyPairCertificate;
import com.lorvemex.core.processConnections.IQueueProviderEndpointReference;
import com.lorvemex.core.queues.QueueException;
import com.lorvemex.core.signOn.ICredentialsProvider;
import com.lorvemex.core.signOn.IUserPrincipal;
import com.lorvemex.core.signOn.UserPasswordPrincipal;
import com.lorvemex.core.signOn.UserPrivateKeyPrincipal;
import com.lorvemex.core.utilities.ClassFactory;
import com.lorvemex.core.utilities.Logger;
import com.lorvemex.messageService.AcknowledgementMethod;
import com.lorvemex.messageService.BaseMessageServiceConnection;
import com.lorvemex.messageService.IMessageServiceSession;
import com.lorvemex.messageService.MessagingException;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

public class SFTPMessageServiceConnection extends BaseMessageServiceConnection implements ISFTPMessageServiceConnection
{
    /**
     * Endpoint property whose value is passed as credentialsId to the credentials provider; open()
     * throws when it is absent.
     */
    private static final String CREDENTIALS_ID = "sftp.credentialsId";

    /**
     * Endpoint property holding the class name that loadSFTPAccountCredentials instantiates
     * through ClassFactory.
     */
    private static final String CREDENTIALS_PROVIDER = "sftp.credentialsProvider";

    /**
     * Endpoint property for the credentials location; DEFAULT_LOCATIONID is passed when it is
     * absent.
     */
    private static final String LOCATION_ID = "sftp.locationId";

    private static final String DEFAULT_LOCATIONID = "";

    /**
     * Queue directory kept when the credential properties give no non-empty sftpQueueDirectory.
     */
    private static final String DEFAULT_QUEUEDIR = "/";

    /**
     * JSch config key that open() sets to yes or no.
     */
    private static final String STRICT_HOST_KEY_CHECK = "StrictHostKeyChecking";

    /**
     * Null until open() reaches ssh.getSession; close() and the error path both check for null
     * before disconnecting.
     */
    private Session session;
    private String remoteQueueDirectory = DEFAULT_QUEUEDIR;
    /**
     * Set near the start of open() and read by loadSFTPAccountCredentials, so the credential
     * lookup must come after that assignment.
     */
    private String credentialProvider;
    private static Logger log = Logger.getLogger(SFTPMessageServiceConnection.class.getName());

    public SFTPMessageServiceConnection(String clientId, IQueueProviderEndpointReference reference)
    {
        super(clientId, reference);
    }

    /**
     * Process raw data structure holding queue provider properties and create an open SFTP queue provider session.
     *
     * @throws QueueException if invalid connection properties are found or the connection fails.
     */
    @Override
    public void open() throws QueueException
    {
        // Hashtable rejects null values, so a property whose value is null makes put throw
        // NullPointerException before the try block is entered.
        Hashtable<String, String> properties = new Hashtable<>();

        for (String name : getEndpointReference().getPropertyNames())
        {
            log.log(300, "Using SFTP Property " + name + "=" + getEndpointReference().getProperty(name));
            properties.put(name, getEndpointReference().getProperty(name));
        }

        Properties config = new Properties();

        // Read before the try so that loadSFTPAccountCredentials can instantiate the provider
        // class named here.
        credentialProvider = properties.get(CREDENTIALS_PROVIDER);

        try
        {

            if (properties.get(CREDENTIALS_ID) != null)
            {
                IUserPrincipal sftpAccountCredentials = loadSFTPAccountCredentials(properties.get(CREDENTIALS_ID), properties.get(LOCATION_ID) != null ? properties.get(LOCATION_ID) : DEFAULT_LOCATIONID);
                Map<String, String> credentialProperties = null;
                boolean keyBasedAuthentication = false;
                String userId = sftpAccountCredentials.getUserId();
                String password = null;
                byte[] privateKey = null;
                String randomPassword = null;

                // Password principals authenticate with a password; private-key principals supply
                // key bytes and a passphrase for a JSch identity.
                if (sftpAccountCredentials instanceof UserPasswordPrincipal)
                {
                    UserPasswordPrincipal userPasswordPropertiesPrincipal = (UserPasswordPrincipal) sftpAccountCredentials;
                    credentialProperties = userPasswordPropertiesPrincipal.getCredentialProperties();
                    password = userPasswordPropertiesPrincipal.getPassword();
                }
                else if (sftpAccountCredentials instanceof UserPrivateKeyPrincipal)
                {
                    UserPrivateKeyPrincipal userPrivateKeyPropertiesPrincipal = (UserPrivateKeyPrincipal) sftpAccountCredentials;
                    credentialProperties = userPrivateKeyPropertiesPrincipal.getCredentialProperties();
                    privateKey = userPrivateKeyPropertiesPrincipal.getPrivateKey();
                    randomPassword = userPrivateKeyPropertiesPrincipal.getRandomPassword();
                    keyBasedAuthentication = true;
                }
                else
                {
                    // Any other principal type ends here; the catch block below turns this
                    // QueueException into a MessagingException.
                    log.log(1000, "Valid connection credentials are not found to create SFTP connection");
                    throw new QueueException();
                }

                // Lookup default queue directory. . .
                if (credentialProperties.get("sftpQueueDirectory") != null && !credentialProperties.get("sftpQueueDirectory").isEmpty())
                {
                    // Example: sftpQueueDirectory=/inbox replaces the default /, while an empty or
                    // missing value keeps /.
                    remoteQueueDirectory = credentialProperties.get("sftpQueueDirectory");
                }
                JSch ssh = new JSch();
                // The host key is checked against the known hosts file unless the check is turned off.
                if ((credentialProperties.get("strictHostKeyCheck") == null) || credentialProperties.get("strictHostKeyCheck").isEmpty() || Boolean.valueOf(credentialProperties.get("strictHostKeyCheck")))
                {
                    // Checking stays on when strictHostKeyCheck is missing, empty or parses as
                    // true in any letter case.
                    config.put(STRICT_HOST_KEY_CHECK, "yes");
                    // The known hosts file is loaded only when checking is on.
                    ssh.setKnownHosts(credentialProperties.get("knownHostsFile"));
                }
                else
                {
                    // Reached for any non-empty value other than true, e.g. "no" or "0", since
                    // Boolean.valueOf returns false for them.
                    config.put(STRICT_HOST_KEY_CHECK, "no");
                }
                // sftpPort must be a decimal integer string; a missing or malformed value throws
                // NumberFormatException, which the catch below reports as a connection failure.
                session = ssh.getSession(userId, credentialProperties.get("sftpHost"), Integer.parseInt(credentialProperties.get("sftpPort")));
                // Config has to be applied before connect() for the host-key setting to take
                // effect.
                session.setConfig(config);
                // A daemon thread keeps the session's reader thread from holding the JVM open.
                session.setDaemonThread(true);
                if (keyBasedAuthentication)
                {
                    // The identity is added to the JSch instance rather than the session, but
                    // before connect() so authentication can use it; randomPassword serves as the
                    // key passphrase.
                    ssh.addIdentity(userId, privateKey, null, randomPassword.getBytes());
                }
                else
                {
                    session.setPassword(password);
                }
                // Blocks until the SSH handshake and authentication finish or fail.
                session.connect();
            }
            else
            {
                // Without sftp.credentialsId no connection is attempted.
                throw new QueueException();

            }
        }
        catch (Exception ex)
        {
            // session can be set yet unconnected when the failure came after getSession, so only a
            // connected session is disconnected.
            if (session != null)
            {
                if (session.isConnected())
                {

                    session.disconnect();
                }

            }
            // Each exception from the try, including the QueueExceptions thrown above, leaves
            // open() as this MessagingException.
            throw new MessagingException(ex, MessagingException.FAILED_TO_CONNECT_TO_SERVICE_PROVIDER, "Failed to connect to the SFTP server");
        }
        // The base open runs only after the SSH session is connected.
        super.open();
    }

    @Override
    public void close() throws QueueException
    {
        // Handles close() after a failed or missing open(), since session is then null or not
        // connected.
        if (session != null)
        {
            if (session.isConnected())
            {
                session.disconnect();
            }
        }
        // The SSH session is disconnected before the base close runs.
        super.close();
    }

    @Override
    protected IMessageServiceSession createSession() throws QueueException
    {
        // createSession always uses AUTO_ACKNOWLEDGE, while getSession passes the caller's choice;
        // both build a new session object on every call.
        return new SFTPMessageServiceSession(this, AcknowledgementMethod.AUTO_ACKNOWLEDGE);
    }

    @Override
    public IMessageServiceSession getSession(AcknowledgementMethod acknowledgementMethod) throws MessagingException
    {
        return new SFTPMessageServiceSession(this, acknowledgementMethod);
    }

    /**
     * Return the raw session.
     *
     * @return the session
     */
    @Override
    public Session getSFTPSession()
    {
        // Null before open() reaches ssh.getSession.
        return session;
    }

    @Override
    public String getRemoteQueueDirectory()
    {
        return remoteQueueDirectory;
    }

    @Override
    public String toString()
    {
        return "SFTP Message Service Connection";
    }

    /**
     * Builds a parameter map with credentialsId, locationId and an SSH2 private key type, and
     * wraps any failure, including a bad provider class name, in a QueueException.
     */
    private IUserPrincipal loadSFTPAccountCredentials(String credentialsId, String locationId) throws QueueException
    {
        try
        {
            ICredentialsProvider sftpCredentialsRetriever = (ICredentialsProvider) ClassFactory.createInstance(credentialProvider);
            Map<String, Object> credentialParams = new HashMap<>();
            credentialParams.put("credentialsId", credentialsId);
            credentialParams.put("locationId", locationId);
            credentialParams.put("privateKeyType", GenerateFormattedKeyPairCertificate.PrivateKeyType.SSH2_PRIVATE_KEY);
            return sftpCredentialsRetriever.getCredentials(credentialParams);
        }
        catch (Exception e)
        {
            throw new QueueException(e);
        }
    }
}
