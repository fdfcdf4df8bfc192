package com.mellarel.security.mobileaccess;

/**
 * A DESFire frame could not be read.
 */
abstract class DesfireTransportException extends Exception {
    DesfireTransportException(String message, Throwable cause) {
        super(message, cause);
    }

    /** The frame is malformed or holds an unsupported command. */
    static class InvalidData extends DesfireTransportException {
        InvalidData(Throwable cause) {
            super("Invalid DESFire data", cause);
        }
    }

    /** The frame is too short for what it announces. */
    static class MissingReceivedData extends DesfireTransportException {
        MissingReceivedData(String message) {
            super(message, null);
        }
    }
}
