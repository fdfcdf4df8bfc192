package com.mellarel.security.fidoauthenticators;

/**
 * An unrecoverable programming or configuration error.
 */
class FatalError extends RuntimeException {
    FatalError(String message) {
        super(message);
    }
}
