package com.mellarel.security.fidoauthenticators;

/**
 * An authenticator could not register; the status code is what the ASM reports.
 */
class FidoRegistrationException extends FidoASMException {
    FidoRegistrationException(String message) {
        super(message);
    }

    FidoRegistrationException(String message, FidoASMStatusCode statusCode) {
        super(message, statusCode, null);
    }
}
