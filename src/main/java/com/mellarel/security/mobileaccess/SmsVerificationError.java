/*
 * Each failure is its own subclass of the base Error, and its stringValue returns a fixed
 * camelCase name. Callers can therefore branch on the class or log the string. The constructors
 * are package-private, so only classes in this package can add new kinds.
 */
package com.mellarel.security.mobileaccess;

/**
 * Why confirming an invitation with its SMS code failed.
 */
public abstract class SmsVerificationError extends Error implements StringValueConvertible {
    /**
     * The three base constructors match the message, cause or empty forms used by the subclasses
     * below.
     */
    SmsVerificationError() {
    }

    SmsVerificationError(String message) {
        super(message);
    }

    SmsVerificationError(Throwable cause) {
        super(cause);
    }

    /** The invitation expired. */
    public static class InvitationExpired extends SmsVerificationError {
        public InvitationExpired() {
        }

        @Override
        public String stringValue() {
            return "invitationExpired";
        }
    }

    /** The code was wrong. */
    public static class VerificationCodeIncorrect extends SmsVerificationError {
        public VerificationCodeIncorrect() {
        }

        @Override
        public String stringValue() {
            return "verificationCodeIncorrect";
        }
    }

    /** The cloud refuses to send more codes. */
    public static class TooManySmsMessagesSent extends SmsVerificationError {
        public TooManySmsMessagesSent() {
        }

        @Override
        public String stringValue() {
            return "tooManySmsMessagesSent";
        }
    }

    /** Any other failure. */
    public static class Unexpected extends SmsVerificationError {
        /**
         * Unexpected is the only kind that takes a text or a Throwable; the other three are built
         * empty.
         */
        public Unexpected(String message) {
            super(message);
        }

        public Unexpected(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "unexpected";
        }
    }
}
