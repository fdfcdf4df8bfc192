/*
 * Holds the connect reason, connect action and reader parameters of one NFC connection. All three
 * are fixed at construction and handed out unchanged through the AssociatedConnectionData
 * accessors.
 */
package com.mellarel.security.mobileaccess;

/**
 * Connection data of an NFC reader, from its configuration packet.
 */
class NfcAssociatedConnectionData implements AssociatedConnectionData {
    private final ConnectReason mConnectReason;
    private final ReaderAction mConnectAction;
    private final BluetoothReaderParameters mReaderParameters;

    NfcAssociatedConnectionData(ConnectReason connectReason, ReaderAction connectAction,
                                BluetoothReaderParameters readerParameters) {
        mConnectReason = connectReason;
        mConnectAction = connectAction;
        mReaderParameters = readerParameters;
    }

    /**
     * Answers the manufacturer-specific data query with the BluetoothReaderParameters given at
     * construction, so callers can read NFC and Bluetooth connection data the same way.
     */
    @Override
    public BluetoothReaderParameters getManufacturerSpecificData() {
        return mReaderParameters;
    }

    @Override
    public ReaderAction getConnectAction() {
        return mConnectAction;
    }

    @Override
    public ConnectReason getConnectReason() {
        return mConnectReason;
    }
}
