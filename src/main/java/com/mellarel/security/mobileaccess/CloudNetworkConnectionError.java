package com.mellarel.security.mobileaccess;

/**
 * A request to the cloud for a credential failed.
 */
public abstract class CloudNetworkConnectionError extends Error implements StringValueConvertible {
    CloudNetworkConnectionError() {
    }

    CloudNetworkConnectionError(String message) {
        super(message);
    }

    CloudNetworkConnectionError(Throwable cause) {
        super(cause);
    }

    /** The cloud answered with a status code the request does not handle. */
    public static class UnexpectedStatusCode extends CloudNetworkConnectionError {
        private final int mStatusCode;

        public UnexpectedStatusCode(int statusCode) {
            super("Unexpected HTTP status code " + statusCode);
            mStatusCode = statusCode;
        }

        public int getStatusCode() {
            return mStatusCode;
        }

        @Override
        public String stringValue() {
            return "unexpectedStatusCode";
        }
    }

    /** The cloud does not know the credential (it was deleted there). */
    public static class MobileCredentialNotFound extends CloudNetworkConnectionError {
        public MobileCredentialNotFound() {
        }

        @Override
        public String stringValue() {
            return "mobileCredentialNotFound";
        }
    }

    /** The credential's site offers no notifications. */
    public static class NotificationsUnavailable extends CloudNetworkConnectionError {
        public NotificationsUnavailable() {
        }

        @Override
        public String stringValue() {
            return "notificationsUnavailable";
        }
    }

    /** The user cancelled the authentication the request needed. */
    public static class AuthenticationCancelled extends CloudNetworkConnectionError {
        public AuthenticationCancelled() {
        }

        @Override
        public String stringValue() {
            return "authenticationCancelled";
        }
    }

    /** The cloud could not be reached. */
    public static class NetworkFailure extends CloudNetworkConnectionError {
        public NetworkFailure(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "networkFailure";
        }
    }
}
