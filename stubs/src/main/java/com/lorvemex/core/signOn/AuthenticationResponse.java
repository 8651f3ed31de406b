package com.lorvemex.core.signOn;

/** Stand-in (host) for the framework's authentication response: the result of a sign-on. */
public class AuthenticationResponse {

    public enum AuthenticationResult { SUCCESS, FAILED }

    private final AuthenticationResult result;

    public AuthenticationResponse(AuthenticationResult result) {
        this.result = result;
    }

    public AuthenticationResult getResult() {
        return result;
    }
}
