package com.mellarel.security.mobileaccess;

import android.bluetooth.BluetoothDevice;

/**
 * A Bluetooth LE device seen while scanning.
 */
interface BluetoothPeripheral {
    /** The device's address. */
    String getId();

    String getName();

    BluetoothDevice getDevice();
}
