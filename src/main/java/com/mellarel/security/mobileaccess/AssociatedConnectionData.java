package com.mellarel.security.mobileaccess;

/**
 * What a connection to a reader was made for: the reader's advertised parameters, the action to
 * perform and why the connection was made.
 */
interface AssociatedConnectionData {
    BluetoothReaderParameters getManufacturerSpecificData();

    ReaderAction getConnectAction();

    ConnectReason getConnectReason();
}
