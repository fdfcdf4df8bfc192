package com.mellarel.security.mobileaccess;

/**
 * A connection to an NFC reader through host card emulation.
 */
interface NfcConnection extends GenericConnection {
    enum State {
        Disconnected,
        Connecting,
        ConnectedDiscoveringFacility,
        ConnectedAwaitingFidoResult,
        Disconnecting,
        DisconnectRequested
    }

    void disconnect();
}
