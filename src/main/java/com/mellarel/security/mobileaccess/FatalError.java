package com.mellarel.security.mobileaccess;

/**
 * An unrecoverable programming or configuration error. Unchecked, so it ends the operation that
 * hit it.
 */
public class FatalError extends RuntimeException {
    public FatalError(String message) {
        super(message);
    }

    public FatalError(String message, Throwable cause) {
        super(message, cause);
    }
}
