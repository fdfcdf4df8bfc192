package com.mellarel.security.mobileaccess;

/**
 * A connection to an NFC reader through host card emulation.
 */
interface NfcConnection extends GenericConnection {

    /**
     * ConnectedDiscoveringFacility waits for the reader's configuration packet;
     * ConnectedAwaitingFidoResult runs the FIDO exchange. DisconnectRequested is a close asked for
     * while data may still be queued for the reader.
     */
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
