package com.lorvemex.core.net;

/** Stand-in for the framework's HttpRequestResponseException: a non-2xx HTTP answer. */
public class HttpRequestResponseException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int responseCode;
    private final long waitTimeMillis;

    public HttpRequestResponseException(int responseCode, String message, long waitTimeMillis) {
        super(message);
        this.responseCode = responseCode;
        this.waitTimeMillis = waitTimeMillis;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public long getWaitTimeMillis() {
        return waitTimeMillis;
    }
}
