package com.mellarel.security.mobileaccess;

/**
 * How an authentication process ended: with a result from the reader, or with an error.
 */
abstract class Result {

    static class Ok extends Result {
        final AuthenticationResult authenticationResult;

        Ok(AuthenticationResult authenticationResult) {
            this.authenticationResult = authenticationResult;
        }
    }

    static class Fail extends Result {
        final Throwable authenticationError;

        Fail(Throwable authenticationError) {
            this.authenticationError = authenticationError;
        }
    }
}
