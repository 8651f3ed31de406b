package com.lorvemex.mfc.signOn;

import com.lorvemex.core.database.NoSuchRecordException;
import com.lorvemex.core.signOn.AuthenticationResponse;
import com.lorvemex.core.signOn.IUserAuthenticator;
import com.lorvemex.core.utilities.PropertyRegistry;

/**
 * Stand-in (host) for the sign-on module's user authentication service: the user table is the
 * settings {@code UserAuthService.User.<userId>}, each holding the user's password digest in the
 * form made by BaseCryptographyUtils.createPasswordDigest.
 */
public class UserAuthService implements IUserAuthenticator {

    public static final String USER_SETTING_PREFIX = "UserAuthService.User.";

    public UserAuthService() {
    }

    @Override
    public String getUserPasswordDigest(String userId) throws NoSuchRecordException {
        String digest = userId == null ? null : PropertyRegistry.getCoreConfigs().getProperty(USER_SETTING_PREFIX + userId);
        if (digest == null) {
            throw new NoSuchRecordException("Unknown user " + userId);
        }
        return digest;
    }

    @Override
    public AuthenticationResponse authenticateUser(String userId, String passwordDigest) throws NoSuchRecordException {
        boolean matches = getUserPasswordDigest(userId).equals(passwordDigest);
        return new AuthenticationResponse(matches ? AuthenticationResponse.AuthenticationResult.SUCCESS
                : AuthenticationResponse.AuthenticationResult.FAILED);
    }
}
