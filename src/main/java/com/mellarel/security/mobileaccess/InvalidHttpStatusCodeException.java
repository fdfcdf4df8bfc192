package com.mellarel.security.mobileaccess;

/**
 * An HTTP response arrived with a status code the request did not expect.
 */
class InvalidHttpStatusCodeException extends Exception {
    private final int mStatusCode;

    InvalidHttpStatusCodeException(String message, int statusCode) {
        super(message);
        mStatusCode = statusCode;
    }

    int getStatusCode() {
        return mStatusCode;
    }
}
