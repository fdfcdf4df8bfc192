package com.mellarel.security.mobileaccess;

/**
 * Why the authentication with an Aperio lock failed.
 */
public abstract class AperioAuthenticationException extends Exception implements StringValueConvertible {
    AperioAuthenticationException() {
    }

    AperioAuthenticationException(String message) {
        super(message);
    }

    AperioAuthenticationException(Throwable cause) {
        super(cause);
    }

    /** The exchange with the lock failed. */
    public static class DeviceCommunicationError extends AperioAuthenticationException {
        public DeviceCommunicationError(String message) {
            super(message);
        }

        @Override
        public String stringValue() {
            return "deviceCommunicationError";
        }
    }

    /** No Aperio key of the lock's facility is stored. */
    public static class CredentialNotFound extends AperioAuthenticationException {
        public CredentialNotFound(String message) {
            super(message);
        }

        @Override
        public String stringValue() {
            return "credentialNotFound";
        }
    }

    /** The lock sent no facility id. */
    public static class FacilityIdNotFound extends AperioAuthenticationException {
        public FacilityIdNotFound(String message) {
            super(message);
        }

        @Override
        public String stringValue() {
            return "facilityIdNotFound";
        }
    }

    /** The second factor was refused or cancelled. */
    public static class SecondFactorFailed extends AperioAuthenticationException {
        public SecondFactorFailed(String message) {
            super(message);
        }

        @Override
        public String stringValue() {
            return "secondFactorFailed";
        }
    }

    /** Any other failure. */
    public static class Unknown extends AperioAuthenticationException {
        public Unknown(String message) {
            super(message);
        }

        @Override
        public String stringValue() {
            return "unknown";
        }
    }
}
