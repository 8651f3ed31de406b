package com.lorvemex.core.net;

import com.lorvemex.core.signOn.HttpBasicAuthenticationHandler;
import com.lorvemex.core.utilities.PropertyRegistry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Stand-in for the framework's HTTP request/response helper over HttpURLConnection: one POST,
 * returning the body of a 2xx answer; any other status throws HttpRequestResponseException with the
 * status and the Retry-After wait (seconds in the header, milliseconds in the exception).
 * Timeouts come from the settings HttpRequestResponse.ConnectTimeoutMillis / ReadTimeoutMillis.
 */
public class HttpRequestResponse {

    private HttpBasicAuthenticationHandler authenticationHandler;

    public HttpRequestResponse() {
    }

    public void setHttpAuthenticationHandler(HttpBasicAuthenticationHandler handler) {
        this.authenticationHandler = handler;
    }

    /**
     * POSTs the body to the URL, as application/octet-stream when {@code binary}, else as XML text.
     */
    public byte[] doPost(String url, byte[] body, boolean binary) throws HttpRequestResponseException, IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setConnectTimeout(PropertyRegistry.getCoreConfigs().getIntProperty("HttpRequestResponse.ConnectTimeoutMillis", 30000));
            connection.setReadTimeout(PropertyRegistry.getCoreConfigs().getIntProperty("HttpRequestResponse.ReadTimeoutMillis", 60000));
            connection.setRequestProperty("Content-Type", binary ? "application/octet-stream" : "text/xml; charset=UTF-8");
            if (authenticationHandler != null) {
                authenticationHandler.authenticate(connection);
            }
            byte[] content = body == null ? new byte[0] : body;
            connection.setFixedLengthStreamingMode(content.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(content);
            }

            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                readFully(connection.getErrorStream());
                throw new HttpRequestResponseException(status, "HTTP " + status + " from " + url,
                        retryAfterMillis(connection.getHeaderField("Retry-After")));
            }
            return readFully(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    private static long retryAfterMillis(String retryAfter) {
        if (retryAfter == null) {
            return 0;
        }
        try {
            return Long.parseLong(retryAfter.trim()) * 1000L;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static byte[] readFully(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            input.transferTo(out);
            return out.toByteArray();
        }
    }
}
