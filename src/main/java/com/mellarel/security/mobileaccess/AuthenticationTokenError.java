package com.mellarel.security.mobileaccess;

/**
 * Why getting a token (JWT) for a credential failed.
 */
public abstract class AuthenticationTokenError extends Error implements StringValueConvertible {
    AuthenticationTokenError() {
    }

    AuthenticationTokenError(String message) {
        super(message);
    }

    AuthenticationTokenError(Throwable cause) {
        super(cause);
    }

    /** The cloud does not know the credential. */
    public static class CredentialNotFound extends AuthenticationTokenError {
        public CredentialNotFound() {
        }

        @Override
        public String stringValue() {
            return "credentialNotFound";
        }
    }

    /** Any other failure. */
    public static class Unexpected extends AuthenticationTokenError {
        public Unexpected(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "unexpected";
        }
    }

    /** The cloud could not be reached. */
    public static class NetworkError extends AuthenticationTokenError {
        public NetworkError(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "networkError";
        }
    }

    /** The user cancelled the FIDO authentication. */
    public static class Cancelled extends AuthenticationTokenError {
        public Cancelled() {
        }

        @Override
        public String stringValue() {
            return "cancelled";
        }
    }
}
