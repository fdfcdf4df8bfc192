/*
 * Defines the Aperio key-store failures as subclasses of Error, so they are unchecked and pass
 * through code that catches only Exception. Each subclass reports a fixed camel-case code through
 * stringValue.
 */
package com.mellarel.security.mobileaccess;

/**
 * Errors of the Aperio feature (key store).
 */
public abstract class AperioError extends Error implements StringValueConvertible {
    /**
     * The constructors are package-private, so only classes in this package can extend this type;
     * each subclass passes up either a cause or a message.
     */
    AperioError() {
    }

    AperioError(String message) {
        super(message);
    }

    AperioError(Throwable cause) {
        super(cause);
    }

    /** Storing Aperio key failed. */
    public static class AddKeyFailed extends AperioError {
        public AddKeyFailed(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "addKeyFailed";
        }
    }

    /** Deleting Aperio keys failed. */
    public static class DeleteKeyFailed extends AperioError {
        public DeleteKeyFailed(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "deleteKeyFailed";
        }
    }

    /** Loading Aperio keys failed. */
    public static class GetKeysFailed extends AperioError {
        public GetKeysFailed(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "getKeysFailed";
        }
    }

    /** Any other failure. */
    public static class Unexpected extends AperioError {
        public Unexpected(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "unexpected";
        }
    }

    /** An update did not hold a readable Aperio key. */
    public static class DeserializationError extends AperioError {
        /**
         * Unlike the other subclasses here, this one carries only a message and no cause, so
         * getCause returns null.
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
    public static class DecryptionError extends AperioError {
        /**
         * The decryption failure is kept as the cause, and Throwable fills the message from that
         * cause's toString.
         */
        public DecryptionError(Throwable cause) {
            super(cause);
        }

        @Override
        public String stringValue() {
            return "decryptionError";
        }
    }
}
