package com.lorvemex.messageService.HTTP;

import com.lorvemex.core.cryptography.BaseCryptographyUtils;
import com.lorvemex.core.cryptography.CryptographyException;
import com.lorvemex.core.database.NoSuchRecordException;
import com.lorvemex.core.signOn.AuthenticationResponse;
import com.lorvemex.core.signOn.IUserAuthenticator;
import com.lorvemex.core.utilities.Base64;
import com.lorvemex.core.utilities.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

/**
 * HTTPMessageAuthenticator implements the authentication logic for MessageService Provider HTTP API
 */
public class HTTPMessageAuthenticator {

    private static final Logger logger = Logger.getLogger(HTTPMessageAuthenticator.class);
    private static final String AUTHENTICATOR_CLASS = "com.lorvemex.mfc.signOn.UserAuthService";
    private IUserAuthenticator authenticator;

    public static final String AUTHENTICATION_TYPE_NONE = "NONE";
    public static final String AUTHENTICATION_TYPE_HTTP_BASIC = "HTTP_BASIC";

    /**
     * Creates authenticator object by loading UserAuthService from MFC.
     */
    public HTTPMessageAuthenticator() {
        try {
            // The class is loaded by name at runtime, so this constructor fails with
            // IllegalStateException when it is not on the class path.
            Class<?> delegatorClass = HTTPMessageAuthenticator.class.getClassLoader().loadClass(AUTHENTICATOR_CLASS);
            authenticator = (IUserAuthenticator) delegatorClass.newInstance();
        }
        catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
            logger.log(1000, "UserAuthService object instantiation failed", e);
            throw new IllegalStateException(e);
        }
    }

    /**
     * Authenticates the service query request.
     * Uses the Authorization header to extract the user name and password data.
     * 
     * @param request servlet request that contains Authorization header
     * @return true if the request is authenticated, false otherwise.
     */
    public boolean authenticate(HttpServletRequest request) {
        //authenticate the users
        boolean authenticated = false;
        // Expected form is "Basic <base64 user:password>" or "EncryptedBasic <base64
        // user:encrypted>", where the encrypted password is itself Base64.
        String authHeader = request.getHeader("Authorization");
        
        try{
            if (authHeader != null) {
                StringTokenizer st = new StringTokenizer(authHeader);
                if (st.hasMoreTokens()) {
                    String authType = st.nextToken();
                    if ("EncryptedBasic".equals(authType) || "Basic".equals(authType)) {
                        authenticated = authenticateBasic(st, "EncryptedBasic".equals(authType));
                    }
                    else {
                        logger.log(300, "Unsupported authentication type :" + authType);
                    }
                }
                else {
                    logger.log(300, "Invalid authentication header: " + authHeader);
                }
            }
            else {
                logger.log(300, "Authentication header is empty");
            }
        }
        catch(NoSuchRecordException | CryptographyException | IOException e){
            logger.log(300, "Authentication failed", e);
        }
        return authenticated;
    }

    /**
     * parses the stringTokenizer which is the AUTH token parsed from a HTTP header.
     * 
     * @param st string tokenizer for the authenticated HTTP request
     * @param isEncrypted boolean value stating whether the value is encrypted 
     * @return true if the user is authenticated, false otherwise
     * @throws IOException
     * @throws CryptographyException
     * @throws NoSuchRecordException
     */
    private boolean authenticateBasic(StringTokenizer st, boolean isEncrypted) throws IOException, CryptographyException, NoSuchRecordException {

        boolean isAuthenticated = false;
        String userId = null;
        String password = null;

        // A header with a scheme but no credentials token is refused.
        if (!st.hasMoreTokens()) {
            return false;
        }
        String credentials = new String(Base64.decode(st.nextToken()), StandardCharsets.UTF_8);
        int credentialSeparatorIndex = credentials.indexOf(':');
        if (credentialSeparatorIndex != -1) {
            // Exactly one colon with text on both sides is required, so passwords containing ':'
            // are rejected; split drops trailing empty parts, so "user:" also fails here.
            if(credentials.split(":").length !=2){
                return false;
            }
            userId = credentials.split(":")[0].trim();
            password = credentials.split(":")[1].trim();
            if (isEncrypted) {
                byte[] output = BaseCryptographyUtils.decryptUsingSystemKey(Base64.decode(password));
                password = new String(output);
            }
            // The supplied password is digested against the user's stored digest so the two can be
            // compared by authenticateUser.
            String passwordDigest = BaseCryptographyUtils.createPasswordDigest(password, authenticator.getUserPasswordDigest(userId));
            AuthenticationResponse response = authenticator.authenticateUser(userId, passwordDigest);
            isAuthenticated = response.getResult().equals(AuthenticationResponse.AuthenticationResult.SUCCESS);
        }
        return isAuthenticated;
    }
}
