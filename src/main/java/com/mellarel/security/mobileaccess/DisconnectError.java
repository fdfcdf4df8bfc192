package com.mellarel.security.mobileaccess;

/**
 * Why a reader connection ended other than by finishing its transaction.
 */
abstract class DisconnectError extends Error {
    DisconnectError() {
    }

    DisconnectError(Throwable cause) {
        super(cause);
    }

    /** The reader closed the connection. */
    static class RemoteClose extends DisconnectError {
    }

    /** The connection could not be set up. */
    static class ErrorEstablishingConnection extends DisconnectError {
        ErrorEstablishingConnection(Throwable cause) {
            super(cause);
        }
    }
}
