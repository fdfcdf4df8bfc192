package com.mellarel.security.mobileaccess;

/**
 * How an authentication process ended: with the reader's result, or with an error.
 */
abstract class Result {

    static final class Ok extends Result {
        final AuthenticationResult authenticationResult;

        Ok(AuthenticationResult authenticationResult) {
            this.authenticationResult = authenticationResult;
        }
    }

    static final class Fail extends Result {
        final Throwable authenticationError;

        Fail(Throwable authenticationError) {
            this.authenticationError = authenticationError;
        }
    }
}
