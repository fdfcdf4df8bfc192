package com.mellarel.security.mobileaccess;

import com.mellarel.rx.Observable;

/**
 * Scanning for readers and connecting to them.
 */
interface BluetoothService {
    Observable<BluetoothAdvertisement> scan(int[] serviceCodeFilters, BluetoothScanMode bluetoothScanMode);

    Observable<BluetoothConnection> connectTo(PeripheralHandle peripheralHandle, BluetoothAssociatedConnectionData associatedConnectionData);

    void addReaderIdToAutoConnectDenyList(String deviceId);

    void setBluetoothConnectionSensitivity(BluetoothConnectionSensitivity sensitivity);
}
