package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;

/**
 * Scans for readers and connects to them.
 */
interface BluetoothService {
    /**
     * Advertisements of the readers of the given facilities (and of door readers).
     */
    Observable<BluetoothAdvertisement> scan(int[] serviceCodeFilters, BluetoothScanMode bluetoothScanMode);

    /**
     * Emits the connection once it is connected.
     */
    Observable<BluetoothConnection> connectTo(PeripheralHandle peripheralHandle, BluetoothAssociatedConnectionData associatedConnectionData);

    void addReaderIdToAutoConnectDenyList(String deviceId);

    void setBluetoothConnectionSensitivity(BluetoothConnectionSensitivity bluetoothConnectionSensitivity);
}
