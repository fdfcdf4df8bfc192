package com.mellarel.security.mobileaccess;

import android.bluetooth.BluetoothDevice;

/**
 * A BLE device seen in a scan.
 */
interface BluetoothPeripheral {
    /**
     * @return the device's address.
     */
    String getId();

    String getName();

    BluetoothDevice getDevice();
}
