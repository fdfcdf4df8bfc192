package com.mellarel.security.fidoauthenticators;

/**
 * An authenticator could not use its key or verify its stored data.
 */
class AuthenticatorException extends Exception {
    AuthenticatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
