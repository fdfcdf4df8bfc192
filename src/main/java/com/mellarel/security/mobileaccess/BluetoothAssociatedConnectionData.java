/*
 * Bundles what a BLE reader connection was made for with the service UUID the reader advertised.
 * BluetoothService.connectTo takes it together with the peripheral handle.
 */
package com.mellarel.security.mobileaccess;

import java.util.UUID;

/**
 * Connection data of a BLE reader, with the service UUID it advertised.
 */
class BluetoothAssociatedConnectionData implements AssociatedConnectionData {
    private final ConnectReason mConnectReason;
    private final ReaderAction mConnectAction;
    private final BluetoothReaderParameters mReaderParameters;
    /**
     * This UUID is not part of AssociatedConnectionData, so only code holding this class can read
     * it.
     */
    private final UUID mAdvertisedServiceUuid;

    BluetoothAssociatedConnectionData(ConnectReason connectReason, ReaderAction connectAction,
                                      BluetoothReaderParameters readerParameters, UUID advertisedServiceUuid) {
        mConnectReason = connectReason;
        mConnectAction = connectAction;
        mReaderParameters = readerParameters;
        mAdvertisedServiceUuid = advertisedServiceUuid;
    }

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

    UUID getAdvertisedServiceUuid() {
        return mAdvertisedServiceUuid;
    }
}
