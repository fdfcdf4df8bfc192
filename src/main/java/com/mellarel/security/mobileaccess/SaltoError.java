package com.mellarel.security.mobileaccess;

/**
 * Errors of the Salto feature (key store and door opening).
 */
public abstract class SaltoError extends Error implements StringValueConvertible {
    SaltoError() {
    }

    SaltoError(String message) {
        super(message);
    }

    SaltoError(Throwable cause) {
        super(cause);
    }

    /** Storing Salto key failed. */
    public static class AddKeyFailed extends SaltoError {
        public AddKeyFailed(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "addKeyFailed";
        }
    }

    /** Deleting Salto keys failed. */
    public static class DeleteKeyFailed extends SaltoError {
        public DeleteKeyFailed(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "deleteKeyFailed";
        }
    }

    /** Loading Salto keys failed. */
    public static class GetKeysFailed extends SaltoError {
        public GetKeysFailed(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "getKeysFailed";
        }
    }

    /** Any other failure. */
    public static class Unexpected extends SaltoError {
        public Unexpected(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "unexpected";
        }
    }

    /** An update did not hold a readable Salto key. */
    public static class DeserializationError extends SaltoError {
        public DeserializationError(String message) {
            super(message);
        }

        @Override
        public String stringValue() {
            return "deserializationError";
        }
    }

    /** An update could not be decrypted. */
    public static class DecryptionError extends SaltoError {
        public DecryptionError(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "decryptionError";
        }
    }

    /** The Salto lock SDK reported an error. */
    public static class SaltoSdkError extends SaltoError {
        public SaltoSdkError(String message) {
            super(message);
        }

        public SaltoSdkError(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "saltoSdkError";
        }
    }

    /** The Salto lock SDK could not be set up. */
    public static class SaltoSdkSetupError extends SaltoError {
        public SaltoSdkSetupError(String message) {
            super(message);
        }

        @Override
        public String stringValue() {
            return "saltoSdkSetupError";
        }
    }
}
