package com.mellarel.security.mobileaccess;

/**
 * What a connection was opened for: the reader's parameters, the action asked of it and why.
 */
interface AssociatedConnectionData {
    BluetoothReaderParameters getManufacturerSpecificData();

    ReaderAction getConnectAction();

    ConnectReason getConnectReason();
}
