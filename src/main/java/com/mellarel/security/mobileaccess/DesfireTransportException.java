package com.mellarel.security.mobileaccess;

class DesfireTransportException extends Exception {

    DesfireTransportException(String message, Throwable cause) {
        super(message, cause);
    }

    static class InvalidData extends DesfireTransportException {
        InvalidData(Throwable cause) {
            super("Invalid data", cause);
        }
    }

    static class MissingReceivedData extends DesfireTransportException {
        MissingReceivedData() {
            super("No data received", null);
        }
    }
}
