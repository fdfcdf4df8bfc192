/*
 * Each failure is its own subclass of the base Error with a fixed stringValue. The store failures
 * (add, delete, get) and Unexpected wrap the Throwable that caused them. DeserializationError
 * carries only a message. The names "unexpected", "deserializationError" and "decryptionError" are
 * the same as in SaltoError and SmsVerificationError, so only the class tells which feature
 * failed.
 */
package com.mellarel.security.mobileaccess;

/**
 * Errors of the TOTP feature (secret store).
 */
public abstract class TotpError extends Error implements StringValueConvertible {
    /**
     * The constructors are package-private, so only classes in this package can define new TOTP
     * failures.
     */
    TotpError() {
    }

    TotpError(String message) {
        super(message);
    }

    TotpError(Throwable cause) {
        super(cause);
    }

    /** Storing TOTP secret failed. */
    public static class AddSecretFailed extends TotpError {
        public AddSecretFailed(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "addSecretFailed";
        }
    }

    /** Deleting TOTP secrets failed. */
    public static class DeleteSecretFailed extends TotpError {
        public DeleteSecretFailed(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "deleteSecretFailed";
        }
    }

    /** Loading TOTP secrets failed. */
    public static class GetSecretsFailed extends TotpError {
        public GetSecretsFailed(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "getSecretsFailed";
        }
    }

    /** Any other failure. */
    public static class Unexpected extends TotpError {
        public Unexpected(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "unexpected";
        }
    }

    /** An update did not hold a readable TOTP secret. */
    public static class DeserializationError extends TotpError {
        /**
         * This is the only TOTP failure built from a message rather than a cause, because it
         * describes content that could not be read rather than an exception.
         */
        public DeserializationError(String message) {
            super(message);
        }

        @Override
        public String stringValue() {
            return "deserializationError";
        }
    }

    /** An update could not be decrypted. */
    public static class DecryptionError extends TotpError {
        public DecryptionError(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "decryptionError";
        }
    }
}
