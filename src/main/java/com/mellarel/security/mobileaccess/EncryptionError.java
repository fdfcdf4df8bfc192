/*
 * Signals end-to-end encryption failures as an unchecked Error. stringValue turns each kind into a
 * short code, and the nested subclass overrides that code for data or keys that could not be read.
 */
package com.mellarel.security.mobileaccess;

/**
 * End-to-end encryption failed.
 */
public class EncryptionError extends Error implements StringValueConvertible {
    EncryptionError() {
    }

    EncryptionError(String message) {
        super(message);
    }

    EncryptionError(Throwable cause) {
        super(cause);
    }

    @Override
    public String stringValue() {
        return "encryptionError";
    }

    /** Encrypted data or a key could not be read. */
    public static class DeserializationError extends EncryptionError {
        public DeserializationError(String message) {
            super(message);
        }

        /**
         * Replaces the parent's code, so callers can tell this case from other encryption
         * failures.
         */
        @Override
        public String stringValue() {
            return "deserializationError";
        }
    }
}
