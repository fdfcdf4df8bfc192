package com.mellarel.security.mobileaccess;

/**
 * Why the connection manager left a connection: the reader's result, an error, or scanning being
 * disabled. The connection is null when none was established.
 */
abstract class DisconnectReason {
    final BluetoothConnection connection;

    DisconnectReason(BluetoothConnection connection) {
        this.connection = connection;
    }

    static final class Ok extends DisconnectReason {
        final AuthenticationResult authenticationResult;

        Ok(AuthenticationResult authenticationResult, BluetoothConnection connection) {
            super(connection);
            this.authenticationResult = authenticationResult;
        }
    }

    static final class Error extends DisconnectReason {
        final Throwable error;

        Error(Throwable error, BluetoothConnection connection) {
            super(connection);
            this.error = error;
        }
    }

    static final class Disabled extends DisconnectReason {
        Disabled(BluetoothConnection connection) {
            super(connection);
        }
    }
}
