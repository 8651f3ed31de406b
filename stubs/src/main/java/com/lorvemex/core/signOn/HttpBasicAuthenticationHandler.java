package com.lorvemex.core.signOn;

import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the framework's HTTP basic authentication handler: makes HttpRequestResponse send
 * {@code Authorization: Basic base64(user:password)} for the principal.
 */
public class HttpBasicAuthenticationHandler {

    private IUserPasswordPrincipal principal;

    public HttpBasicAuthenticationHandler() {
    }

    public void setUserPasswordPrincipal(IUserPasswordPrincipal principal) {
        this.principal = principal;
    }

    /** Adds the Authorization header to the request; nothing without a principal. */
    public void authenticate(HttpURLConnection connection) {
        if (principal != null) {
            String credentials = principal.getUserId() + ":" + (principal.getPassword() == null ? "" : principal.getPassword());
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
    }
}
