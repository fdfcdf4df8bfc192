package com.mellarel.security.mobileaccess;

import java.util.UUID;

/**
 * A Bluetooth connection's purpose, with the reader's advertised parameters and service UUID.
 */
class BluetoothAssociatedConnectionData extends NfcAssociatedConnectionData {
    private final UUID mAdvertisedServiceUuid;

    BluetoothAssociatedConnectionData(ConnectReason connectReason, ReaderAction connectAction,
                                      BluetoothReaderParameters readerParameters, UUID advertisedServiceUuid) {
        super(connectReason, connectAction, readerParameters);
        mAdvertisedServiceUuid = advertisedServiceUuid;
    }

    UUID getAdvertisedServiceUuid() {
        return mAdvertisedServiceUuid;
    }
}
