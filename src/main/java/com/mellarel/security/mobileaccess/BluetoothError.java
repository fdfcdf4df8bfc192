package com.mellarel.security.mobileaccess;

/**
 * A Bluetooth LE connection failed.
 */
class BluetoothError extends Error {
    BluetoothError(String message) {
        super(message);
    }
}
