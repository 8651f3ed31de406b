package com.lorvemex.core.signOn;

import com.lorvemex.core.database.NoSuchRecordException;

/** Stand-in (host) for the framework's user authenticator: stored password digests and their check. */
public interface IUserAuthenticator {

    /** The user's stored password digest; an unknown user throws NoSuchRecordException. */
    String getUserPasswordDigest(String userId) throws NoSuchRecordException;

    /** SUCCESS when the digest equals the user's stored one. */
    AuthenticationResponse authenticateUser(String userId, String passwordDigest) throws NoSuchRecordException;
}
