package com.mellarel.security.mobileaccess;

/**
 * Why registering a mobile credential failed.
 */
public abstract class RegistrationError extends Error implements StringValueConvertible {
    RegistrationError() {
    }

    RegistrationError(String message) {
        super(message);
    }

    RegistrationError(Throwable cause) {
        super(cause);
    }

    /** The cloud answered with something that is not a valid invitation or registration. */
    public static class InvalidResponse extends RegistrationError {
        public InvalidResponse(String message) {
            super(message);
        }

        @Override
        public String stringValue() {
            return "invalidResponse";
        }
    }

    /** The cloud does not know the invitation. */
    public static class InvitationNotFound extends RegistrationError {
        public InvitationNotFound() {
        }

        @Override
        public String stringValue() {
            return "invitationNotFound";
        }
    }

    /** The invitation was used or has expired. */
    public static class InvitationGone extends RegistrationError {
        public InvitationGone() {
        }

        @Override
        public String stringValue() {
            return "invitationGone";
        }
    }

    /** Any other failure. */
    public static class Unexpected extends RegistrationError {
        public Unexpected() {
        }

        public Unexpected(String message) {
            super(message);
        }

        @Override
        public String stringValue() {
            return "unexpected";
        }
    }

    /** The cloud could not be reached. */
    public static class NetworkFailure extends RegistrationError {
        public NetworkFailure(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "networkFailure";
        }
    }

    /** The user cancelled. */
    public static class UserCancelledRegistration extends RegistrationError {
        public UserCancelledRegistration() {
        }

        @Override
        public String stringValue() {
            return "userCancelledRegistration";
        }
    }

    /** The device has no enrolled biometrics or screen lock for the required authenticator. */
    public static class UserNotEnrolled extends RegistrationError {
        public UserNotEnrolled() {
        }

        @Override
        public String stringValue() {
            return "userNotEnrolled";
        }
    }

    /** Too many failed second factor attempts. */
    public static class SecondFactorLockedOut extends RegistrationError {
        public SecondFactorLockedOut() {
        }

        @Override
        public String stringValue() {
            return "secondFactorLockedOut";
        }
    }
}
