package com.mellarel.security.mobileaccess;

/**
 * Why the authentication with a reader failed.
 */
public abstract class AuthenticationException extends Exception implements StringValueConvertible {
    AuthenticationException() {
    }

    AuthenticationException(String message) {
        super(message);
    }

    AuthenticationException(Throwable cause) {
        super(cause);
    }

    /** No credential of the reader's facility is registered. */
    public static class CouldNotFindUserId extends AuthenticationException {
        public CouldNotFindUserId() {
        }

        @Override
        public String stringValue() {
            return "couldNotFindUserId";
        }
    }

    /** The reader sent something the protocol does not allow here. */
    public static class InvalidResponseReceived extends AuthenticationException {
        public InvalidResponseReceived(String message) {
            super(message);
        }

        @Override
        public String stringValue() {
            return "invalidResponseReceived";
        }
    }

    /** The exchange failed after the credential id was sent. */
    public static class ErrorAfterSendingUserId extends AuthenticationException {
        public ErrorAfterSendingUserId(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "errorAfterSendingUserId";
        }
    }

    /** Waiting for the user to unlock the device failed. */
    public static class ErrorWaitingForDeviceUnlock extends AuthenticationException {
        public ErrorWaitingForDeviceUnlock(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "errorWaitingForDeviceUnlock";
        }
    }

    /** The FIDO authentication failed. */
    public static class InvalidFidoResponse extends AuthenticationException {
        public InvalidFidoResponse(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "invalidFidoResponse";
        }
    }

    /** The reader sent no access decision. */
    public static class ErrorWaitingForAccessDecision extends AuthenticationException {
        public ErrorWaitingForAccessDecision(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "errorWaitingForAccessDecision";
        }
    }

    /** The access decision could not be read. */
    public static class InvalidAccessDecision extends AuthenticationException {
        public InvalidAccessDecision(String message) {
            super(message);
        }

        @Override
        public String stringValue() {
            return "invalidAccessDecision";
        }
    }
}
