package com.mellarel.security.mobileaccess;

/**
 * Why a reader connection ends, with the connection to close (null when there is none).
 */
abstract class DisconnectReason {
    final BluetoothConnection connection;

    DisconnectReason(BluetoothConnection connection) {
        this.connection = connection;
    }

    /** The reader answered. */
    static class Ok extends DisconnectReason {
        final AuthenticationResult authenticationResult;

        Ok(AuthenticationResult authenticationResult, BluetoothConnection connection) {
            super(connection);
            this.authenticationResult = authenticationResult;
        }
    }

    static class Error extends DisconnectReason {
        final Throwable error;

        Error(Throwable error, BluetoothConnection connection) {
            super(connection);
            this.error = error;
        }
    }

    /** Bluetooth was turned off. */
    static class Disabled extends DisconnectReason {
        Disabled(BluetoothConnection connection) {
            super(connection);
        }
    }
}
