package com.mellarel.security.fidoauthenticators;

/**
 * An authenticator could not authenticate; the status code is what the ASM reports.
 */
class FidoAuthenticationException extends FidoASMException {
    FidoAuthenticationException(String message) {
        super(message);
    }

    FidoAuthenticationException(String message, FidoASMStatusCode statusCode) {
        super(message, statusCode, null);
    }
}
